package com.syratec.db.impl;

import com.syratec.db.config.DBAccessConfig;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.JdbcTemplate;

/** 
 * Creates an instance of {@link JdbcOperations} for the given DataSource.  Normally this instance will be a {@link JdbcTemplate}.
 * If the DBAccessConfig has maxRetries != 0 then this instance will instead be wrapped using {@link RetryJdbcTemplateWrapperFactory}
 */
final class JdbcOperationsFactory {
	
	private JdbcOperationsFactory() {}
	
	static JdbcOperations create(DataSource dataSource, DBAccessConfig dbConfig) {
		final JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		jdbcTemplate.setIgnoreWarnings(dbConfig.getIgnoreWarnings());
		jdbcTemplate.afterPropertiesSet();		
		return RetryJdbcTemplateWrapperFactory.wrap(dbConfig.getMaxRetries(), dbConfig.getRetryDelay(), jdbcTemplate);
	}

}

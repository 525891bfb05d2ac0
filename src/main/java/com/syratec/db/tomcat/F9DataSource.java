/*
 * Extends the Tomcat JDBC pool data source with a fixed DatasourceType, logged at debug on each
 * connection request, plus a one-line summary of the pool's active, idle and waiting counts.
 */
package com.syratec.db.tomcat;

import com.syratec.db.interfaces.DatasourceType;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class F9DataSource extends DataSource{

	private static final Logger LOGGER = LoggerFactory.getLogger(F9DataSource.class);

	private final DatasourceType datasourceType;

	public F9DataSource(DatasourceType datasourceType){
		this.datasourceType = datasourceType;
	}

	public String toStatisticsString(){
		// Reading the field once keeps the null check and all three counter reads on the same pool
		// reference.
		ConnectionPool pool = this.pool;
		if(pool == null){
			return "not initialized";
		} else {
			// MessageFormat groups digits by locale, so 1234 may print as 1,234.
			return MessageFormat.format("active={0}, idle={1}, waitCount={2}",
					pool.getActive(), pool.getIdle(), pool.getWaitCount()
			);
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		LOGGER.debug("Fetching connection for {}", this.datasourceType);
		return super.getConnection();
	}

	public DatasourceType getDatasourceType() {
		return datasourceType;
	}
}

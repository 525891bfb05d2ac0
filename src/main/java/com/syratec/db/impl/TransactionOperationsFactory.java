package com.syratec.db.impl;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Creates the {@link TransactionOperations} of a DAO: a {@link TransactionTemplate} over a transaction manager of the
 * same DataSource that its JDBC operations use, so that the DAO's statements take part in the transaction.
 */
final class TransactionOperationsFactory {

	private TransactionOperationsFactory() {}

	static TransactionOperations create(DataSource dataSource) {
		return new TransactionTemplate(new DataSourceTransactionManager(dataSource));
	}

}

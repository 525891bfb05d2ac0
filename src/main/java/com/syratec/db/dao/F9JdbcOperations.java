/*
 * Extends Spring's named-parameter JDBC operations so that callers can also reach the transaction
 * operations and datasource type tied to them.
 */
package com.syratec.db.dao;

import com.syratec.db.interfaces.DatasourceType;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.transaction.support.TransactionOperations;

public interface F9JdbcOperations extends NamedParameterJdbcOperations {

    TransactionOperations getTransactionOperations();

    DatasourceType getDatasourceType();
}

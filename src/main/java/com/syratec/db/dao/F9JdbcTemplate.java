/*
 * Wraps a plain JdbcOperations as a NamedParameterJdbcTemplate and keeps the TransactionOperations
 * and DatasourceType passed in at construction in final fields. The getters return them unchanged,
 * so each instance stays bound to one transaction setup and one datasource type.
 */
package com.syratec.db.dao;

import com.syratec.db.interfaces.DatasourceType;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.support.TransactionOperations;

public class F9JdbcTemplate extends NamedParameterJdbcTemplate implements F9JdbcOperations {

    private final TransactionOperations transactionOperations;
    private final DatasourceType datasourceType;

    public F9JdbcTemplate(JdbcOperations jdbcOperations, TransactionOperations transactionOperations,
                          DatasourceType datasourceType) {
        // Every named-parameter call made through this template runs on the JdbcOperations passed
        // in here.
        super(jdbcOperations);
        this.transactionOperations = transactionOperations;
        this.datasourceType = datasourceType;
    }

    @Override
    public TransactionOperations getTransactionOperations() {
        return transactionOperations;
    }

    @Override
    public DatasourceType getDatasourceType() {
        return datasourceType;
    }

}

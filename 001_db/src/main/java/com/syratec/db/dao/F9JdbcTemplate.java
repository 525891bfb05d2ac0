package com.syratec.db.dao;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.support.TransactionOperations;

public class F9JdbcTemplate extends NamedParameterJdbcTemplate implements F9JdbcOperations {
    private final TransactionOperations transactionOperations;

    public F9JdbcTemplate(JdbcOperations jdbcOperations, TransactionOperations transactionOperations) {
        super(jdbcOperations);
        this.transactionOperations = transactionOperations;
    }

    @Override
    public TransactionOperations getTransactionOperations() {
        return transactionOperations;
    }
}

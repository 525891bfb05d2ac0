package com.syratec.db.dao;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.transaction.support.TransactionOperations;

public interface F9JdbcOperations extends NamedParameterJdbcOperations {
    TransactionOperations getTransactionOperations();
}

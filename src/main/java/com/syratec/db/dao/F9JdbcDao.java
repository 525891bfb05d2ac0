package com.syratec.db.dao;

import com.syratec.db.interfaces.DatasourceType;
import com.syratec.db.metrics.DBMetricMonitorRegistry;
import com.syratec.db.util.DBAppContextUtil;
import com.syratec.db.util.DBConnType;

import io.micrometer.core.instrument.Timer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.support.TransactionOperations;

/**
 * Class that wraps F9JdbcOperations methods with only the Sql String
 * and the Object[]/Map<String,Object> args. The class also includes the
 * exception handling and query metrics.
 * <p>
 * Sub-classes should implement logException method that:
 *     log exceptions for the sql statement. The exception is
 *     rethrown afterwards.
 */
public abstract class F9JdbcDao implements AutoCloseable {
    /**
     * BaseConnectionManager uses this id for every tenant whose host resolves to the main
     * connection.
     */
    public static final Long UNKNOWN_TENANT = -1L;

    protected final F9JdbcOperations jdbcSupport;
    protected final long tenantId;
    protected final DBConnType connType;
    protected final DatasourceType datasourceType;
    private DBMetricMonitorRegistry registry;

    /**
     * The metric registry is looked up once, here. Every call below uses this instance.
     */
    protected F9JdbcDao(F9JdbcOperations jdbcSupport, long tenantId, DBConnType connType) {
        this.jdbcSupport = jdbcSupport;
        this.tenantId = tenantId;
        this.connType = connType;
        datasourceType = jdbcSupport.getDatasourceType();
        registry = DBAppContextUtil.getMeterRegistry();
    }

    /**
     * custom wrapper around org.springframework.jdbc.core.JdbcTemplate.update method
     * <br/>It will execute the update and return Generated Keys
     * @param sql SQL string to be executed
     * @param args arguments to bind to the statement
     * @return KeyHolder, containing generated KeyHolder
     */
    public KeyHolder insert(String sql, Object[] args) {
        // Exceptions here go straight to the caller; logException is not called on this path.
        registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
        final KeyHolder keyHolder = new GeneratedKeyHolder();
        // A null timer means the statement runs without timing. The query counter is incremented
        // before execution, so failed statements are counted too.
        Timer timer = registry.getQueryExecutionTimers(tenantId);
        if (timer != null) {
            timer.record(() -> update(keyHolder, sql, args));
        } else {
            update(keyHolder, sql, args);
        }
        return keyHolder;
    }

    private void update(KeyHolder keyHolder, String sql, Object[] args) {
        jdbcSupport.getJdbcOperations().update((Connection con) -> {
            // RETURN_GENERATED_KEYS is what lets the template fill keyHolder. JDBC parameters are
            // 1-based. args must not be null; pass an empty array when there are no parameters.
            PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps;
        }, keyHolder);
    }

    /**
     * Query given SQL, mapping a single result row to a Java object via a RowMapper.
     * If more than a single result row found, the first is used.
     * @param sql SQL query to execute
     * @param rowMapper object that will map one object per row
     * @return the first mapped object or {@code null} if none found
     */
    public <T> T queryForObject(String sql, RowMapper<T> rowMapper) {
        // query(sql, rowMapper) has no catch, so this catch is the only place its failures reach
        // logException.
        try {
            Collection<T> results = query(sql, rowMapper);
            return singleResult(results);
        } catch (Exception ex) {
            handleException(ex, sql);
            // `throw ex` compiles because the try body throws only unchecked exceptions. Adding a
            // call that throws a checked exception would change this method's signature.
            throw ex;
        }
    }

    /**
     * Query given SQL to create a prepared statement from SQL and a list of arguments to bind to the query, mapping a single result row to a Java object via a RowMapper.
     * If more than a single result row found, the first is used.
     * @param sql SQL query to execute
     * @param args arguments to bind to the query
     * @param rowMapper object that will map one object per row
     * @return the first mapped object or {@code null} if none found
     */
    public <T> T queryForObject(String sql, Object[] args, RowMapper<T> rowMapper) {
        // Failures are already logged inside query, so there is no catch here.
        Collection<T> results = query(sql, args, rowMapper);
        return singleResult(results);
    }

    /**
     * Query given SQL to create a prepared statement from SQL and the named SQL parameters,
     * mapping a single result row to a Java object via a RowMapper.
     * If more than a single result row found, the first is used.
     * @param sql SQL query to execute
     * @param paramsMap required SQL parameters (e.g. "start","end")
     * @param rowMapper object that will map one object per row
     * @return the first mapped object or {@code null} if none found
     */
    public <T> T queryForObject(String sql, Map<String, Object> paramsMap, RowMapper<T> rowMapper) {
        Collection<T> results = query(sql, paramsMap, rowMapper);
        return singleResult(results);
    }

    /**
     * Query given SQL, mapping each result row to a Java Object via a RowMapper.
     * @param sql SQL query to execute
     * @param rowMapper object that will map one object per row
     * @return the result List, containing mapped objects
     */
    public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
        registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
        Timer timer = registry.getQueryExecutionTimers(tenantId);
        if (timer != null) {
            return timer.record(() -> jdbcSupport.query(sql, rowMapper));
        }
        return jdbcSupport.query(sql, rowMapper);
    }

    /**
     * Query given SQL to create a prepared statement from SQL and a list of arguments to bind to the query, mapping each result row to a 
     * Java Object via a RowMapper. Logs the exception before rethrowing it.
     * @param sql SQL query to execute
     * @param args arguments to bind to the query
     * @param rowMapper object that will map one object per row
     * @return the result List, containing mapped objects
     */
    public <T> List<T> query(String sql, Object[] args, RowMapper<T> rowMapper) {
        try {
            registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() -> jdbcSupport.getJdbcOperations().query(sql, args, rowMapper));
            }
            return jdbcSupport.getJdbcOperations().query(sql, args, rowMapper);
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    /**
     * Query given SQL to create a prepared statement from SQL and the named SQL parameters,
     * mapping each result row to a Java object via a RowMapper.
     * @param sql SQL query to execute
     * @param paramsMap required SQL parameters (e.g. "start","end")
     * @param rowMapper object that will map one object per row
     * @return the result List, containing mapped objects
     */
    public <T> List<T> query(String sql, Map<String, Object> paramsMap, RowMapper<T> rowMapper) {
        try {
            registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() -> jdbcSupport.query(sql, paramsMap, rowMapper));
            }
            return jdbcSupport.query(sql, paramsMap, rowMapper);
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    /**
     * Query given SQL to create a prepared statement from SQL and a list of arguments to bind to the query,
     * reading the ResultSet with a ResultSetExtractor.
     * @param sql SQL query to execute
     * @param args arguments to bind to the query
     * @param rse object that will extract all rows of a ResultSet
     * @return an arbitrary result object, as returned by the ResultSetExtractor
     */
    public <T> T query(String sql, Object[] args, ResultSetExtractor<T> rse) {
        try {
            registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() -> jdbcSupport.getJdbcOperations().query(sql, args, rse));
            }
            return jdbcSupport.getJdbcOperations().query(sql, args, rse);
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    /**
     * custom wrapper around org.springframework.jdbc.core.JdbcTemplate.update method
     * <br/>It will execute the update and record query metrics
     * Exceptions are logged and rethrown
     * @param sql the SQL update statement
     * @return the number of rows affected
     */
    public int update(String sql) {
        try {
            registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() -> jdbcSupport.getJdbcOperations().update(sql));
            }
            return jdbcSupport.getJdbcOperations().update(sql);
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    /**
     * custom wrapper around org.springframework.jdbc.core.JdbcTemplate.update method
     * <br/>It will execute the update and record query metrics
     * Exceptions are logged and rethrown
     * @param sql the SQL update statement
     * @param args arguments to bind to the query
     * @return the number of rows affected
     */
    public int update(String sql, Object... args) {
        // A call with a single Map argument resolves to update(String, Map), because the varargs
        // overload is chosen only last.
        try {
            registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() -> jdbcSupport.getJdbcOperations().update(sql, args));
            }
            return jdbcSupport.getJdbcOperations().update(sql, args);
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    /**
     * Named parameter update method
     * <br/>It will execute the update and record query metrics
     * Exceptions are logged and rethrown
     * @param sql the SQL update statement
     * @param paramsMap required SQL parameters (e.g. "start","end")
     * @return the number of rows affected
     */
    public int update(String sql, Map<String, Object> paramsMap) {
        try {
            registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() -> jdbcSupport.update(sql, paramsMap));
            }
            return jdbcSupport.update(sql, paramsMap);
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    /**
     * JDBC ConnectionCallback
     * Exceptions are logged and rethrown
     * @param action the ConnectionCallback method
     * @return the result object returned by the callback
     */
    public <T> T execute(ConnectionCallback<T> action) {
        try {
            registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() -> jdbcSupport.getJdbcOperations().execute(action));
            }
            return jdbcSupport.getJdbcOperations().execute(action);
        } catch (Exception ex) {
            // No SQL is known for a callback, so logException must accept a null sql.
            handleException(ex, null);
            throw ex;
        }
    }

    /**
     * Return the first element of the result collection
     * @param results of query
     * @return first result or null if null or empty collection
     */
    private <T> T singleResult(Collection<T> results) {
        // Null and empty both give null, so "no row" cannot be told apart from a row mapped to
        // null. Rows after the first are ignored.
        int size = results != null ? results.size() : 0;
        if (size == 0) {
            return null;
        }
        return results.iterator().next();
    }

    /**
     * Delegate logging of an exception to the sub-class.
     * @param ex Exception to be logged
     * @param sql was being executed
     */
    private void handleException(Exception ex, String sql) {
        logException(ex, sql);
    }

    /**
     * Called before the exception is rethrown. If this throws, its exception replaces the
     * original.
     */
    protected abstract void logException(Exception ex, String sql);

    /**
     * Does nothing, so try-with-resources on a dao releases nothing.
     */
    @Override
    public void close() {
    }

    public TransactionOperations getTransactionOperations() {
        return jdbcSupport.getTransactionOperations();
    }
}

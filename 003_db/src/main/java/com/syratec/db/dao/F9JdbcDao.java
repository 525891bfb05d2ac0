package com.syratec.db.dao;

import com.syratec.db.interfaces.DatasourceType;
import com.syratec.db.metrics.DBMetricMonitorRegistry;
import com.syratec.db.util.DBAppContextUtil;
import com.syratec.db.util.DBConnType;

import io.micrometer.core.instrument.Timer;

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

public abstract class F9JdbcDao implements AutoCloseable {

    public static final Long UNKNOWN_TENANT = -1L;

    protected final F9JdbcOperations jdbcSupport;

    protected final long tenantId;

    protected final DBConnType connType;
    protected final DatasourceType datasourceType;

    private DBMetricMonitorRegistry registry;

    protected F9JdbcDao(F9JdbcOperations jdbcSupport, long tenantId, DBConnType connType) {
        this.jdbcSupport = jdbcSupport;
        this.tenantId = tenantId;
        this.connType = connType;
        datasourceType = jdbcSupport.getDatasourceType();
        registry = DBAppContextUtil.getMeterRegistry();
    }

    public KeyHolder insert(final String sql, final Object[] args) {
        registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
        final KeyHolder keyHolder = new GeneratedKeyHolder();
        Timer timer = registry.getQueryExecutionTimers(tenantId);
        if (timer != null) {
            timer.record(() -> {
                    update(keyHolder, sql, args);
            });
        } else {
            update(keyHolder, sql, args);
        }
        return keyHolder;
    }

    private void update(final KeyHolder keyHolder, final String sql, final Object[] args) {
        jdbcSupport.getJdbcOperations().update(conn -> {
            PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i+1, args[i]);
            }
            return ps;
        }, keyHolder);
    }

    public <T> T queryForObject(final String sql, final RowMapper<T> rowMapper) {
        try {
            Collection<T> results = this.query(sql, rowMapper);
            return singleResult(results);
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    public <T> T queryForObject(final String sql, final Object[] args, final RowMapper<T> rowMapper) {
        try {
            Collection<T> results = this.query(sql, args, rowMapper);
            return singleResult(results);
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    public <T> T queryForObject(final String sql, final Map<String, Object> paramsMap,
                                final RowMapper<T> rowMapper) {
        try {
            Collection<T> results = this.query(sql, paramsMap, rowMapper);
            return singleResult(results);
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    public <T> List<T> query(final String sql, final RowMapper<T> rowMapper) {
        registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
        Timer timer = registry.getQueryExecutionTimers(tenantId);
        if (timer != null) {
            return timer.record(() ->
                    jdbcSupport.query(sql, rowMapper));
        } else {
            return jdbcSupport.query(sql, rowMapper);
        }
    }

    public <T> List<T> query(final String sql, final Object[] args, final RowMapper<T> rowMapper) {
        try {
            registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() ->
                        jdbcSupport.getJdbcOperations().query(sql, args, rowMapper));
            } else {
                return jdbcSupport.getJdbcOperations().query(sql, args, rowMapper);
            }
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    public <T> List<T> query(final String sql, final Map<String, Object> paramsMap,
                             final RowMapper<T> rowMapper) {
        try {
            registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() ->
                        jdbcSupport.query(sql, paramsMap, rowMapper));
            } else {
                return jdbcSupport.query(sql, paramsMap, rowMapper);
            }
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    public <T> T query(final String sql, final Object[] args, final ResultSetExtractor<T> rse) {
        try {
            registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() ->
                        jdbcSupport.getJdbcOperations().query(sql, args, rse));
            } else {
                return jdbcSupport.getJdbcOperations().query(sql, args, rse);
            }
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    public int update(final String sql) {
        try {
            registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() ->
                        jdbcSupport.getJdbcOperations().update(sql));
            } else {
                return jdbcSupport.getJdbcOperations().update(sql);
            }
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    public int update(final String sql, final Object... args) {
        try {
            registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() ->
                        jdbcSupport.getJdbcOperations().update(sql, args));
            } else {
                return jdbcSupport.getJdbcOperations().update(sql, args);
            }
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    public int update(final String sql, final Map<String, Object> paramsMap) {
        try {
            registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() ->
                        jdbcSupport.update(sql, paramsMap));
            } else {
                return jdbcSupport.update(sql, paramsMap);
            }
        } catch (Exception ex) {
            handleException(ex, sql);
            throw ex;
        }
    }

    public <T> T execute(final ConnectionCallback<T> action) {
        try {
            registry.incQueries(datasourceType.toString(), tenantId, connType.toString());
            Timer timer = registry.getQueryExecutionTimers(tenantId);
            if (timer != null) {
                return timer.record(() ->
                        jdbcSupport.getJdbcOperations().execute(action));
            } else {
                return jdbcSupport.getJdbcOperations().execute(action);
            }
        } catch (Exception ex) {
            handleException(ex, null);
            throw ex;
        }
    }

    private <T> T singleResult(final Collection<T> results) {
        int size = results != null ? results.size() : 0;
        if (size == 0) {
            return null;
        }
        return results.iterator().next();
    }

    private void handleException(final Exception ex, final String sql) {
        logException(ex, sql);
    }

    protected abstract void logException(final Exception ex, final String sql);

    @Override
    public void close()  {
        // NoOp
    }

    public TransactionOperations getTransactionOperations() {
        return jdbcSupport.getTransactionOperations();
    }
}

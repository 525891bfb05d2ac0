package com.syratec.db.dao;

import com.syratec.db.interfaces.DatasourceType;
import com.syratec.db.metrics.DBMetricMonitorRegistry;
import com.syratec.db.util.DBAppContextUtil;
import com.syratec.db.util.DBConnType;

import io.micrometer.core.instrument.Timer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.support.TransactionOperations;

public abstract class F9JdbcDao implements AutoCloseable {
	public static final Long UNKNOWN_TENANT = Long.valueOf(-1L);
	
	protected final F9JdbcOperations jdbcSupport;
	protected final long tenantId;
	protected final DBConnType connType;
	protected final DatasourceType datasourceType;
	private DBMetricMonitorRegistry registry;

	protected F9JdbcDao(F9JdbcOperations jdbcSupport, long tenantId, DBConnType connType, DatasourceType datasourceType) {
	    this.jdbcSupport = jdbcSupport;
	    this.tenantId = tenantId;
	    this.connType = connType;
	    this.datasourceType = datasourceType;
	    this.registry = DBAppContextUtil.getMeterRegistry();
	}

	public KeyHolder insert(final String sql, final Object[] args) {
		registry.incQueries(datasourceType.toString(), this.tenantId, connType.toString());
		final KeyHolder keyHolder = new GeneratedKeyHolder();
		Timer timer = registry.getQueryExecutionTimers(tenantId);
		if(timer != null) {
		timer.record(() -> {
			update(keyHolder, sql, args);
		});
		} else {
			update(keyHolder, sql, args);
		}
		return keyHolder;
	}
	
	private void update(final KeyHolder keyHolder, final String sql, final Object[] args) {
		this.jdbcSupport.getJdbcOperations().update(new PreparedStatementCreator() {
			public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
				PreparedStatement ps = connection.prepareStatement(sql, 1);
				for(int i = 0; i < args.length; i++) {
					ps.setObject(i + 1, args[i]);
				}
				return ps;
			}
		}, keyHolder);
	}

	public <T> T queryForObject(String sql, RowMapper<T> rowMapper) {
		try {
			Collection<T> results = query(sql, rowMapper);
			return singleResult(results);
		} catch (Exception ex) {
			handleException(ex, sql);
			throw ex;
		}
	}

	public <T> T queryForObject(String sql, Object[] args, RowMapper<T> rowMapper) {
		try {
			Collection<T> results = query(sql, args, rowMapper);
			return singleResult(results);
		} catch (Exception ex) {
			handleException(ex, sql);
			throw ex;
		}
	}

	public <T> T queryForObject(String sql, Map<String, Object> paramsMap, RowMapper<T> rowMapper) {
		try {
			Collection<T> results = query(sql, paramsMap, rowMapper);
			return singleResult(results);
		} catch (Exception ex) {
			handleException(ex, sql);
			throw ex;
		}
	}

	public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
		registry.incQueries(datasourceType.toString(), this.tenantId, connType.toString());
		Timer timer = registry.getQueryExecutionTimers(tenantId);
		if(timer != null) {
			return timer.record(() -> {
				return jdbcSupport.query(sql, rowMapper);
			});
		}
		return jdbcSupport.query(sql, rowMapper);
	}

	public <T> List<T> query(String sql, Object[] args, RowMapper<T> rowMapper) {
		try {
			registry.incQueries(datasourceType.toString(), this.tenantId, connType.toString());
			Timer timer = registry.getQueryExecutionTimers(tenantId);
			if(timer != null) {
				return timer.record(() -> {
					return jdbcSupport.getJdbcOperations().query(sql, args, rowMapper);
				});
			}
			return jdbcSupport.getJdbcOperations().query(sql, args, rowMapper);
		} catch (Exception ex) {
			handleException(ex, sql);
			throw ex;
		}
	}

	public <T> List<T> query(String sql, Map<String, Object> paramsMap, RowMapper<T> rowMapper) {
		try {
			registry.incQueries(datasourceType.toString(), this.tenantId, connType.toString());
			Timer timer = registry.getQueryExecutionTimers(tenantId);
			if(timer != null) {
				return timer.record(() -> {
					return jdbcSupport.query(sql, paramsMap, rowMapper);
				});
			}
			return jdbcSupport.query(sql, paramsMap, rowMapper);
		} catch (Exception ex) {
			handleException(ex, sql);
			throw ex;
		}
	}

	public <T> T query(String sql, final Object[] args, final ResultSetExtractor<T> rse) {
		try {
			registry.incQueries(datasourceType.toString(), this.tenantId, connType.toString());
			Timer timer = registry.getQueryExecutionTimers(tenantId);
			if(timer != null) {
				return timer.record(() -> {
					return jdbcSupport.getJdbcOperations().query(sql, args, rse);
				});
			}
			return jdbcSupport.getJdbcOperations().query(sql, args, rse);
		} catch (Exception ex) {
			handleException(ex, sql);
			throw ex;
		}
	}

	public int update(String sql) {
		try {
			registry.incQueries(datasourceType.toString(), this.tenantId, connType.toString());
			Timer timer = registry.getQueryExecutionTimers(tenantId);
			if(timer != null) {
				return timer.record(() -> {
					return jdbcSupport.getJdbcOperations().update(sql);
				});
			}
			return jdbcSupport.getJdbcOperations().update(sql);
		} catch (Exception ex) {
			handleException(ex, sql);
			throw ex;
		}
	}

	public int update(String sql, Object... args) {
		try {
			registry.incQueries(datasourceType.toString(), this.tenantId, connType.toString());
			Timer timer = registry.getQueryExecutionTimers(tenantId);
			if(timer != null) {
				return timer.record(() -> {
					return jdbcSupport.getJdbcOperations().update(sql, args);
				});
			}
		    return jdbcSupport.getJdbcOperations().update(sql, args);
		} catch (Exception ex) {
			handleException(ex, sql);
			throw ex;
		}
	}

	public int update(String sql, Map<String, Object> paramsMap) {
		try {
			registry.incQueries(datasourceType.toString(), this.tenantId, connType.toString());
			Timer timer = registry.getQueryExecutionTimers(tenantId);
			if(timer != null) {
				return timer.record(() -> {
					return jdbcSupport.update(sql, paramsMap);
				});
			}
		    return jdbcSupport.update(sql, paramsMap);
		} catch (Exception ex) {
			handleException(ex, sql);
			throw ex;
		}
	}

	public <T> T execute(ConnectionCallback<T> action) {
		try {
			registry.incQueries(datasourceType.toString(), this.tenantId, connType.toString());
			Timer timer = registry.getQueryExecutionTimers(tenantId);
			if(timer != null) {
				return timer.record(() -> {
					return jdbcSupport.getJdbcOperations().execute(action);
				});
			}
			return jdbcSupport.getJdbcOperations().execute(action);
		} catch (Exception ex) {
			handleException(ex, null);
			throw ex;
		}
	}

	private <T> T singleResult(Collection<T> results) {
		int size = results != null ? results.size() : 0;
		if (size == 0) {
			return null;
		} else {
			return results.iterator().next();
		}
	}
	
	private void handleException(Exception ex, String sql) {
		logException(ex, sql);
	}

	@Override
	public void close() {

	}
	
	public TransactionOperations getTransactionOperations() {
		return this.jdbcSupport.getTransactionOperations();
	}
	
	protected abstract void logException(Exception ex, String sql);
}

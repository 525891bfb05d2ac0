/*
 * Keeps Micrometer meters for database access: gauges of active, idle and waiting connections per
 * pool, a query counter per datasource type, tenant and connection type, and a query-execution
 * timer per tenant. Counters and timers are cached in concurrent maps, so each key registers its
 * meter once. removeMetrics unregisters the cached ones and empties the maps, after which the next
 * call registers anew. Registration errors are logged and swallowed, so metrics never interrupt
 * database access.
 */
package com.syratec.db.metrics;

import com.syratec.db.interfaces.DatasourceType;
import com.syratec.db.model.DBHostInfo;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.config.MeterFilter;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service("meterRegistry")
public class DBMetricMonitorRegistry
{

	private static final Logger LOGGER = LoggerFactory.getLogger(DBMetricMonitorRegistry.class);
	private ConcurrentMap<DBKey, Counter> incQueries;
	private ConcurrentMap<Long, Timer> connectionWaitTimers;

	@Autowired
	private MeterRegistry meterRegistry;
	
	private DBMetricMonitorRegistry()
	{
		incQueries = new ConcurrentHashMap<>();
		connectionWaitTimers = new ConcurrentHashMap<>();
	}


	/**
	 * Static, so Spring can call it without first creating this service.
	 */
	@Bean
	public static MeterRegistryCustomizer<MeterRegistry> dbAccessMeterRegistryCustomizer(Environment environment)
	{
		return meterRegistry -> {
			try
			{
				String registerMetrics = environment.getProperty("db.enableMetrics","true");		
				// Compared as the exact string, so a value such as TRUE or yes denies every meter.
				if("true".equals(registerMetrics)){	
					// The order matters: the accept filter claims names starting with db, and the
					// deny filter then rejects everything it left undecided.
					meterRegistry.config().meterFilter(acceptString("db")).meterFilter(MeterFilter.deny());
				}
				else {
					meterRegistry.config().meterFilter(MeterFilter.deny());		
				}
			}
			catch (Exception e)
			{
				LOGGER.error("Error at DB metric customizer :{}",e);
			}	
		};
	}
	
	
	/**
	 * Gauges from initMetrics are not kept in these maps and stay registered.
	 */
	public void removeMetrics()
	{
		removeMetrics(incQueries);
		removeMetrics(connectionWaitTimers);
	}
	
	private void removeMetrics(ConcurrentMap<?,?> map) {
		Collection<?> meters = map.values();
		for (Object m : meters) {
			// The cast holds because both maps store only Counter or Timer values.
			meterRegistry.remove((Meter) m);
		}
		map.clear();
	}
	
	public MeterRegistry getRegistryInstance()
	{
		return this.meterRegistry;
	}
	
	
	private static MeterFilter acceptString(final String prefix) {
	    return MeterFilter.accept(id -> id.getName().startsWith(prefix));
	}
	
	public void incQueries(String datasourceType, long tenantId, String connType)
	{
		try
		{
			// For example, incQueries("VCC_MAIN", 7, "READ") registers db.query with
			// pool=VCC_MAIN, type=READ and tenant=7 on the first call, and each call increments
			// that same counter.
			incQueries.computeIfAbsent(new DBKey(datasourceType,tenantId,connType), k -> Counter.builder("db.query").description("Total queries executed by tenant")
					.tag("pool", datasourceType).tag("type", connType)
					.tag("tenant", Long.toString(tenantId)).register(meterRegistry)).increment();
		}
		catch (Exception e)
		{
			LOGGER.error("Error while incrementing the query counter :{}",e);
		}

	}

	public Timer getQueryExecutionTimers(long tenantId)
	{
		try
		{
			// Keyed by tenant alone, so all pools and connection types of a tenant share one timer
			// that publishes the 50th and 95th percentiles.
			return connectionWaitTimers.computeIfAbsent(tenantId,
					k -> Timer.builder("db.timer.connection.executionTime").description("Time taken to execute a query")
							.publishPercentiles(0.5, 0.95).tag("tenant", Long.toString(tenantId))
							.register(meterRegistry));
		}
		catch (Exception e)
		{
			LOGGER.error("Error while fetching DBTimer :{}",e);
		}
		// Reached only when registration failed, so callers can receive null.
		return null;
	}

	public void initMetrics(ConnectionPool pool, DatasourceType datasourceType, DBHostInfo dbHostInfo)
	{
		try
		{
			// The pool tag joins the type name and the DBHostInfo text with no separator.
			String datasourceInfo = datasourceType.toString() + dbHostInfo;
			/**
			 * Gauges
			 */
			Gauge.builder("db.connections.active", pool, ConnectionPool::getActive)
					.description("The total number of active connections to DB host").tag("pool", datasourceInfo)
					.register(meterRegistry);

			Gauge.builder("db.connections.idle", pool, ConnectionPool::getIdle).tag("pool", datasourceInfo)
					.description("The current number of idle connections to DB host").register(meterRegistry);

			Gauge.builder("db.connections.waitcount", pool, ConnectionPool::getWaitCount).tag("pool", datasourceInfo)
					.description("The current number of threads waiting for connections to DB host")
					.register(meterRegistry);
		}
		catch (Exception e)
		{
			// A failure only loses the gauges; the pool itself is unaffected.
			LOGGER.error("Error during initMetrics for dsSourceType{}, dbHostInfo{}",datasourceType, dbHostInfo, e);
		}
	}

}

package com.syratec.db.metrics;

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
public class DBMetricMonitorRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(DBMetricMonitorRegistry.class);
    ConcurrentMap<DBKey, Counter> incQueries = new ConcurrentHashMap<>();
    private ConcurrentMap<Long, Timer> connectionWaitTimers = new ConcurrentHashMap<>();

    @Autowired
    private MeterRegistry meterRegistry;

    private DBMetricMonitorRegistry() {
    }

    @Bean
    public MeterRegistryCustomizer<MeterRegistry> dbAccessMeterRegistryCustomizer(Environment environment, MeterRegistry meterRegistry) {
        return registry -> {
            try {
                final String registerMetrics = environment.getProperty("db.enableMetrics", "true");
                if ("true".equals(registerMetrics)) {
                    meterRegistry.config().meterFilter(acceptString("db")).meterFilter(MeterFilter.deny());
                } else {
                    meterRegistry.config().meterFilter(MeterFilter.deny());
                }
            } catch (Exception e) {
                LOGGER.error("Error at DB metric customizer :{}", e);
            }
        };
    }

    public void removeMetrics() {
        removeMetrics(incQueries);
        removeMetrics(connectionWaitTimers);
    }

    public void removeMetrics(final ConcurrentMap<?, ?> map) {
        final Collection<?> meters = map.values();
        for (Object m : meters) {
            meterRegistry.remove((Meter)m);
        }
        map.clear();
    }

    public MeterRegistry getRegistryInstance() {
        return meterRegistry;
    }

    public MeterFilter acceptString(final String prefix) {
        return MeterFilter.accept(id -> id.getName().startsWith(prefix));
    }

    public void incQueries(final String dbType, final long tenantId, final String connType) {
        try {
            incQueries.computeIfAbsent(new DBKey(dbType,tenantId, connType),
                    k -> Counter.builder("db.query")
                            .description("Total number of queries executed by the service")
                            .tag("db", dbType)
                            .tag("type", connType)
                            .tag("tenant",Long.toString(tenantId))
                            .register(meterRegistry)
            ).increment();

        } catch (final Exception e) {
            LOGGER.error("Error while incrementing the query counter :{}",e);
        }
    }

    public Timer getQueryExecutionTimers(final long tenantId) {
        try {
            return connectionWaitTimers.computeIfAbsent(tenantId,
                    k -> Timer.builder("db.timer.connection.executionTime")
                            .description("Time taken to execute a query")
                            .publishPercentiles(new double[] {0.5, 0.95})
                            .tag("tenant",Long.toString(tenantId))
                            .register(meterRegistry)
            );
        } catch (final Exception e) {
            LOGGER.error("Error while fetching DBTimer :{}",e);
            return null;
        }
    }

    public void initMetrics(final ConnectionPool pool, final String name) {
        try {
            Gauge.builder("db.connections.active",pool ,ConnectionPool::getActive)
                    .description("The total number of active connections")
                    .tag("pool",name)
                    .register(meterRegistry);
            Gauge.builder("db.connections.idle",pool, ConnectionPool::getIdle)
                    .tag("pool",name)
                    .description("The current number of idle connections")
                    .register(meterRegistry);
            Gauge.builder("db.connections.waitcount",pool, ConnectionPool::getWaitCount)
                    .tag("pool",name)
                    .description("The current number of threads waiting for connections")
                    .register(meterRegistry);
        } catch (Exception e) {
            LOGGER.error("Error during initMetrics:{}",e);
        }
    }
}

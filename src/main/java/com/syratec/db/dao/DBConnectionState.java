/*
 * Tracks per tenant whether the database connection for one datasource type is up, and announces
 * each change as a Spring application event. Same-package code reports observed states through
 * updateConnectedState, and readers poll isConnected. Tenants never reported count as connected.
 * Changes are stored under the instance lock, and events are handed to a shared background thread
 * instead of being published on the reporting thread.
 */
package com.syratec.db.dao;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.syratec.db.interfaces.DatasourceType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

public class DBConnectionState {

    private static final Logger LOGGER = LoggerFactory.getLogger(DBConnectionState.class);


    /**
     * Keyed by tenant id; a missing entry means connected, so a first report of true publishes
     * nothing.
     */
    private final Map<Long, Boolean> connected = new ConcurrentHashMap<>();
    /**
     * Static, so all instances share one thread and their events are published one at a time in
     * submission order; daemon so it never keeps the JVM alive.
     */
    private static ExecutorService taskService = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).build());
    private final ApplicationEventPublisher eventPublisher;
    private final DatasourceType datasourceType;

    public DBConnectionState(ApplicationEventPublisher eventPublisher, DatasourceType datasourceType) {
        this.eventPublisher = eventPublisher;
        this.datasourceType = datasourceType;
    }

    public boolean isConnected(long tenantId) {
        return connected.getOrDefault(tenantId, true);
    }

    public DatasourceType getDatasourceType() {
        return datasourceType;
    }

    /**
     * The unlocked read skips the lock for repeated unchanged reports; the recheck under the lock
     * lets only one of several racing callers store and publish, so two threads reporting false
     * for tenant 7 yield one event.
     */
    void updateConnectedState(long tenantId, boolean newState) {
        connected.putIfAbsent(tenantId, true);
        boolean localConnected = connected.get(tenantId);
        if (localConnected != newState) {
            synchronized (this) {
                // double check
                localConnected = connected.get(tenantId);
                if (localConnected != newState) {
                    LOGGER.info("DB connection state has changed, new state is: {}, tenantId {} and datasourceType is {}", newState ? "connected" : "disconnected", tenantId, datasourceType);
                    connected.put(tenantId, newState);
                    // publish the event asynchronously
                    taskService.execute(new PublishEvent(eventPublisher, new DBConnectionStatusChangedEvent(tenantId, this, newState)));
                }
            }
        }
    }

    /**
     * Listeners therefore run on the executor thread, not on the caller of updateConnectedState.
     */
    private static class PublishEvent  implements Runnable {

        private final ApplicationEventPublisher eventPublisher;
        private final DBConnectionStatusChangedEvent event;

        public PublishEvent(ApplicationEventPublisher eventPublisher, DBConnectionStatusChangedEvent event) {
            this.eventPublisher = eventPublisher;
            this.event = event;
        }

        @Override
        public void run() {
            eventPublisher.publishEvent(event);
        }
    }
}

/*
 * Reports Spring Boot actuator health for two databases: dbStateChanged records connection flags
 * from DBConnectionStatusChangedEvent events, and health() reads them on each probe. Both flags
 * start true, so health reads UP until a disconnect event arrives.
 */
package com.syratec.db.health;

import com.syratec.db.dao.DBConnectionStatusChangedEvent;
import com.syratec.db.interfaces.DatasourceType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class DatabaseHealthIndicator implements HealthIndicator {
    private static final Logger log = LoggerFactory.getLogger(DatabaseHealthIndicator.class);
    /**
     * Volatile so a flag written by the event listener's thread is seen by the thread running
     * health().
     */
    private volatile boolean isSccConnected = true;
    private volatile boolean isVccConnected = true;

    @Override
    public Health health() {
        // Starts UP and any disconnected database calls down(), so the result is UP only when both
        // flags are true; SCC connected and VCC disconnected gives DOWN with SCC_DB_MAIN=UP,
        // VCC_DB_MAIN=DOWN.
        Health.Builder status = Health.up();
        if (isSccConnected) {
            status.withDetail("SCC_DB_MAIN", Status.UP.toString());
        } else {
            status.withDetail("SCC_DB_MAIN", Status.DOWN.toString());
            status.down();
        }
        if (isVccConnected) {
            status.withDetail("VCC_DB_MAIN", Status.UP.toString());
        } else {
            status.withDetail("VCC_DB_MAIN", Status.DOWN.toString());
            status.down();
        }
        return status.build();
    }

    @EventListener(classes = DBConnectionStatusChangedEvent.class)
    public void dbStateChanged(DBConnectionStatusChangedEvent event) {
        boolean eventStatus = event.isConnected();
        DatasourceType type = event.getSource().getDatasourceType();
        // Events from any other datasource type leave both flags unchanged.
        if (type == DatasourceType.SCC_MAIN) {
            isSccConnected = eventStatus;
        } else if (type == DatasourceType.VCC_MAIN) {
            isVccConnected = eventStatus;
        }
    }
}

package com.syratec.db.dao;

import org.springframework.context.ApplicationEvent;

/**
 * Event published when DB connection state changes.
 * <p>
 * To be used like:<br>
 * <pre>
 *     {@literal@}EventListener
 *     public void onDBConnectionStatusChanged(DBConnectionStatusChangedEvent event) {
 *     }
 * </pre>
 */
public class DBConnectionStatusChangedEvent extends ApplicationEvent {

    private static final long serialVersionUID = -8194620446543607906L;

    private final boolean connected;
    private final long tenantId;

    public DBConnectionStatusChangedEvent(long tenantId, DBConnectionState source, boolean connected) {
        super(source);
        this.tenantId = tenantId;
        this.connected = connected;
    }

    @Override
    public DBConnectionState getSource() {
        return (DBConnectionState) super.getSource();
    }

    public long getTenantId() {
        return tenantId;
    }

    public boolean isConnected() {
        return connected;
    }
}

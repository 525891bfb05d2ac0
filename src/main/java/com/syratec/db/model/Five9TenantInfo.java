/*
 * Holds one tenant record: its numeric identifiers, a name, feature flags, an email custom field
 * and the time the object was built. The constructor fills the identifiers and the flags are set
 * afterwards through setters, so a new instance reads every flag as false and emailCustomField as
 * null until then. toString renders every field except vccDispositionOnly and notificationEnabled.
 */
package com.syratec.db.model;

public class Five9TenantInfo {
    private long tenantId;
    private String name;
    private long five9domainid;
    private long five9partitionid;
    private long five9accountid;

    private boolean emailEnabled;
    private boolean chatEnabled;
    private boolean externalRoutingEnabled;

    /**
     * Stored as the raw column value rather than a boolean; the getter turns it into a flag.
     */
    private int vccDispositionOnly;
    /**
     * Epoch milliseconds taken in the constructor, with no setter, so it records when this object
     * was created rather than anything read from the row.
     */
    private long ts;
    private String emailCustomField;
    private boolean notificationEnabled;
    public String getEmailCustomField() {
        return emailCustomField;
    }

    public void setEmailCustomField(String emailCustomField) {
        this.emailCustomField = emailCustomField;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getFive9domainid() {
        return five9domainid;
    }

    public void setFive9domainid(long five9domainid) {
        this.five9domainid = five9domainid;
    }

    public long getFive9partitionid() {
        return five9partitionid;
    }

    public void setFive9partitionid(long five9partitionid) {
        this.five9partitionid = five9partitionid;
    }

    public long getFive9accountid() {
        return five9accountid;
    }

    public void setFive9accountid(long five9accountid) {
        this.five9accountid = five9accountid;
    }

    public long getTS() {
        return ts;
    }

    /**
     * Any positive value counts as true: 2 gives true, while 0 and -1 give false.
     */
    public boolean isVccDispositionOnly()  {
        return vccDispositionOnly > 0;
    }

    public void setVccDispositionOnly(int vccDispositionOnly) {
        this.vccDispositionOnly = vccDispositionOnly;
    }

    /**
     * Takes the partition id before the domain id, the reverse of the field order; all three ids
     * are plain longs, so swapped arguments compile and go unnoticed.
     */
    public Five9TenantInfo(long tenantId, String name,long five9partitionid, long five9domainid, long five9accountid) {
        super();
        this.tenantId = tenantId;
        this.name = name;
        this.five9domainid = five9domainid;
        this.five9partitionid = five9partitionid;
        this.five9accountid = five9accountid;
        this.ts = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // An unset emailCustomField prints as the text null, since %s formats null that way.
        return String.format("[name:%s, tenantId:%s, five9domainId:%s, five9partitionId:%s, five9accountId:%s "
                        + " emailEnabled:%s chatEnabled:%s externalRoutingEnabled:%s emailCustomField:%s ts:%d]",
                name, tenantId, five9domainid, five9partitionid, five9accountid,   emailEnabled,chatEnabled,externalRoutingEnabled,
                emailCustomField, ts);
    }

    public boolean isEmailEnabled() {
        return emailEnabled;
    }

    public void setEmailEnabled(boolean emailEnabled) {
        this.emailEnabled = emailEnabled;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    public boolean isExternalRoutingEnabled() {
        return externalRoutingEnabled;
    }

    public void setExternalRoutingEnabled(boolean externalRoutingEnabled) {
        this.externalRoutingEnabled = externalRoutingEnabled;
    }


    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }



}

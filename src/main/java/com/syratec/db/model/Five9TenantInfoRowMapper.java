/*
 * Builds a tenant object from the current ResultSet row as a Spring RowMapper, reading the columns
 * that the tenant info query selects.
 */
package com.syratec.db.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class Five9TenantInfoRowMapper implements RowMapper<Five9TenantInfo> {
    @Override
    public Five9TenantInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
        final Five9TenantInfo ti = new Five9TenantInfo(rs.getLong("id"), rs.getString("name"),
                rs.getLong("five9partitionid"), rs.getLong("five9domainid"), rs.getLong("five9accountid"));

        ti.setEmailCustomField(rs.getString("emailCustomField"));

        // Integer flags count as enabled when positive; getInt returns 0 for SQL NULL, so NULL
        // means disabled.
        ti.setEmailEnabled(rs.getInt("emailEnabled") > 0);
        ti.setChatEnabled(rs.getInt("chatEnabled") > 0);
        ti.setExternalRoutingEnabled(rs.getInt("externalRoutingEnabled") > 0);
        ti.setVccDispositionOnly(rs.getInt("vccDispositionOnly"));
        // Uses getBoolean instead, which also yields false for SQL NULL.
        ti.setNotificationEnabled(rs.getBoolean("notificationEnabled"));
        return ti;
    }
}

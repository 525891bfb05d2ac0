/*
 * Finds the database host that holds a tenant's customer data by querying the main VCC database,
 * and supplies that lookup to BaseConnectionManager. The constructor passes the base class the
 * configured customer host refresh period, the main manager's getConnection as a method reference,
 * and the shared access, config and state objects. getHost turns a tenant id into tenant info and
 * runs one parameterized query through a DAO for the main database. Every host found is tagged as
 * a VCC customer datasource.
 */
package com.syratec.db.impl;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.config.DatabaseAccess;
import com.syratec.db.dao.DBConnectionState;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.DatasourceType;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.model.DBHostInfo;
import com.syratec.db.model.DBHostInfoRowMapper;
import com.syratec.db.model.Five9TenantInfo;
import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.db.util.DBAppContextUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public final class VccDBSvcCustMgrImpl extends BaseConnectionManager {

    public VccDBSvcCustMgrImpl(DBAccessConfig dbConfig, DatabaseAccess databaseAccess,
                               VccDBSvcMainMgrImpl vccMainDatasourceManager,
                               DBConnectionState connectionState) {
        super(dbConfig.getF9CustHostRefreshInSecond(),
                vccMainDatasourceManager::getConnection,
                databaseAccess, dbConfig, connectionState
        );
    }

    /**
     * Take the database host information based on the tenant name
     *
     * @param f9TenantInfo tenant information
     * @return DBHostInfo
     */
    private DBHostInfo getCustDBHostInfoFromMainVccDB(Five9TenantInfo f9TenantInfo) {
        IDBAccessService dbAccessSvc = DBAppContextUtil.getDBAccessService();
        // The try-with-resources closes the DAO once execute returns, including when the query
        // throws.
        try (F9JdbcDao f9JdbcDao = dbAccessSvc.getVccMainDao(f9TenantInfo.getTenantId())) {
            return f9JdbcDao.execute(conn -> {
                readMetadata(conn);
                //language=SQL
                String primaryHostQuery = "SELECT dbs.host as host, dbs.port as port, p.db_name FROM tenant as p "
                        + "INNER JOIN account a ON a.id = p.account_fk "
                        + "INNER JOIN extents e ON e.account_fk = a.id "
                        + "INNER JOIN partition_domains pd on pd.partition_fk = p.id "
                        + "INNER JOIN domain d ON d.id = pd.domain_fk "
                        + "LEFT JOIN contact c ON c.id = a.contact_fk "
                        + "LEFT JOIN domain_host primary_domain_host ON primary_domain_host.id = d.domain_host_fk "
                        + "LEFT JOIN host primary_host ON primary_domain_host.host_fk = primary_host.id "
                        + "LEFT JOIN domain_host dh ON dh.id = "
                        + "case when d.bkp_domain_host_fk is null then d.domain_host_fk  "
                        + "WHEN COALESCE(( SELECT case WHEN ot.name LIKE '%TO_PRIMARY%' THEN 1 WHEN o.timestamp_ms IS NULL THEN 1 ELSE -1 END FROM ha_operations o INNER JOIN ha_operation_domains od ON od.operation_fk = o.id INNER JOIN ha_operation_types ot ON ot.ordinal = o.ha_operation_type_fk WHERE od.domain_fk = d.id ORDER BY o.timestamp_ms DESC LIMIT 1), 1) = 1 "
                        + "THEN d.domain_host_fk ELSE d.bkp_domain_host_fk "
                        + "END "
                        + "LEFT JOIN host h ON h.id = dh.host_fk "
                        + "LEFT JOIN provider pr ON pr.id = h.provider_fk "
                        + "LEFT JOIN data_source as ds ON ds.name = p.ds_name "
                        + "LEFT JOIN primary_db_server pdbs ON pdbs.db_server_fk = ds.primary_db_server_fk  "
                        + "LEFT JOIN db_server dbs ON (dbs.id = pdbs.db_server_fk OR (dbs.id = pdbs.backup_db_server_fk AND pdbs.high_availability = 1)) AND dbs.data_center_fk = pr.data_center_fk "
                        + "WHERE (e.flags & ( 7 << 41) > 0 OR EXISTS(SELECT tenant_feature_fk FROM partition_tenant_features INNER JOIN tenant_feature ON tenant_feature.id = partition_tenant_features.tenant_feature_fk WHERE tenant_feature.name='EXTERNAL_ROUTING' AND partition_tenant_features.partition_fk=p.id)) AND d.name = ?";

                // The query keeps only tenants with a bit set in extent flags 41 to 43 (7 << 41)
                // or with the EXTERNAL_ROUTING feature. It uses the primary domain host unless a
                // backup exists and the domain's latest HA operation is neither a TO_PRIMARY type
                // nor missing a timestamp; with no operation at all, COALESCE yields 1 and the
                // primary is kept. The db_server must sit in that host's provider data center, and
                // a backup server counts only when high_availability is 1.
                try (PreparedStatement ps = conn.prepareStatement(primaryHostQuery)) {
                    // The tenant's name is matched against the domain name d.name.
                    ps.setString(1, f9TenantInfo.getName());
                    try (ResultSet rs = ps.executeQuery()) {
                        // No row, such as an unknown domain or a tenant excluded by the flag
                        // filter, yields null from getHost.
                        if (!rs.next()) {
                            // NOTE: Log details about this or throw an exception?
                            return null;
                        }

                        // Only the first row is mapped. If both the primary and the backup
                        // db_server match through the OR join, the remaining row is ignored.
                        return new DBHostInfoRowMapper().mapRow(rs, rs.getRow());

                    }
                }
            });
        }
    }


    @Override
    protected DBHostInfo getHost(long tenantId) {
        // The tenant info supplies both the id used to open the main DAO and the name bound into
        // the query.
        Five9TenantInfo five9TenantInfo = SccTenantInfoManager.getInstance().getTenantInfo(tenantId);
        return getCustDBHostInfoFromMainVccDB(five9TenantInfo);
    }

    @Override
    protected DatasourceType getDatasourceType(DBHostInfo hostInfo) {
        // The result is the same for any hostInfo, including null.
        return DatasourceType.VCC_CUSTOMER;
    }
}

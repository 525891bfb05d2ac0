package com.syratec.db.query;

public class DBQuery {

	public static final String QRY_TENANTS_INFO = "SELECT id, name, five9domainid, five9partitionid, five9accountid, "
			+ " emailEnabled, chatEnabled, externalRoutingEnabled, vccDispositionOnly FROM tenants WHERE id = ? ";

	public static final String QRY_TENANTID_BY_DOMAINID   = "SELECT id FROM tenants WHERE five9domainid = ? ";

	public static final String QRY_VCC_TENANTS = "SELECT dbs.host as host, dbs.port as port, p.db_name "
			+ "FROM tenant as p " 
			+ "INNER JOIN account a ON a.id = p.account_fk "
			+ "INNER JOIN extents e ON e.account_fk = a.id " 
			+ "INNER JOIN partition_domains pd on pd.partition_fk = p.id "
			+ "INNER JOIN domain d ON d.id = pd.domain_fk "
			+ "LEFT JOIN contact c ON c.id = a.contact_fk "
			+ "LEFT JOIN domain_host primary_domain_host ON primary_domain_host.id = d.domain_host_fk "
			+ "LEFT JOIN host primary_host ON primary_domain_host.host_fk = primary_host.id "
			+ "LEFT JOIN domain_host dh ON dh.id = case when d.bkp_domain_host_fk is null then d.domain_host_fk  "
				+ "WHEN COALESCE(( SELECT case WHEN ot.name LIKE '%TO_PRIMARY%' THEN 1 WHEN o.timestamp_ms IS NULL THEN 1 ELSE -1 END "
					+"FROM ha_operations o INNER JOIN ha_operation_domains od ON od.operation_fk = o.id "
					+"INNER JOIN ha_operation_types ot ON ot.ordinal = o.ha_operation_type_fk WHERE od.domain_fk = d.id ORDER BY o.timestamp_ms DESC LIMIT 1), 1) = 1 "
					+"THEN d.domain_host_fk ELSE d.bkp_domain_host_fk END LEFT JOIN host h ON h.id = dh.host_fk "
			+ "LEFT JOIN provider pr ON pr.id = h.provider_fk "
			+ "LEFT JOIN data_source as ds ON ds.name = p.ds_name "
			+ "LEFT JOIN primary_db_server pdbs ON pdbs.db_server_fk = ds.primary_db_server_fk  "
			+ "LEFT JOIN db_server dbs ON (dbs.id = pdbs.db_server_fk OR (dbs.id = pdbs.backup_db_server_fk AND pdbs.high_availability = 1)) "
				+ "AND dbs.data_center_fk = pr.data_center_fk "
			+ "WHERE (e.flags & ( 7 << 41) > 0 "
				+ "OR EXISTS(SELECT tenant_feature_fk FROM partition_tenant_features "
					+ "INNER JOIN tenant_feature ON tenant_feature.id = partition_tenant_features.tenant_feature_fk "
					+ "WHERE tenant_feature.name='EXTERNAL_ROUTING' AND partition_tenant_features.partition_fk=p.id)) "
			+ "AND d.name = ?" ;
			
}

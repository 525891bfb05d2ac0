INSERT INTO tenants (id, name, five9domainid, five9partitionid, five9accountid, emailCustomField, emailEnabled, chatEnabled, externalRoutingEnabled, vccDispositionOnly, notificationEnabled) VALUES
  (1, 'alpha', 101, 201, 301, 'case_id', 1, 0, 1, 0, 1),
  (2, 'beta', 102, 202, 302, NULL, 0, 1, 0, 2, 0),
  (3, 'gamma', 103, 203, 303, NULL, 0, 0, 0, 0, 0),
  (4, 'delta', 104, 204, 304, NULL, 0, 0, 0, 0, 0);
-- alpha on cluster 1 (127.0.0.1), beta on cluster 2 (localhost), gamma on no cluster, delta on main cluster 3
INSERT INTO tenants_db_connections (tenant_id, server_cluster_id, `schema`) VALUES
  (1, 1, 'dbtest_tenant_alpha'), (2, 2, 'dbtest_tenant_beta'), (4, 3, 'dbtest_tenant_delta');
INSERT INTO db_servers (data_center_id, server_cluster_id, `host`, `port`) VALUES
  (1, 1, '127.0.0.1', 3306), (1, 2, 'localhost', 3306), (2, 4, '127.0.0.1', 3306);

-- acme on cluster 1 (127.0.0.1), globex on no cluster, initech on cluster 9, which is in SCC main
INSERT INTO tenants (id, name, five9domainid, five9partitionid, five9accountid, emailEnabled) VALUES
  (1, 'acme', 1001, 2001, 3001, 1), (2, 'globex', 1002, 2002, 3002, 0), (3, 'initech', 1003, 2003, 3003, 0);
INSERT INTO tenants_db_connections (tenant_id, server_cluster_id, `schema`) VALUES
  (1, 1, 'example_acme'), (3, 9, 'example_initech');
INSERT INTO db_servers (data_center_id, server_cluster_id, `host`, `port`) VALUES (1, 1, '127.0.0.1', 3306);

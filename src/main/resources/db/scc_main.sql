-- SCC main database: the tables that the library reads (DBQuery, SccDBSvcCustMgrImpl, SccDBSvcCustClusterMgrImpl).
CREATE TABLE tenants (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  five9domainid BIGINT,
  five9partitionid BIGINT,
  five9accountid BIGINT,
  emailCustomField VARCHAR(255),
  emailEnabled TINYINT NOT NULL DEFAULT 0,
  chatEnabled TINYINT NOT NULL DEFAULT 0,
  externalRoutingEnabled TINYINT NOT NULL DEFAULT 0,
  vccDispositionOnly INT NOT NULL DEFAULT 0,
  notificationEnabled TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE tenants_db_connections (
  tenant_id BIGINT NOT NULL PRIMARY KEY,
  server_cluster_id BIGINT NOT NULL,
  `schema` VARCHAR(64) NOT NULL
);

CREATE TABLE db_servers (
  data_center_id BIGINT NOT NULL,
  server_cluster_id BIGINT NOT NULL,
  `host` VARCHAR(255) NOT NULL,
  `port` INT NOT NULL,
  PRIMARY KEY (data_center_id, server_cluster_id)
);

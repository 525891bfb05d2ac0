-- VCC main database: the tables and columns of the tenant host query of VccDBSvcCustMgrImpl.
CREATE TABLE account (id BIGINT NOT NULL PRIMARY KEY, contact_fk BIGINT);
CREATE TABLE contact (id BIGINT NOT NULL PRIMARY KEY);
CREATE TABLE extents (account_fk BIGINT NOT NULL, flags BIGINT NOT NULL DEFAULT 0);
CREATE TABLE tenant (id BIGINT NOT NULL PRIMARY KEY, account_fk BIGINT NOT NULL, db_name VARCHAR(64), ds_name VARCHAR(255));
CREATE TABLE domain (id BIGINT NOT NULL PRIMARY KEY, name VARCHAR(255) NOT NULL, domain_host_fk BIGINT, bkp_domain_host_fk BIGINT);
CREATE TABLE partition_domains (partition_fk BIGINT NOT NULL, domain_fk BIGINT NOT NULL);
CREATE TABLE domain_host (id BIGINT NOT NULL PRIMARY KEY, host_fk BIGINT);
CREATE TABLE host (id BIGINT NOT NULL PRIMARY KEY, provider_fk BIGINT);
CREATE TABLE provider (id BIGINT NOT NULL PRIMARY KEY, data_center_fk BIGINT);
CREATE TABLE ha_operation_types (ordinal INT NOT NULL PRIMARY KEY, name VARCHAR(255) NOT NULL);
CREATE TABLE ha_operations (id BIGINT NOT NULL PRIMARY KEY, ha_operation_type_fk INT NOT NULL, timestamp_ms BIGINT);
CREATE TABLE ha_operation_domains (operation_fk BIGINT NOT NULL, domain_fk BIGINT NOT NULL);
CREATE TABLE data_source (name VARCHAR(255) NOT NULL PRIMARY KEY, primary_db_server_fk BIGINT);
CREATE TABLE primary_db_server (db_server_fk BIGINT NOT NULL PRIMARY KEY, backup_db_server_fk BIGINT, high_availability TINYINT NOT NULL DEFAULT 0);
CREATE TABLE db_server (id BIGINT NOT NULL PRIMARY KEY, `host` VARCHAR(255) NOT NULL, `port` INT NOT NULL, data_center_fk BIGINT);
CREATE TABLE tenant_feature (id BIGINT NOT NULL PRIMARY KEY, name VARCHAR(255) NOT NULL);
CREATE TABLE partition_tenant_features (partition_fk BIGINT NOT NULL, tenant_feature_fk BIGINT NOT NULL);

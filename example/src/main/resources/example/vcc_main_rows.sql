-- the VCC customer database of acme is example_vcc_acme, on localhost
INSERT INTO account (id) VALUES (1);
INSERT INTO extents (account_fk, flags) VALUES (1, 1 << 41);
INSERT INTO tenant (id, account_fk, db_name, ds_name) VALUES (1, 1, 'example_vcc_acme', 'acme_ds');
INSERT INTO domain (id, name, domain_host_fk) VALUES (1001, 'acme', 1);
INSERT INTO partition_domains (partition_fk, domain_fk) VALUES (1, 1001);
INSERT INTO domain_host (id, host_fk) VALUES (1, 1);
INSERT INTO host (id, provider_fk) VALUES (1, 1);
INSERT INTO provider (id, data_center_fk) VALUES (1, 1);
INSERT INTO data_source (name, primary_db_server_fk) VALUES ('acme_ds', 1);
INSERT INTO primary_db_server (db_server_fk) VALUES (1);
INSERT INTO db_server (id, `host`, `port`, data_center_fk) VALUES (1, 'localhost', 3306, 1);

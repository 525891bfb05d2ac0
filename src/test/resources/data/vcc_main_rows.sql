-- domains alpha (127.0.0.1) and beta (localhost) have a VCC customer database; gamma has none
INSERT INTO account (id) VALUES (1), (2);
INSERT INTO extents (account_fk, flags) VALUES (1, 1 << 41), (2, 1 << 42);
INSERT INTO tenant (id, account_fk, db_name, ds_name) VALUES (11, 1, 'dbtest_vcc_alpha', 'ds_a'), (12, 2, 'dbtest_vcc_beta', 'ds_b');
INSERT INTO domain (id, name, domain_host_fk) VALUES (101, 'alpha', 1), (102, 'beta', 1);
INSERT INTO partition_domains (partition_fk, domain_fk) VALUES (11, 101), (12, 102);
INSERT INTO domain_host (id, host_fk) VALUES (1, 1);
INSERT INTO host (id, provider_fk) VALUES (1, 1);
INSERT INTO provider (id, data_center_fk) VALUES (1, 1);
INSERT INTO data_source (name, primary_db_server_fk) VALUES ('ds_a', 1), ('ds_b', 2);
INSERT INTO primary_db_server (db_server_fk) VALUES (1), (2);
INSERT INTO db_server (id, `host`, `port`, data_center_fk) VALUES (1, '127.0.0.1', 3306, 1), (2, 'localhost', 3306, 1);

-- VCC customer database: the table that CustomerVault reads.
CREATE TABLE domain_settings (
  id BIGINT NOT NULL PRIMARY KEY,
  data_key_fk BIGINT
);

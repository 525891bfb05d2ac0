-- Stand-in tables of the customer vault library (stubs/com/syratec/crypto/customer/vault).
CREATE TABLE IF NOT EXISTS vault_data_keys (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenant_id BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  data_key VARBINARY(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS vault_secrets (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  data_key_fk BIGINT NOT NULL,
  iv VARBINARY(12) NOT NULL,
  secret BLOB NOT NULL
);

/*
 * Composite key of datasource type, tenant id and connection type, with value-based equals and
 * hashCode so it can be used as a key in hash-based maps.
 */
package com.syratec.db.metrics;

public class DBKey{
	private String dbType;
	private long tenantId;
	private String connType;

	public DBKey(String dbType, long tenantId, String connType) {
		super();
		this.dbType = dbType;
		this.tenantId = tenantId;
		this.connType = connType;
	}

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((connType == null) ? 0 : connType.hashCode());
		result = prime * result + ((dbType == null) ? 0 : dbType.hashCode());
		// Folds the 64-bit tenant id into an int by XORing its high and low halves, so a tenant id
		// of (1L << 32) | 1 hashes its part to 0.
		result = prime * result + (int) (tenantId ^ (tenantId >>> 32));
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses an exact class match rather than instanceof, so an instance of a subclass never
		// equals a plain DBKey.
		if (getClass() != obj.getClass())
			return false;
		DBKey other = (DBKey) obj;
		if (connType == null) {
			if (other.connType != null)
				return false;
		} else if (!connType.equals(other.connType))
			return false;
		if (dbType == null) {
			if (other.dbType != null)
				return false;
		} else if (!dbType.equals(other.dbType))
			return false;
		if (tenantId != other.tenantId)
			return false;
		return true;
	}
	
	

	
}

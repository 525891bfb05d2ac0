/*
 * Names the five datasource kinds; each carries a short label, and toString returns that label
 * instead of the constant name.
 */
package com.syratec.db.interfaces;

public enum DatasourceType {
	VCC_MAIN("VCC_MAIN"), VCC_CUSTOMER("VCC_CUST"), SCC_MAIN("SCC_MAIN"), SCC_CUSTOMER("SCC_CUST"), SCC_CUSTOMER_CLUSTER(
			"SCC_CUST_CLUSTER");

	private final String datasourceType;

	DatasourceType(String datasourceType) {
		this.datasourceType = datasourceType;
	}

	@Override
	public String toString() {
		return datasourceType;
	}

}

package com.syratec.db.interfaces;

public enum DatasourceType {
    VCC_MAIN,
    VCC_CUSTOMER,
    SCC_MAIN,
    SCC_CUSTOMER,
    SCC_CUSTOMER_CLUSTER
}

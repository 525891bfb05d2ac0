/*
 * Stand-in for the maker's customer vault library, which no registry serves.
 * Gives a provider that works in the database of the connections the supplier hands out.
 */
package com.syratec.crypto.customer.vault;

import java.sql.Connection;
import java.util.function.Supplier;

public final class CustomerVaultProviderFactory {

	private CustomerVaultProviderFactory() {}

	public static CustomerVaultProvider create(long tenantId, Supplier<Connection> connectionSupplier) {
		return new CustomerVaultProvider(tenantId, connectionSupplier);
	}
}

/*
 * Checks that the SccTenantInfoManager singleton returns tenant rows from the SCC main test
 * database when looked up by tenant id or by domain id, and that it maps a domain id to a tenant
 * id.
 */
package com.syratec.db.scc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.db.TestDatabases;
import com.syratec.db.model.Five9TenantInfo;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

@SpringBootTest
@DirtiesContext
class SccTenantInfoManagerTest extends TestDatabases {

	@Test
	void tenantInfoComesFromSccMain() {
		Five9TenantInfo alpha = SccTenantInfoManager.getInstance().getTenantInfo(1);
		assertEquals(1, alpha.getTenantId());
		assertEquals("alpha", alpha.getName());
		assertEquals(101, alpha.getFive9domainid());
		assertEquals(201, alpha.getFive9partitionid());
		assertEquals(301, alpha.getFive9accountid());
		assertEquals("case_id", alpha.getEmailCustomField());
		assertTrue(alpha.isEmailEnabled());
		assertFalse(alpha.isChatEnabled());
		assertTrue(alpha.isExternalRoutingEnabled());
		assertFalse(alpha.isVccDispositionOnly());
		assertTrue(alpha.isNotificationEnabled());

		// Beta differs from alpha in its chat, disposition-only and notification flags, so a
		// lookup that returned the wrong row would fail.
		Five9TenantInfo beta = SccTenantInfoManager.getInstance().getTenantInfoByDomainId(102);
		assertEquals("beta", beta.getName());
		assertTrue(beta.isChatEnabled());
		assertTrue(beta.isVccDispositionOnly());
		assertFalse(beta.isNotificationEnabled());
		// Domain 103 should map to tenant id 3, while alpha above has domain id 101.
		assertEquals(3L, SccTenantInfoManager.getInstance().getTenantIdByDomainId(103));
	}
}

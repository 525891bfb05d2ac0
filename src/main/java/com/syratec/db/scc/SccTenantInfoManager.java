/*
 * Two Guava loading caches keep tenant info by tenant id and tenant id by domain id, loading
 * misses from the Scc main database through the DB access service. Both hold up to 1000 entries
 * and drop each entry a configured number of seconds after it was written. getTenantInfoByDomainId
 * chains them, going from domain id to tenant id and then to tenant info. The single instance is
 * built on the first getInstance call, which reads the expiry from DBAppContextUtil, so that
 * configuration must be ready by then.
 */
package com.syratec.db.scc;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.model.Five9TenantInfo;
import com.syratec.db.model.Five9TenantInfoRowMapper;
import com.syratec.db.query.DBQuery;
import com.syratec.db.util.DBAppContextUtil;
import com.syratec.db.util.DBConnType;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SccTenantInfoManager {
	private static final Logger LOG = LoggerFactory.getLogger(SccTenantInfoManager.class);
	
	private static final int maxNumOfEntry = 1000;
	private final LoadingCache<Long, Five9TenantInfo> tenantInfoMap;
	private final LoadingCache<Long, Long> domainIdToTenantIdMap;

	/**
	 * Static but set in the constructor; both caches take their expiry from it, and the tenant
	 * loader logs it.
	 */
	private static long expiredSeconds;

	private SccTenantInfoManager() {
		LOG.debug("Creating SccTenantInfoManager...");
		expiredSeconds = DBAppContextUtil.getDBAccessConfig().getRefreshWithNewTenantInSecond();
		// concurrencyLevel 4 sets the internal write concurrency, and maximumSize starts evicting
		// entries as the count nears 1000.
		tenantInfoMap = CacheBuilder.newBuilder().concurrencyLevel(4).maximumSize(maxNumOfEntry)
				.expireAfterWrite(expiredSeconds, TimeUnit.SECONDS).build(new CacheLoader<Long, Five9TenantInfo>() {
					@Override
					public Five9TenantInfo load(Long key) {
						return newTenantInfo(key);
					}
				});

		domainIdToTenantIdMap = CacheBuilder.newBuilder().concurrencyLevel(4).maximumSize(maxNumOfEntry)
				.expireAfterWrite(expiredSeconds, TimeUnit.SECONDS).build(new CacheLoader<Long, Long>() {
					@Override
					public Long load(Long key) {
						return newDomainInfo(key);
					}
				});
	}

	// Lazy Initialization (If required then only)
	private static class SingletonHolder {
		public static SccTenantInfoManager INSTANCE = new SccTenantInfoManager();
	}

	public static SccTenantInfoManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public Five9TenantInfo getTenantInfo(long tenantId) {
		return getCachedEntry(tenantId);
	}

	public Five9TenantInfo getTenantInfoByDomainId(long domainId) {
		// If the domain lookup returns -1L, that value is then used as the tenant id to look up.
		return getTenantInfo(getTenantIdByDomainId(domainId));
	}

	public Long getTenantIdByDomainId(long domainId) {
		try {
			// On a miss, newDomainInfo runs inside the cache, and concurrent callers for the same
			// domain id wait for that single load.
			return domainIdToTenantIdMap.get(domainId);
		}
		catch (ExecutionException e) {
			LOG.error(String.format("Exception in retrieving domainId[%s]", domainId), e);
			return -1L;
		}
	}

	private Long newDomainInfo(long domainId) {
		return getTenantIdByDomainIdFromSccDB(domainId);
	}

	private Five9TenantInfo newTenantInfo(long tenantId) {
		return getTenantInfoFromSccDB(tenantId);
	}

	private Five9TenantInfo getTenantInfoFromSccDB(long tenantId) {
		LOG.debug("getTenantInfoFromSccDB:  tenantId[{}]  ", tenantId);

		IDBAccessService databaseSvc = DBAppContextUtil.getDBAccessService();
		Five9TenantInfo ti = null;

		// The DAO is requested for this tenant on a read connection and is closed by
		// try-with-resources whether or not the query throws.
		try (F9JdbcDao f9jdbcDao = databaseSvc.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
			ti = f9jdbcDao.queryForObject(DBQuery.QRY_TENANTS_INFO, new Object[] { tenantId },
					new Five9TenantInfoRowMapper());
			LOG.debug("Adding new tenant info to cache - expiredSecond[{}] tenantId[{}] tenantInfo: {}", expiredSeconds,
					tenantId, ti);
		}
		catch (Exception ex) {
			LOG.error("Exception in getTenantInfoFromSccDB for tenantId[{}]: {}", tenantId, ex.toString());
			// Rethrowing leaves nothing cached for the key, so the next get tries the load again.
			throw ex;
		}

		return ti;
	}

	private Long getTenantIdByDomainIdFromSccDB(long domainId) {
		LOG.debug("getTenantIdByDomainIdFromSccDB:  domainId[{}]  ", domainId);

		IDBAccessService databaseSvc = DBAppContextUtil.getDBAccessService();
		Long tenantId = null;

		// The tenant is still unknown at this point, so the DAO is requested with
		// F9JdbcDao.UNKNOWN_TENANT.
		try (F9JdbcDao f9jdbcDao = databaseSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
			tenantId = f9jdbcDao.queryForObject(DBQuery.QRY_TENANTID_BY_DOMAINID, new Object[] { domainId },
					(rs, rowNum) -> rs.getLong("id"));
			LOG.debug("Adding new domain info to cache - tenantId: {}", tenantId);
		}
		catch (Exception ex) {
			LOG.error("Exception in getTenantIdByDomainIdFromSccDB for domainId[{}]: {}", domainId, ex.toString());
			throw ex;
		}

		return tenantId;
	}

	/**
	 * Checked load failures are logged and rethrown unchecked, so callers have no checked
	 * exception to handle.
	 */
	public Five9TenantInfo getCachedEntry(Long key) {
		try {
			return tenantInfoMap.get(key);
		}
		catch (ExecutionException e) {
			LOG.error("Exception in retrieving tenant info for tenantId[{}]", key);
			throw new RuntimeException(e);
		}
	}

}

/*
 * Times database work and writes debug log lines for queries and connection acquisition, but only
 * when profiling is enabled and the elapsed time reaches a configured threshold. Callers take a
 * stamp from startTimer, do the work, then pass that stamp to one of the log methods. All methods
 * share one profiler settings object, fetched once when the class loads.
 */
package com.syratec.db.logging;

import com.syratec.db.profiling.DbProfilerInfo;
import com.syratec.db.profiling.DbProfilerSvc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DbLogUtil {
    private static final Logger LOG = LoggerFactory.getLogger(DbLogUtil.class);

    private static DbProfilerInfo dbProfilerInfo = DbProfilerSvc.getInstance().getProfilerInfo();

    /**
     * Wall-clock milliseconds, meant only to be passed back as ts to elapsedTime or a log method.
     */
    public static long startTimer() {
        return System.currentTimeMillis();
    }

    public static long elapsedTime(long ts) {
        return System.currentTimeMillis() - ts;
    }

    public static void logQryElapsedTime(String uniqueKey, Long tenantId, String query, long ts) {
        if (dbProfilerInfo.isProfileEnable()) {
            long et = DbLogUtil.elapsedTime(ts);
            // With a threshold of 100, an elapsed 99 ms returns without logging, while 100 ms is
            // logged.
            if (et < dbProfilerInfo.getPrintProfileMillis()) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            // A null tenant or query is left out of the message, so either may be null.
            if (tenantId != null) {
                sb.append("tenantId[").append(tenantId).append("] ");
            }
            if (query != null) {
                sb.append("query[").append(query).append("]");
            }
            LOG.debug("{}: {} - {} - {}: {}", DbProfilerInfo.PROFILE_DB_ET, DbLogUtil.formatTime(et), Thread.currentThread().getName(), uniqueKey, sb.toString());
        }
    }

    public static void logConnElapsedTime(String uniqueKey, long ts, int poolSize) {
        if (dbProfilerInfo.isProfileEnable()) {
            long et = DbLogUtil.elapsedTime(ts);
            if (et < dbProfilerInfo.getPrintProfileMillis()) {
                return;
            }
            LOG.debug("{}: {} - {} - {}: poolSize[{}] testWhileIdle[{}]", DbProfilerInfo.PROFILE_DB_ET, DbLogUtil.formatTime(et), Thread.currentThread().getName(), uniqueKey, poolSize, dbProfilerInfo.isTestWhileIdle());
        }
    }

    /**
     * Same check as logConnElapsedTime, without the pool details.
     */
    public static void logConnNPElapsedTime(String uniqueKey, long ts) {
        if (dbProfilerInfo.isProfileEnable()) {
            long et = DbLogUtil.elapsedTime(ts);
            if (et < dbProfilerInfo.getPrintProfileMillis()) {
                return;
            }
            LOG.debug("{}: {} - {} - {}", DbProfilerInfo.PROFILE_DB_ET, DbLogUtil.formatTime(et), Thread.currentThread().getName(), uniqueKey);
        }
    }

    private static String formatTime(long ts) {
        // Left-justifies the elapsed time to the configured width, so width 6 turns 42 into "42
        // ".
        return String.format("%-" + dbProfilerInfo.getETFormatSpaceCount() + "d", ts);
    }
}

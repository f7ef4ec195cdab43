/*
 * Entry point for the member OpenAPI operations, each of which follows the same pattern. A call
 * creates its own LogStats with a fixed prefix and records a begin marker. It then hands the
 * parameters to a fresh implementation object for that operation and returns its result unchanged.
 * A finally block records an end marker and writes the collected stats at info level. So a log
 * entry is produced whether the operation returns or throws, and exceptions still reach the
 * caller.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.service.openapi.member.MemberService;

import org.jetbrains.annotations.NotNull;

public class MemberServiceImpl implements MemberService {

    private static final Log log = LogFactory.getLog(MemberServiceImpl.class);

    /**
     * Every call builds a new instance; the class holds no state of its own beyond the static
     * logger.
     */
    public static MemberService get() {
        return new MemberServiceImpl();
    }

    @Override
    public List<Map<String, Object>> query(@NotNull Map<String, Object> params) {
        // Stats are local to this call, so concurrent requests do not mix their log entries.
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-query.");
        try {
            return MemberQueryImpl.get(stats).query(params);
        } finally {
            stats.addInfo("end-MemberService-query.");
            // Logging happens in finally, after the end marker, so failed calls are also logged
            // with both markers.
            log.info(stats.toString());
        }
    }

    @Override
    public Map<String, Object> addNew(@NotNull Map<String, Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-addNew.");
        try {
            return MemberAddNewImpl.get(stats).addNew(params);
        } finally {
            stats.addInfo("end-MemberService-addNew.");
            log.info(stats.toString());
        }
    }

    @Override
    public Map<String, Object> update(@NotNull Map<String, Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-update.");
        try {
            return MemberUpdateImpl.get(stats).update(params);
        } finally {
            stats.addInfo("end-MemberService-update.");
            log.info(stats.toString());
        }
    }

    @Override
    public Map<String, Object> delete(@NotNull Map<String, Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-delete.");
        try {
            return MemberDeleteImpl.get(stats).delete(params);
        } finally {
            stats.addInfo("end-MemberService-delete.");
            log.info(stats.toString());
        }
    }

    /**
     * Same pattern as the other operations, delegating to MemberMoveImpl, which reports per-member
     * successes and errors in the map it returns.
     */
    public Map<String, Object> move(@NotNull Map<String, Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-move.");
        try {
            return MemberMoveImpl.get(stats).move(params);
        } finally {
            stats.addInfo("end-MemberService-move.");
            log.info(stats.toString());
        }
    }

    public Map<String, Object> updateName(@NotNull Map<String, Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-updateName.");
        try {
            return MemberUpdateNameImpl.get(stats).updateName(params);
        } finally {
            stats.addInfo("end-MemberService-updateName.");
            log.info(stats.toString());
        }
    }
}

/*
 * Stand-in for the Cosmic platform (kd.bos): the code-rule service. An entity's code rule is a row of t_cr_coderule
 * (fbizobjectid = entity, fprefix, fdateformat as java.text.SimpleDateFormat or empty, fseriallength); an entity without
 * one gets the default rule, written there on first use: prefix the entity number in capitals + "-", date yyyyMMdd,
 * 6 digits. A number is prefix + date + the running serial of (rule, prefix + date) kept in t_cr_coderulemaxserial,
 * taken in a transaction of its own under a lock, so two calls never answer the same number.
 */
package kd.bos.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;

public class CodeRuleServiceImpl implements ICodeRuleService {
    private static final DBRoute ROUTE = DBRoute.of("sys");
    private static final Object LOCK = new Object();

    @Override
    public String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        if (entityNumber == null || entityNumber.trim().isEmpty()) {
            throw new KDBizException("code rule: no entity given");
        }
        synchronized (LOCK) {
            try (TXHandle tx = TX.requiresNew("CodeRuleServiceImpl.getNumber")) {
                try {
                    Object[] rule = rule(entityNumber.trim());
                    long ruleId = (Long) rule[0];
                    String dateFormat = (String) rule[2];
                    String prefix = (rule[1] == null ? "" : (String) rule[1])
                            + (dateFormat == null || dateFormat.isEmpty() ? "" : new SimpleDateFormat(dateFormat).format(new Date()));
                    int length = (Integer) rule[3];
                    long serial = 1L;
                    try (DataSet ds = DB.queryDataSet("CodeRuleServiceImpl", ROUTE,
                            "select fmaxserial from t_cr_coderulemaxserial where fruleid = ? and fkey = ?", new Object[]{ruleId, prefix})) {
                        if (ds.hasNext()) {
                            serial = ds.next().getLong("fmaxserial") + 1;
                            DB.update(ROUTE, "update t_cr_coderulemaxserial set fmaxserial = ? where fruleid = ? and fkey = ?",
                                    new Object[]{serial, ruleId, prefix});
                        } else {
                            DB.update(ROUTE, "insert into t_cr_coderulemaxserial (fruleid, fkey, fmaxserial) values (?, ?, ?)",
                                    new Object[]{ruleId, prefix, serial});
                        }
                    }
                    String digits = String.valueOf(serial);
                    return prefix + "0".repeat(Math.max(0, length - digits.length())) + digits;
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /** [id, prefix, date format, serial length] of the entity's enabled rule, the default rule written when it has none. */
    private static Object[] rule(String entityNumber) {
        try (DataSet ds = DB.queryDataSet("CodeRuleServiceImpl", ROUTE, "select fid, fprefix, fdateformat, fseriallength"
                + " from t_cr_coderule where fbizobjectid = ? and (fenable is null or fenable <> '0') order by fid", new Object[]{entityNumber})) {
            if (ds.hasNext()) {
                Row row = ds.next();
                Integer length = row.getInteger("fseriallength");
                return new Object[]{row.getLong("fid"), row.getString("fprefix"), row.getString("fdateformat"),
                        length == null || length <= 0 ? 6 : length};
            }
        }
        long id = DB.genGlobalLongId();
        String prefix = entityNumber.toUpperCase() + "-";
        DB.update(ROUTE, "insert into t_cr_coderule (fid, fbizobjectid, fprefix, fdateformat, fseriallength, fenable) values (?, ?, ?, ?, ?, '1')",
                new Object[]{id, entityNumber, prefix, "yyyyMMdd", 6});
        return new Object[]{id, prefix, "yyyyMMdd", 6};
    }
}

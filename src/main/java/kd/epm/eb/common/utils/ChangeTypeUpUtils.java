/*
 * Supports upgrading change-type members across EB models. It lists the models, looks up a model's
 * dimension and member by number, and writes member and multilingual rows in batches. Lookups
 * return values joined with "!!", and callers must build parameter arrays in the column order
 * given by getFiled and getLaFiled.
 */
package kd.epm.eb.common.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.Dimension;

/**
 * 变动类型成员升级的公共操作：EB 模型、变动类型维度与成员的查询，成员表及其多语言表的批量写入
 */
public final class ChangeTypeUpUtils {

    /**
     * One DataSet algo key shared by every query in this class.
     */
    private static final String ALGO_KEY = "ChangeTypeUpUtils";

    private ChangeTypeUpUtils() {
    }

    /**
     * 全部 EB 模型（报表类型 4）
     *
     * @return key = 模型id!!模型编码，value = 创建人id
     */
    public static Map<String, String> getAllEbModel() {
        Map<String, String> models = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(ALGO_KEY, BgBaseConstant.epm,
                "select fid, fnumber, fcreatorid from t_eb_model where freporttype = '4'", null)) {
            for (Row row : ds) {
                // Key example: id 100 and number M01 give "100!!M01", which callers split on "!!";
                // the value is the creator id as a string.
                models.put(row.getString("fid") + "!!" + row.getString("fnumber"), row.getString("fcreatorid"));
            }
        }
        return models;
    }

    /** 模型中编码为 number 的维度（id 与编码），不存在时为 null */
    public static Dimension getDimension(Long modelId, String number) {
        Dimension dimension = null;
        try (DataSet ds = DB.queryDataSet(ALGO_KEY, BgBaseConstant.epm,
                "select fid, fnumber from t_eb_dimension where fmodelid = ? and fnumber = ?", new Object[]{modelId, number})) {
            // If several rows match, the last one read wins; the name stays empty because only id
            // and number are selected.
            for (Row row : ds) {
                dimension = new Dimension(row.getLong("fid"), "", row.getString("fnumber"));
            }
        }
        return dimension;
    }

    /**
     * 模型中编码为 number 的变动类型成员
     *
     * @return 成员id!!长编码，不存在时为 null
     */
    public static String getParentMem(Long modelId, String number) {
        String idAndLongNumber = null;
        try (DataSet ds = DB.queryDataSet(ALGO_KEY, BgBaseConstant.epm,
                "select fid, flongnumber from t_eb_structofchangetype where fmodelid = ? and fnumber = ?", new Object[]{modelId, number})) {
            for (Row row : ds) {
                // Same last-row rule; the result joins id and long number with "!!".
                idAndLongNumber = row.getString("fid") + "!!" + row.getString("flongnumber");
            }
        }
        return idAndLongNumber;
    }

    /** 变动类型成员表（t_eb_structofchangetype）插入的字段 */
    public static String getFiled() {
        // Nineteen columns in fixed order; each parameter array passed to insertRows must follow
        // it position by position.
        return String.join(",", "fid", "fnumber", "flongnumber", "fmodelid", "fparentid", "fdimensionid", "fseq", "fstatus",
                "fmodifierid", "fmodifytime", "fcreatorid", "fcreatetime", "flevel", "fisleaf", "fchangeway", "fdatatype",
                "faggoprt", "fmembersource", "fenable");
    }

    /** 多语言表（t_eb_structofchangetype_l）插入的字段 */
    public static String getLaFiled() {
        // Parameter arrays hold values for fpkid, fid, flocaleid and fname in that order.
        return String.join(",", "fpkid", "fid", "flocaleid", "fname");
    }

    /** 批量插入成员行，参数按 fieldStr 的字段顺序 */
    public static void insertRows(String fieldStr, String tableName, List<Object[]> paramsList) {
        insert(fieldStr, tableName, paramsList);
    }

    /** 批量插入多语言行，参数按 fieldStr 的字段顺序 */
    public static void insertLaRows(String fieldStr, String tableName, List<Object[]> paramsList) {
        insert(fieldStr, tableName, paramsList);
    }

    private static void insert(String fieldStr, String tableName, List<Object[]> paramsList) {
        // A null or empty list returns without touching the database.
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // One placeholder per comma-separated field: "fpkid,fid,flocaleid,fname" splits into 4
        // parts and gives "?,?,?,?".
        String placeholders = String.join(",", Collections.nCopies(fieldStr.split(",").length, "?"));
        DB.executeBatch(BgBaseConstant.epm, "insert into " + tableName + "(" + fieldStr + ") values(" + placeholders + ")", paramsList);
    }

    /** 按编码和模型移动成员：参数为 [长编码, 上级id, 编码, 模型id]，层级置为 4 */
    public static void updateRows(String tableName, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Every moved row gets flevel '4'; matching on number and model leaves the same number in
        // other models untouched.
        DB.executeBatch(BgBaseConstant.epm,
                "update " + tableName + " set flongnumber = ?, fparentid = ?, flevel = '4' where fnumber = ? and fmodelid = ?", paramsList);
    }

    /** 删除旧的预置成员 ActuerChanges */
    public static void deleteRows(String tableName) {
        // There is no model filter, so every row numbered ActuerChanges in the given table is
        // deleted, across all models.
        DB.execute(BgBaseConstant.epm, "delete from " + tableName + " where fnumber = 'ActuerChanges'");
    }
}

/*
 * Keeps a fixed tree of preset clouds, applications and bills, and gives their display names.
 * presetField reads the numbers already stored and inserts only the missing ones. Each new
 * structure row gets a matching name row in the _l table. Because the preset array lists every
 * parent before its children, a newly created parent id is already in the map when its children
 * are built.
 */
package kd.epm.eb.business.billlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 业务单据结构（t_eb_structofbill）：预置的云、应用、单据及其名称
 */
public final class BillListUtil {

    private static final DBRoute EPM = DBRoute.of("epm");

    /** 预置单据结构，上级在前：编码、上级编码、类型、名称 */
    private static final String[][] PRESET_BILLS = {
            {"ESC", "", "cloud", "员工服务云"},
            {"FI", "", "cloud", "财务云"},
            {"exp", "ESC", "application", "费用管理"},
            {"tra", "ESC", "application", "差旅管理"},
            {"em", "FI", "application", "费用核算"},
            {"cal", "FI", "application", "成本核算"},
            {"er_dailyapplybill", "exp", "bill", "费用申请单"},
            {"er_dailyloanbill", "exp", "bill", "借款单"},
            {"er_dailyreimbursebill", "exp", "bill", "费用报销单"},
            {"er_tripreqbill", "tra", "bill", "出差申请单"},
            {"er_tripreimbursebill", "tra", "bill", "差旅报销单"},
            {"er_publicreimbursebill", "em", "bill", "对公报销单"},
            {"er_withholdingbill", "em", "bill", "预提单"},
            {"er_costestimatebill", "em", "bill", "费用预估单"},
            {"er_prepaybill", "em", "bill", "预付单"},
            {"er_expensesharebill", "em", "bill", "费用分摊单"},
            {"er_applyprojectbill", "em", "bill", "申请项目单"},
            {"cal_costestimatebill", "cal", "bill", "成本暂估单"}};

    private BillListUtil() {
    }

    /** 预置单据（云、应用）的名称，非预置的为编码本身 */
    public static String getResName(String number) {
        // Linear search over the preset rows. A number that is not preset, including null, comes
        // back unchanged.
        for (String[] bill : PRESET_BILLS) {
            if (bill[0].equals(number)) {
                return bill[3];
            }
        }
        return number;
    }

    /** 预置单据结构：按层级补齐库中还没有的云、应用和单据 */
    public static void presetField() {
        // Maps every stored number to its fid. Later this map resolves parent numbers both to
        // existing rows and to rows created earlier in this loop.
        Map<String, Long> ids = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("BillListUtil.presetField", EPM, "select fid,fnumber from t_eb_structofbill")) {
            for (Row row : ds) {
                ids.put(row.getString("fnumber"), row.getLong("fid"));
            }
        }
        List<Object[]> bills = new ArrayList<>(16);
        List<Object[]> names = new ArrayList<>(16);
        for (String[] bill : PRESET_BILLS) {
            // Skips only numbers that already exist. Running again after a full preset inserts
            // nothing.
            if (ids.containsKey(bill[0])) {
                continue;
            }
            long id = DBServiceHelper.genGlobalLongId();
            // Putting the new id into the map before later rows are handled lets a child created
            // in this same run find it. For example, "ESC" gets its id first, and then "exp" looks
            // up "ESC".
            ids.put(bill[0], id);
            boolean isBill = "bill".equals(bill[2]);
            // Bills are level 3, applications level 2, and any other type level 1.
            int level = isBill ? 3 : "application".equals(bill[2]) ? 2 : 1;
            // Clouds have an empty parent number, so getOrDefault gives them parent 0. Only bills
            // are marked as leaves and get their own number as the field table.
            bills.add(new Object[]{id, ids.getOrDefault(bill[1], 0L), isBill ? "1" : "0", level, bill[0], "C",
                    TimeServiceHelper.now(), isBill ? bill[0] : "", bill[2]});
            // The name row's key is the first 20 characters of a random UUID. Its fid links it to
            // the structure row.
            names.add(new Object[]{UUID.randomUUID().toString().substring(0, 20), id, "zh_CN", bill[3]});
        }
        DB.executeBatch(EPM, "insert into t_eb_structofbill (fid,fparentid,fisleaf,flevel,fnumber,fstatus,fcreatetime,ffieldtable,fbilltype) values (?,?,?,?,?,?,?,?,?)", bills);
        DB.executeBatch(EPM, "insert into t_eb_structofbill_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)", names);
    }
}

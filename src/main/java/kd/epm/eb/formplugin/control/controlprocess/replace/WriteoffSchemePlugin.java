/*
 * Registers the write-off fields that the preset reimbursement write-off schemes need, then saves
 * those schemes, all by batch inserts on the epm route. BILLUPDAGRADESCHEME maps each
 * reimbursement bill number to its schemes, each built by scheme() against the daily loan bill.
 * saveWriteOffCol writes field rows to t_eb_bgcontrolbizreg and its _l table. savePresetScheme
 * reads those field ids back through queryWriteOffCols, keyed bill number##field path, to fill
 * t_eb_writeoffinfoselect. Both look bill ids up in t_eb_structofbill, so saveWriteOffCol has to
 * run first or the field columns of a scheme come out null.
 */
package kd.epm.eb.formplugin.control.controlprocess.replace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;

/**
 * 冲销方案：预置冲销方案所用的冲销字段注册（t_eb_bgcontrolbizreg）与方案保存（t_eb_writeoffscheme / t_eb_writeoffinfoselect）
 */
public final class WriteoffSchemePlugin {

    private static final DBRoute EPM = DBRoute.of("epm");

    /**
     * Type code written to ftype of each registered field and used as the filter in
     * queryWriteOffCols, so only fields of this type count as registered.
     */
    private static final String WRITEOFFFIELD = "WRITEOFFFIELD";

    /** 报销单据升级预置的冲销方案：单据编码 -> 方案列表 */
    public static final Map<String, List<Map<String, String>>> BILLUPDAGRADESCHEME = new LinkedHashMap<>(4);

    static {
        // The LinkedHashMap keeps this order (daily, public, then travel reimbursement) for every
        // insert; the three field arguments are source bill id, source entry id and the amount
        // used as write-off value on that bill.
        BILLUPDAGRADESCHEME.put("er_dailyreimbursebill", Collections.singletonList(scheme("BXUP",
                ResManager.loadKDString("费用报销单冲销方案（升级）", "WriteoffSchemePlugin_19", "epm-eb-formplugin"),
                "writeoffmoney.sourcebillid", "writeoffmoney.sourceentryid", "writeoffmoney.accloanamount")));
        BILLUPDAGRADESCHEME.put("er_publicreimbursebill", Collections.singletonList(scheme("DGBXUP",
                ResManager.loadKDString("对公报销单冲销方案（升级）", "WriteoffSchemePlugin_20", "epm-eb-formplugin"),
                "writeoffmoney.sourcebillid", "writeoffmoney.sourceentryid", "writeoffmoney.accloanamount")));
        BILLUPDAGRADESCHEME.put("er_tripreimbursebill", Collections.singletonList(scheme("CLBXUP",
                ResManager.loadKDString("差旅报销单冲销方案（升级）", "WriteoffSchemePlugin_21", "epm-eb-formplugin"),
                "clearloanentry.loanbillid", "clearloanentry.reqaccountentryid", "clearloanentry.loanclearoriamount")));
    }

    private WriteoffSchemePlugin() {
    }

    /** 借款单的占用冲销方案 */
    private static Map<String, String> scheme(String number, String name, String sourceBill, String entry, String value) {
        // Every scheme shares the loan bill with its expenseentryentity field and the
        // occupationwriteoff type; only number, name and the three reimbursement-bill fields vary.
        Map<String, String> scheme = new HashMap<>(8);
        scheme.put("number", number);
        scheme.put("name", name);
        scheme.put("writeoffbill", "er_dailyloanbill");
        scheme.put("writeoffsourcebillentry", "expenseentryentity");
        scheme.put("writeoffsourcebill", sourceBill);
        scheme.put("writeoffentry", entry);
        scheme.put("writeofftype", "occupationwriteoff");
        scheme.put("writeoffvalue", value);
        return scheme;
    }

    /** 注册方案用到而尚未注册的冲销字段；所在单据未预置的不注册 */
    public static void saveWriteOffCol(Map<String, List<Map<String, String>>> schemes) {
        Map<String, Long> bills = queryBills();
        // Seeded with the existing bill##field keys so a rerun inserts nothing twice; the same set
        // also skips a pair repeated within this run.
        Set<String> registered = new HashSet<>(queryWriteOffCols().keySet());
        List<Object[]> cols = new ArrayList<>(16);
        List<Object[]> names = new ArrayList<>(16);
        String typeName = BillFieldTypeEmum.getNameByNumber(WRITEOFFFIELD);
        for (Map.Entry<String, List<Map<String, String>>> entry : schemes.entrySet()) {
            for (Map<String, String> scheme : entry.getValue()) {
                // The first three fields belong to the reimbursement bill (the map key); the
                // fourth belongs to the loan bill and is the same for every preset scheme, so with
                // all four bills present the three schemes give ten field rows, not twelve.
                String[][] fields = {{entry.getKey(), scheme.get("writeoffsourcebill")}, {entry.getKey(), scheme.get("writeoffentry")},
                        {entry.getKey(), scheme.get("writeoffvalue")}, {scheme.get("writeoffbill"), scheme.get("writeoffsourcebillentry")}};
                for (String[] field : fields) {
                    Long billId = bills.get(field[0]);
                    if (billId == null || !registered.add(field[0] + "##" + field[1])) {
                        continue;
                    }
                    long id = DBServiceHelper.genGlobalLongId();
                    // ffieldtable takes the bill number and fnumber the field path, which is the
                    // pair queryWriteOffCols joins with ## when reading keys back.
                    cols.add(new Object[]{id, field[1], field[1], billId, field[0], field[0], WRITEOFFFIELD, typeName, "1", TimeServiceHelper.now()});
                    // The name row shares fid with the field row, gets a 20-character random
                    // fpkid, and uses the field path as its zh_CN name.
                    names.add(new Object[]{id, UUID.randomUUID().toString().substring(0, 20), "zh_CN", field[1]});
                }
            }
        }
        DB.executeBatch(EPM, "insert into t_eb_bgcontrolbizreg (fid,fnumber,ffieldalias,fbizunitid,fbizunitalias,ffieldtable,ftype,ftypename,fisprefab,fcreatetime) values (?,?,?,?,?,?,?,?,?,?)", cols);
        DB.executeBatch(EPM, "insert into t_eb_bgcontrolbizreg_l (fid,fpkid,flocaleid,fname) values (?,?,?,?)", names);
    }

    /** 保存预置的冲销方案：编码已存在或单据未预置的跳过 */
    public static void savePresetScheme() {
        Map<String, Long> bills = queryBills();
        Map<String, Long> cols = queryWriteOffCols();
        Set<String> existing = new HashSet<>(16);
        // Numbers of all saved schemes; a preset scheme whose number is here is not saved again.
        try (DataSet ds = DB.queryDataSet("WriteoffSchemePlugin.scheme", EPM, "select fnumber from t_eb_writeoffscheme")) {
            for (Row row : ds) {
                existing.add(row.getString("fnumber"));
            }
        }
        List<Object[]> schemes = new ArrayList<>(16);
        List<Object[]> selects = new ArrayList<>(16);
        for (Map.Entry<String, List<Map<String, String>>> entry : BILLUPDAGRADESCHEME.entrySet()) {
            String bill = entry.getKey();
            for (Map<String, String> scheme : entry.getValue()) {
                // Skipped when the reimbursement bill has no structure row or the number is taken;
                // adding to existing also stops a number repeated in the map from being saved
                // twice.
                if (!bills.containsKey(bill) || !existing.add(scheme.get("number"))) {
                    continue;
                }
                long id = DBServiceHelper.genGlobalLongId();
                String writeoffBill = scheme.get("writeoffbill");
                schemes.add(new Object[]{id, scheme.get("number"), scheme.get("name"), bills.get(bill)});
                // One selection row per scheme, tied by the scheme id: loan bill id, the loan
                // bill's entry field id, then the reimbursement bill's source bill, entry and
                // value field ids, each found by its bill##field key.
                selects.add(new Object[]{id, DBServiceHelper.genGlobalLongId(), bills.get(writeoffBill),
                        cols.get(writeoffBill + "##" + scheme.get("writeoffsourcebillentry")), cols.get(bill + "##" + scheme.get("writeoffsourcebill")),
                        cols.get(bill + "##" + scheme.get("writeoffentry")), scheme.get("writeofftype"), cols.get(bill + "##" + scheme.get("writeoffvalue"))});
            }
        }
        DB.executeBatch(EPM, "insert into t_eb_writeoffscheme (fid,fnumber,fname,fbill) values (?,?,?,?)", schemes);
        DB.executeBatch(EPM, "insert into t_eb_writeoffinfoselect (fid,fentryid,fwriteoffbill,fwriteoffsourcebillentry,fwriteoffsourcebill,fwriteoffentry,fwriteofftype,fwriteoffvalue) values (?,?,?,?,?,?,?,?)", selects);
    }

    /** 单据编码 -> 单据结构 id */
    private static Map<String, Long> queryBills() {
        Map<String, Long> bills = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("WriteoffSchemePlugin.bill", EPM, "select fid,fnumber from t_eb_structofbill where fbilltype = 'bill'")) {
            for (Row row : ds) {
                bills.put(row.getString("fnumber"), row.getLong("fid"));
            }
        }
        return bills;
    }

    /** 单据编码##字段编码 -> 冲销字段注册 id */
    private static Map<String, Long> queryWriteOffCols() {
        Map<String, Long> cols = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("WriteoffSchemePlugin.col", EPM, "select fid,fnumber,ffieldtable from t_eb_bgcontrolbizreg where ftype = ?", new Object[]{WRITEOFFFIELD})) {
            for (Row row : ds) {
                // Example key: er_tripreimbursebill##clearloanentry.loanbillid; if two rows share
                // a key, the later row read wins.
                cols.put(row.getString("ffieldtable") + "##" + row.getString("fnumber"), row.getLong("fid"));
            }
        }
        return cols;
    }
}

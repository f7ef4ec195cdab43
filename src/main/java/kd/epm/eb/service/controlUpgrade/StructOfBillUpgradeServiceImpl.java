/*
 * Removes bill-structure records during an upgrade when their number is also held by another
 * record. A fixed tree of preset numbers is built: root INSIDE_NODE, groups ESC and FI, subgroups,
 * then six bills. A map pairs each of those numbers, plus OUTER_NODE, with its preset fid. update
 * walks the tree depth-first and asks checkBillDouble whether T_EB_STRUCTOFBILL has another row
 * with the same number but a different fid; if so, it collects the preset fid. deleteBillByFid
 * then deletes the registration data and the structure rows stored under each collected fid.
 */
package kd.epm.eb.service.controlUpgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class StructOfBillUpgradeServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // 获取预设单据分类
        Map<String, Long> presetBill = getPresetBill();
        // 获取预置单据树
        StructTree root = getInsideNodeTree();

        update(root, presetBill, result);
        return result;
    }

    /**
     * 预设单据树获取
     * @return 内置单据节点
     */
    private StructTree getInsideNodeTree() {
        // 内置单据树根节点
        StructTree root = new StructTree("INSIDE_NODE");
        // ESC holds exp (the three daily bills) and tra (the two trip bills), and FI holds em
        // (public reimbursement). Every number in this tree has an entry in getPresetBill.
        StructTree esc = new StructTree("ESC");
        root.addChild(esc);
        StructTree fi = new StructTree("FI");
        root.addChild(fi);

        StructTree exp = new StructTree("exp");
        esc.addChild(exp);
        StructTree tra = new StructTree("tra");
        esc.addChild(tra);

        exp.addChild(new StructTree("er_dailyapplybill"));
        exp.addChild(new StructTree("er_dailyloanbill"));
        exp.addChild(new StructTree("er_dailyreimbursebill"));
        tra.addChild(new StructTree("er_tripreqbill"));
        tra.addChild(new StructTree("er_tripreimbursebill"));

        StructTree em = new StructTree("em");
        fi.addChild(em);
        em.addChild(new StructTree("er_publicreimbursebill"));
        return root;
    }

    /**
     * 预设单据分类获取
     * @return 预设单据分类，单据编码->单据fid
     */
    private Map<String, Long> getPresetBill() {
        // Keys are the tree's node numbers plus OUTER_NODE; a number missing here would give a
        // null fid, which checkBillDouble treats as nothing to delete.
        Map<String, Long> map = new HashMap<>(16);
        map.put("INSIDE_NODE", 1019491572468680704L);
        map.put("ESC", 1019491572477068288L);
        map.put("er_dailyapplybill", 1019491572477068289L);
        map.put("exp", 1019491572477069312L);
        map.put("er_dailyloanbill", 1019491574783936525L);
        map.put("er_dailyreimbursebill", 1019491575438246923L);
        map.put("tra", 1019491576151278606L);
        map.put("er_tripreqbill", 1019491576151279630L);
        map.put("er_tripreimbursebill", 1019491576654596096L);
        map.put("FI", 1019491577250186249L);
        map.put("em", 1019491577250187273L);
        map.put("er_publicreimbursebill", 1019491577258574848L);

        map.put("OUTER_NODE", 1019491577896109066L);

        return map;
    }

    /**
     * 额外单据清除
     * @param insideNode 内置单据树节点
     * @param presetBill 功能上预置单据分类
     */
    private void update(StructTree insideNode, Map<String, Long> presetBill, UpgradeResult result) {
        // A set, so a fid collected more than once is still deleted only once.
        Set<Long> needDelete = new HashSet<>();
        // 收集
        putNeedDelete(insideNode, presetBill, needDelete);
        // OUTER_NODE is not part of the tree walk, so its check is made here on its own.
        if (checkBillDouble("OUTER_NODE", presetBill.get("OUTER_NODE"))) {
            needDelete.add(presetBill.get("OUTER_NODE"));
        }
        // 删除
        for (Long billId: needDelete) {
            deleteBillByFid(billId);
        }
    }

    /**
     * 内置单据树递归调用，统计要删除的单据节点fid
     * @param insideNode 内置单据节点
     * @param presetBill 预设单据分类
     * @param needDelete 需要删除的节点
     */
    private void putNeedDelete(StructTree insideNode, Map<String, Long> presetBill, Set<Long> needDelete) {

        if (insideNode == null) {
            return;
        }
        String number = insideNode.getNumber();
        // Example: if er_tripreqbill exists both under its preset fid and under some other fid,
        // the query finds the other row and returns true, so the preset fid 1019491576151279630 is
        // collected for deletion.
        if (checkBillDouble(number, presetBill.get(number))) {
            needDelete.add(presetBill.get(number));
        }
        // The walk visits every node, so group numbers such as ESC and exp are checked just like
        // the bill leaves.
        for (StructTree structTree: insideNode.getChild()) {
            putNeedDelete(structTree, presetBill, needDelete);
        }
    }

    /**
     * 检查是否有与当前编码相同的其他单据
     * @param bill 单据编码
     * @return true 有其他相同编码的单据，升级时需要删除；false 不需要删除
     */
    private boolean checkBillDouble(String bill, Long fid) {
        // A null or empty number, or a null or zero fid, returns false without querying.
        if (bill == null || bill.length() == 0 || fid == null || fid == 0) {
            return false;
        }
        // A match needs the same FNUMBER and a different fid; a single such row is enough to
        // return true.
        String billSql = "SELECT fid FROM T_EB_STRUCTOFBILL WHERE FNUMBER='" + bill + "' and fid !=" + fid;
        List<Long> existsIds = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("StructOfBillUpgradeServiceImpl", DBRoute.of("epm"), billSql, null);) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                existsIds.add(row.getLong("fid"));
            }
        }
        if (existsIds.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 按fid删除单据结构及其关联的注册数据
     * @param fid 单据id
     */
    private void deleteBillByFid(Long fid) {
        // 关联注册数据
        String sql1 = String.format("DELETE FROM T_EB_CONBIZREGENTITY WHERE FID IN (SELECT FID FROM T_EB_CONBIZREGDATA WHERE FBILL = %s)", fid);
        // Child rows go first because this subquery finds them through T_EB_CONBIZREGDATA.FBILL,
        // and the next statement deletes those rows.
        DB.execute(DBRoute.of("epm"), sql1);
        String sql2 = String.format("DELETE FROM T_EB_CONBIZREGDATA WHERE FBILL = %s", fid);
        DB.execute(DBRoute.of("epm"), sql2);
        // Same order as above: the _L rows are located through T_EB_BGCONTROLBIZREG by FBIZUNITID,
        // so they are deleted before that table's rows.
        String sql3 = String.format("DELETE FROM T_EB_BGCONTROLBIZREG_L WHERE FID IN (SELECT FID FROM T_EB_BGCONTROLBIZREG WHERE FBIZUNITID = %s)", fid);
        DB.execute(DBRoute.of("epm"), sql3);
        String sql4 = String.format("DELETE FROM T_EB_BGCONTROLBIZREG WHERE FBIZUNITID = %s", fid);
        DB.execute(DBRoute.of("epm"), sql4);
        // 单据结构
        String sql5 = String.format("DELETE FROM T_EB_STRUCTOFBILL_L WHERE FID = %s", fid);
        // The localized _L row is removed before the main T_EB_STRUCTOFBILL row with the same FID.
        DB.execute(DBRoute.of("epm"), sql5);
        String sql6 = String.format("DELETE FROM T_EB_STRUCTOFBILL WHERE FID = %s", fid);
        DB.execute(DBRoute.of("epm"), sql6);
    }

    /**
     * 内置单据中树结构
     */
    private static class StructTree {

        // 结构编码
        private String number;
        // 下级结构
        private List<StructTree> child;

        public StructTree(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }

        public void addChild(StructTree child) {
            getChild().add(child);
        }

        /**
         * The list is created on first access, so a leaf returns an empty list and putNeedDelete
         * can loop over it without a null check.
         */
        public List<StructTree> getChild() {
            if (child == null) {
                child = new ArrayList<>(16);
            }
            return child;
        }
    }
}

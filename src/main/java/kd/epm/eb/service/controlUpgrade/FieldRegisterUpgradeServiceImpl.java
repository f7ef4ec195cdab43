/*
 * Migrates preset bill-field rows from t_eb_presetbillField into the control registration tables,
 * then seeds write-off schemes, all inside one new transaction opened by
 * afterExecuteSqlWithResult. It first groups the preset rows by bill number. It then finds or
 * creates each bill's node in the t_eb_structofbill tree through getregistBillId,
 * getApplicationByBillNumber and saveStructOfBill, and buffers insert parameters that saveField
 * writes in batch. Next it reads bill ids and WRITEOFFFIELD registrations back into two lookup
 * maps, inserts four fixed write-off schemes with their detail rows, and builds one more scheme
 * for each write-off-enabled control process entry on the three bills in PRESETBILLSETS. A failure
 * inside the main body marks the transaction for rollback and is reported through the
 * UpgradeResult rather than thrown.
 */
package kd.epm.eb.service.controlUpgrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.billlist.BillListUtil;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Implements the platform upgrade hook and holds no instance state, so every value it needs comes
 * from the database or the static PRESETBILLSETS table.
 */
public class FieldRegisterUpgradeServiceImpl implements IUpgradeService {

    /**
     * Write-off scheme templates keyed by reimbursement bill number, each list holding one map
     * whose values are plain values (scheme number, name, write-off type) or bill numbers and
     * field paths looked up in the bill and 'bill##path' registration maps. A LinkedHashMap keeps
     * the three bills in insertion order, which fixes the order in which existing control
     * processes are upgraded; only the first map of each list is read.
     */
    private final static Map<String, List<Map<String,String>>> PRESETBILLSETS = new LinkedHashMap<String, List<Map<String,String>>>(){
        {
            // Daily reimbursement template: its number BXUP and loaded name start each generated
            // scheme number and name, e.g. BXUP-1A2B3C, and writeoffmoney.accloanamount is the
            // fallback amount field when a process names no registered field.
            put("er_dailyreimbursebill",Lists.newArrayList(
                    new HashMap<String, String>(){
                        {
                            put("number","BXUP");
                            put("name",ResManager.loadKDString("费用报销单冲销方案（升级）","WriteoffSchemePlugin_19","epm-eb-formplugin",new Object[0]));
                            put("writeoffbill","er_dailyloanbill");
                            put("writeoffsourcebillentry","expenseentryentity");
                            put("writeoffsourcebill","writeoffmoney.sourcebillid");
                            put("writeoffentry","writeoffmoney.sourceentryid");
                            put("writeofftype","occupationwriteoff"); // 占用冲销
                            put("writeoffvalue","writeoffmoney.accloanamount");
                        }
                    }
                    )
            );
            put("er_publicreimbursebill",Lists.newArrayList(
                    new HashMap<String, String>(){
                        {
                            put("number","DGBXUP");
                            put("name",ResManager.loadKDString("对公报销单冲销方案（升级）","WriteoffSchemePlugin_20","epm-eb-formplugin",new Object[0]));
                            put("writeoffbill","er_dailyloanbill");
                            put("writeoffsourcebillentry","expenseentryentity");
                            put("writeoffsourcebill","writeoffmoney.sourcebillid");
                            put("writeoffentry","writeoffmoney.sourceentryid");
                            put("writeofftype","occupationwriteoff");
                            put("writeoffvalue","writeoffmoney.accloanamount");
                        }
                    }
            ));
            // The travel template differs from the other two only in taking source bill, entry row
            // and amount from clearloanentry instead of writeoffmoney.
            put("er_tripreimbursebill",Lists.newArrayList(
                    new HashMap<String, String>(){
                        {
                            put("number","CLBXUP");
                            put("name",ResManager.loadKDString("差旅报销单冲销方案（升级）","WriteoffSchemePlugin_21","epm-eb-formplugin",new Object[0]));
                            put("writeoffbill","er_dailyloanbill");
                            put("writeoffsourcebillentry","expenseentryentity");
                            put("writeoffsourcebill","clearloanentry.loanbillid");
                            put("writeoffentry","clearloanentry.reqaccountentryid");
                            put("writeofftype","occupationwriteoff");
                            put("writeoffvalue","clearloanentry.loanclearoriamount");
                        }
                    }
            ));
        }
    };
    /**
     * Ignores all four parameters and reports success only when the registration migration, every
     * scheme insert and every process update finished without throwing. Registration rows are
     * written through saveField before any scheme is built, which lets the WRITEOFFFIELD query
     * below include rows just added whose preset controldim was WRITEOFFFIELD.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Starts with no success flag set; one of the two paths below sets it before the return.
        UpgradeResult result = new UpgradeResult();
        // requiresNew gives this upgrade its own transaction; every query and insert below,
        // including those in the helper methods, runs before the handle closes, so a rollback mark
        // discards them together.
        try(TXHandle tx = TX.requiresNew("fieldregisterupgrade");){
            try{
                // 动态注册表中数据
                DataSet allpresetdatas = DB.queryDataSet("presetdatas", DBRoute.of("epm"), "select distinct billnumber,controldim,columnnum,columnname,isprefab from t_eb_presetbillField", new Object[0]);
                // Each preset row becomes a string map with renamed keys (controlDim, column,
                // columnName) that the grouping and parameter building below read; distinct in the
                // query drops only exact duplicate rows.
                List<Map<String,String>> al = new LinkedList<>();
                while(allpresetdatas.hasNext()){
                    Row next = allpresetdatas.next();
                    al.add(new HashMap<String,String>(){
                        {
                            put("billnumber",next.getString("billnumber"));
                            put("controlDim",next.getString("controldim"));
                            put("column",next.getString("columnnum"));
                            put("columnName",next.getString("columnname"));
                            put("isprefab",next.getString("isprefab"));
                        }
                    });
                }
                // Closed right after reading, since the rows now live in the list.
                allpresetdatas.close();
                // 根据billNumber转分组
                Map<String, List<Map<String, String>>> billnumber = al.stream().collect(Collectors.groupingBy(k -> k.get("billnumber")));
                // One pass per bill number; the four lists collect rows for the four insert
                // statements in saveField, each array in that statement's column order.
                Iterator<Map.Entry<String, List<Map<String, String>>>> iterator = billnumber.entrySet().iterator();
                //insert into t_eb_conbizregdata (fid,ffielddimension,fbill,ffieldtable) values (?,?,?,?);
                List<Object[]> conbizRegDataParam = new LinkedList<>();
                // insert into t_eb_conbizregentity (fid,fentryid,fnumber,fname,fisprefab ) values (?,?,?,?,?);
                List<Object[]> conbizRegEntityParam = new LinkedList<>();
                // insert into t_eb_bgcontrolbizreg (fid,fnumber,ffieldalias,fbizsystemid,fbizsystemalias,fbizunitid,fbizunitalias,ffieldtable,ftype ,ftypename,fisprefab,fcreatetime) values (?,?,?,?,?,?,?,?,?,?,?,?)
                List<Object[]> controlBizRegParam = new LinkedList<>();
                // insert into t_eb_bgcontrolbizreg_l (fid,fpkid,flocaleid,fname) values (?,?,?,?)
                List<Object[]> controlBizRegLanguageParam = new LinkedList<>();
                while (iterator.hasNext()) {
                    Map.Entry<String, List<Map<String, String>>> next = iterator.next();
                    String billNumber = next.getKey();
                    List<Map<String, String>> cols = next.getValue();
                    // getregistBillId fills this with the bill's parent id under the key 'bill'; a
                    // fresh map per bill keeps one bill's parent from carrying over to the next.
                    Map<String,Long> parentBill = new HashMap<>(16);
                    // 根据报销单据编号查询树形结构单据id
                    Long billId = getregistBillId(billNumber,parentBill);
                    // The parent node id, such as the exp or tra application node, stored as
                    // fbizsystemid of each registration row.
                    Long applicationId = parentBill.get("bill");
                    // Used only to resolve the display name stored as fbizsystemalias; an unknown
                    // bill number gives an empty string here.
                    String applicationNumber = getApplicationByBillNumber(billNumber);
                    // Bills whose id IDUtils.isEmptyLong rejects get no registration rows.
                    if(IDUtils.isEmptyLong(billId)){continue;}
                    // conbizregdata 校验
                    String controlbizregSql = "select t1.fid,t1.ffielddimension ,t1.fbill ,t1.ffieldtable,t2.fnumber from t_eb_conbizregdata t1 left join t_eb_conbizregentity t2 on t1.fid = t2.fid where t1.fbill = ? and t1.ffielddimension = ?";
                    // Each preset column is checked against what is already registered for this
                    // bill and control dimension, so rerunning the upgrade adds only columns not
                    // yet present.
                    cols.forEach(map->{
                        // The preset controldim is converted to the name stored in ffielddimension
                        // and compared by the buffered-row check below.
                        String typeName = BillFieldTypeEmum.getNameByNumber(map.get("controlDim"));
                        // The left join yields one row per existing entity, or one row with a null
                        // number when a data row has no entities yet.
                        DataSet dataSet = DB.queryDataSet("controlbizreg", DBRoute.of("epm"), controlbizregSql, new Object[]{billId, typeName});
                        List<Map<String,String>> bizreg = new ArrayList<>(16);
                        Iterator<Row> rows = dataSet.iterator();
                        while(rows.hasNext()){
                            Row row = rows.next();
                            bizreg.add(new HashMap<String,String>(){
                                {
                                    put("id",row.getString("fid"));
                                    put("billId",row.getString("fbill"));
                                    put("number",row.getString("fnumber"));
                                }
                            });
                        }
                        dataSet.close();
                        // 没有进行预置操作的
                        if(CollectionUtils.isEmpty(bizreg)){
                            // 同一单据同一维度只生成一条conbizregdata
                            Long bizregDataId = 0l;
                            // Rows buffered earlier in this run are not in the database yet, so a
                            // second column of the same bill and dimension also lands in this
                            // branch; searching the buffered data rows by dimension (index 1) and
                            // bill id (index 2) makes both columns share one data row. Example:
                            // columns A and B for the same bill and dimension give one data row
                            // and two entity rows pointing at it.
                            List<Object[]> objects = conbizRegDataParam.stream().filter(o->billId.equals(o[2])&& typeName.equals(o[1])).collect(Collectors.toList());
                            if(CollectionUtils.isEmpty(objects)){
                                // No buffered row yet: a new global id starts a data row whose
                                // ffieldtable is the bill number.
                                bizregDataId = DBServiceHelper.genGlobalLongId();
                                conbizRegDataParam.add( new Object[]{ bizregDataId, typeName, billId, billNumber });
                            }else{
                                // Reuses the id of the first matching buffered data row.
                                bizregDataId = IDUtils.toLong( objects.get(0)[0] );
                            }
                            // bizreg
                            Long bizregEntityId = DBServiceHelper.genGlobalLongId();
                            // Entity row: data id as fid, a new entry id, then column number,
                            // column name and prefab flag.
                            conbizRegEntityParam.add( new Object[]{ bizregDataId, bizregEntityId, map.get("column"), map.get("columnName"), map.get("isprefab") } );
                            Long bizregId = DBServiceHelper.genGlobalLongId();
                            // The registration row uses the column number as both fnumber and
                            // ffieldalias, the parent node as business system and the bill as
                            // business unit, with ftype set to the raw controldim and ftypename to
                            // the converted name; that ftype is what the WRITEOFFFIELD query later
                            // filters on.
                            controlBizRegParam.add( new Object[]{ bizregId ,map.get("column"), map.get("column"),applicationId,BillListUtil.getResName(applicationNumber),
                                    billId,BillListUtil.getResName(billNumber),billNumber,map.get("controlDim") ,typeName , map.get("isprefab"),TimeServiceHelper.now() } );
                            // The language row key is the first 20 characters of a random UUID,
                            // e.g. 123e4567-e89b-12d3-a, and only a zh_CN name is written.
                            String uid = UUID.randomUUID().toString().substring(0, 20);
                            controlBizRegLanguageParam.add( new Object[]{ bizregId ,uid, "zh_CN", map.get("columnName") } );
                        }
                        // 已经预置过的
                        else{
                            // 判断预置的字段编号范围, 如果不在此范围,进行保存。如果存在,不处理
                            boolean match = bizreg.stream().anyMatch(item -> map.get("column").equalsIgnoreCase(item.get("number")));
                            if(!match){
                                // The new entity is attached to the data row of the first joined
                                // row; when one data row exists, all joined rows carry that same
                                // id.
                                Long bizregDataId = IDUtils.toLong( bizreg.get(0).get("id") );
                                // bizreg
                                Long bizregEntityId = DBServiceHelper.genGlobalLongId();
                                conbizRegEntityParam.add( new Object[]{ bizregDataId, bizregEntityId, map.get("column"), map.get("columnName"), map.get("isprefab") } );
                                Long bizregId = DBServiceHelper.genGlobalLongId();
                                controlBizRegParam.add( new Object[]{ bizregId ,map.get("column"), map.get("column"),applicationId,BillListUtil.getResName(applicationNumber),
                                        billId,BillListUtil.getResName(billNumber),billNumber,map.get("controlDim") ,typeName , map.get("isprefab"),TimeServiceHelper.now() } );
                                String uid = UUID.randomUUID().toString().substring(0, 20);
                                controlBizRegLanguageParam.add( new Object[]{ bizregId ,uid, "zh_CN", map.get("columnName") } );
                            }
                        }
                    });
                }
                // 保存
                saveField(conbizRegDataParam,conbizRegEntityParam,controlBizRegParam,controlBizRegLanguageParam);
                // 初始化方案数据
                DataSet dataSet = DB.queryDataSet("queryAllBillId", DBRoute.of("epm"), "select fid,fnumber from t_eb_structofbill where fbilltype = 'bill'");
                // Every leaf bill node, including any just inserted by getregistBillId, read so
                // that scheme rows can refer to bills by number.
                List<Map<String,String>> allBill = new LinkedList<>();
                while(dataSet.hasNext()){
                    Row next = dataSet.next();
                    allBill.add(new HashMap<String,String>(){
                        {
                            put("fid",next.getString("fid"));;
                            put("fnumber",next.getString("fnumber"));;
                        }
                    });
                }
                Map<String,Long> billNummapping = new HashMap<>(allBill.size());
                // Maps bill number to node id; if two nodes share a number, the later row read
                // overwrites the earlier id.
                allBill.forEach(bill->{ Long l = billNummapping.put(bill.get("fnumber"), IDUtils.toLong(bill.get("fid"))); });
                // 查询冲销字段注册信息
                DataSet bizreg = DB.queryDataSet("querywriteoffbizreg", DBRoute.of("epm"), "select fid,fnumber,ffieldtable from t_eb_bgcontrolbizreg where ftype = 'WRITEOFFFIELD'");
                // The mapping below keys these registrations as ffieldtable##fnumber, e.g.
                // er_dailyreimbursebill##writeoffmoney.sourcebillid, and keeps the larger id when
                // a key repeats. A key with no registration returns null from get, so the related
                // scheme column is inserted as null.
                List<Map<String,String>> bizregmap = new LinkedList<>();
                while(bizreg.hasNext()){
                    Row next = bizreg.next();
                    bizregmap.add(new HashMap<String, String>(){
                        {
                            put("fid",next.getString("fid"));
                            put("fnumber",next.getString("fnumber"));
                            put("ffieldtable",next.getString("ffieldtable"));
                        }
                    });
                }
                // 按 ffieldtable##fnumber 建映射, 重复键取较大的id
                Map<String, Long> bizregmapping = bizregmap.stream().collect(Collectors.toMap(k -> k.get("ffieldtable") + "##" + k.get("fnumber"), v -> IDUtils.toLong(v.get("fid")), BinaryOperator.maxBy(Comparator.comparingLong(v->v)) ));
                // 费用报销单冲销方案,保存思路-->
                // 单据编号: er_dailyreimbursebill   名称: 费用单据预置冲销方案  冲销单据: er_dailyloanbill.
                // || 源单据字段设置  源单据-单据分录: expenseentryentity.  源单据-单据: writeoffmoney.sourcebillid.  源单据-单据分录行ID：writeoffmoney.sourceentryid
                // || 冲销明细字段设置 冲销类型: occupationwriteoff(占用冲销).  冲销金额: writeoffmoney.accloanamount.
                Long w1 = DBServiceHelper.genGlobalLongId();
                // Scheme numbers end in the last six UUID characters upper-cased, e.g. a UUID
                // ending in 9e1b3d gives BXCX-9E1B3D, so each run produces a new number rather
                // than a fixed one.
                String random = UUID.randomUUID().toString();
                String prex = "BXCX-" + random.substring(random.length() - 6).toUpperCase();
                // currentBill names the bill owning the scheme; its registrations supply the
                // source-bill, entry-row and amount fields of each detail row.
                String currentBill = "er_dailyreimbursebill";
                // Header of the daily reimbursement scheme; fbill is null when
                // er_dailyreimbursebill has no leaf node. These four fixed schemes are inserted on
                // every run without looking for earlier ones.
                DB.execute(DBRoute.of("epm"),"insert into t_eb_writeoffscheme (fid,fnumber,fname,fbill) values (?,?,?,?);",new Object[]{ w1, prex,
                        ResManager.loadKDString("费用单据预置冲销方案","FieldRegisterUpgradeServiceImpl_28", "epm-eb-mservice",new Object[0]), billNummapping.get(currentBill) }
                );
                // Each detail row carries w1 as fid with a fresh fentryid; this one lets the
                // reimbursement write off the daily loan bill's expenseentryentity using
                // writeoffmoney fields.
                DB.execute(DBRoute.of("epm"),"insert into t_eb_writeoffinfoselect (fid,fentryid,fwriteoffbill,fwriteoffsourcebillentry,fwriteoffsourcebill,fwriteoffentry,fwriteofftype,fwriteoffvalue) values (?,?,?,?,?,?,?,?);",
                        new Object[]{ w1, DBServiceHelper.genGlobalLongId(), billNummapping.get("er_dailyloanbill"), bizregmapping.get("er_dailyloanbill##expenseentryentity" ),
                                bizregmapping.get(currentBill+"##writeoffmoney.sourcebillid" ), bizregmapping.get(currentBill + "##writeoffmoney.sourceentryid" ),
                                "occupationwriteoff", bizregmapping.get(currentBill+"##writeoffmoney.accloanamount")}
                );
                // 关联费用申请单对应的字段
                DB.execute(DBRoute.of("epm"),"insert into t_eb_writeoffinfoselect (fid,fentryid,fwriteoffbill,fwriteoffsourcebillentry,fwriteoffsourcebill,fwriteoffentry,fwriteofftype,fwriteoffvalue) values (?,?,?,?,?,?,?,?);",
                        new Object[]{
                                w1, DBServiceHelper.genGlobalLongId(), billNummapping.get("er_dailyapplybill"), bizregmapping.get("er_dailyapplybill##expenseentryentity" ),
                                bizregmapping.get(currentBill + "##writeoffapply.sourceapplybillid" ), bizregmapping.get(currentBill + "##writeoffapply.sourceapplyentryid" ),
                                "occupationwriteoff", bizregmapping.get(currentBill + "##writeoffapply.reimbursedamount")}
                );

                // The travel request row reuses the reimbursement's writeoffmoney fields but takes
                // its source entry from er_tripreqbill##tripentry.
                DB.execute(DBRoute.of("epm"),"insert into t_eb_writeoffinfoselect (fid,fentryid,fwriteoffbill,fwriteoffsourcebillentry,fwriteoffsourcebill,fwriteoffentry,fwriteofftype,fwriteoffvalue) values (?,?,?,?,?,?,?,?);",
                        new Object[]{
                                w1, DBServiceHelper.genGlobalLongId(), billNummapping.get("er_tripreqbill" ), bizregmapping.get("er_tripreqbill##tripentry"  ),
                                bizregmapping.get(currentBill + "##writeoffmoney.sourcebillid" ), bizregmapping.get(currentBill + "##writeoffmoney.sourceentryid" ),
                                "occupationwriteoff", bizregmapping.get(currentBill + "##writeoffmoney.accloanamount")}
                );

                // 对公报销单预置冲销方案,保存思路-->
                // 冲销方案名称:  费用单据预置冲销方案  冲销方案编号: DGBXCX-  冲销单据: er_dailyloanbill.
                Long w2 = DBServiceHelper.genGlobalLongId();
                // The same random-suffix pattern repeats for each scheme, each with its own
                // prefix.
                random = UUID.randomUUID().toString();
                prex = "DGBXCX-" + random.substring(random.length() - 6).toUpperCase();
                currentBill = "er_publicreimbursebill";
                // Public reimbursement scheme: detail rows for the daily loan, daily apply and
                // prepay bills follow, mirroring the daily reimbursement scheme except that prepay
                // replaces the travel request.
                DB.execute(DBRoute.of("epm"),"insert into t_eb_writeoffscheme (fid,fnumber,fname,fbill) values (?,?,?,?);",new Object[]{ w2, prex,
                        ResManager.loadKDString("费用单据预置冲销方案","FieldRegisterUpgradeServiceImpl_28", "epm-eb-mservice",new Object[0]), billNummapping.get("er_publicreimbursebill") }
                );
                // 单据编号: er_dailyloanbill  单据entry: expenseentryentity. 源单据-单据: writeoffmoney.sourcebillid.
                // 源单据-单据分录行ID: writeoffmoney.sourceentryid  冲销类型: occupationwriteoff(占用冲销)
                // 冲销金额: writeoffmoney.accloanamount
                DB.execute(DBRoute.of("epm"),"insert into t_eb_writeoffinfoselect (fid,fentryid,fwriteoffbill,fwriteoffsourcebillentry,fwriteoffsourcebill,fwriteoffentry,fwriteofftype,fwriteoffvalue) values (?,?,?,?,?,?,?,?);",
                        new Object[]{
                                w2, DBServiceHelper.genGlobalLongId(), billNummapping.get("er_dailyloanbill"), bizregmapping.get("er_dailyloanbill##expenseentryentity" ),
                                bizregmapping.get(currentBill + "##writeoffmoney.sourcebillid" ), bizregmapping.get(currentBill + "##writeoffmoney.sourceentryid" ),
                                "occupationwriteoff",bizregmapping.get(currentBill + "##writeoffmoney.accloanamount")
                        }
                );
                DB.execute(DBRoute.of("epm"),"insert into t_eb_writeoffinfoselect (fid,fentryid,fwriteoffbill,fwriteoffsourcebillentry,fwriteoffsourcebill,fwriteoffentry,fwriteofftype,fwriteoffvalue) values (?,?,?,?,?,?,?,?);",
                        new Object[]{
                                w2, DBServiceHelper.genGlobalLongId(), billNummapping.get("er_dailyapplybill"), bizregmapping.get("er_dailyapplybill##expenseentryentity" ),
                                bizregmapping.get(currentBill+"##writeoffapply.sourceapplybillid" ), bizregmapping.get(currentBill+"##writeoffapply.sourceapplyentryid" ),
                                "occupationwriteoff", bizregmapping.get(currentBill+"##writeoffapply.reimbursedamount") }
                );
                // The prepay row takes its source entry from er_prepaybill##expenseentryentity and
                // reuses the writeoffmoney fields.
                DB.execute(DBRoute.of("epm"),"insert into t_eb_writeoffinfoselect (fid,fentryid,fwriteoffbill,fwriteoffsourcebillentry,fwriteoffsourcebill,fwriteoffentry,fwriteofftype,fwriteoffvalue) values (?,?,?,?,?,?,?,?);",
                        new Object[]{
                                w2, DBServiceHelper.genGlobalLongId(), billNummapping.get("er_prepaybill"), bizregmapping.get("er_prepaybill##expenseentryentity" ),
                                bizregmapping.get(currentBill + "##writeoffmoney.sourcebillid" ), bizregmapping.get(currentBill + "##writeoffmoney.sourceentryid" ),
                                "occupationwriteoff", bizregmapping.get(currentBill + "##writeoffmoney.accloanamount")}
                );

                // 差旅报销单预置冲销方案,保存思路-->
                // 冲销方案名称:  费用单据预置冲销方案  冲销方案编号: KDCCX-  冲销单据: er_dailyloanbill.
                Long w3 = DBServiceHelper.genGlobalLongId();
                random = UUID.randomUUID().toString();
                prex = "KDCCX-" + random.substring(random.length() - 6).toUpperCase();
                // Travel reimbursement scheme: its rows use clearloanentry fields rather than
                // writeoffmoney, apart from the first travel request row below.
                currentBill = "er_tripreimbursebill";
                DB.execute(DBRoute.of("epm"),"insert into t_eb_writeoffscheme (fid,fnumber,fname,fbill) values (?,?,?,?);",new Object[]{ w3, prex,
                        ResManager.loadKDString("费用单据预置冲销方案","FieldRegisterUpgradeServiceImpl_28", "epm-eb-mservice",new Object[0]), billNummapping.get(currentBill) }
                );
                // 单据编号: er_dailyloanbill  单据entry: expenseentryentity. 源单据-单据: clearloanentry.loanbillid.
                // 源单据-单据分录行ID: clearloanentry.reqaccountentryid  冲销类型: occupationwriteoff(占用冲销)
                // 冲销金额: clearloanentry.loanclearoriamount
                DB.execute(DBRoute.of("epm"),"insert into t_eb_writeoffinfoselect (fid,fentryid,fwriteoffbill,fwriteoffsourcebillentry,fwriteoffsourcebill,fwriteoffentry,fwriteofftype,fwriteoffvalue) values (?,?,?,?,?,?,?,?);",
                        new Object[]{
                                w3, DBServiceHelper.genGlobalLongId(), billNummapping.get("er_dailyloanbill"), bizregmapping.get("er_dailyloanbill##expenseentryentity"  ),
                                bizregmapping.get(currentBill + "##clearloanentry.loanbillid" ), bizregmapping.get(currentBill + "##clearloanentry.reqaccountentryid" ),
                                "occupationwriteoff", bizregmapping.get(currentBill + "##clearloanentry.loanclearoriamount")}
                );
                // This travel request row stores 0 as fwriteoffentry and looks up the keys
                // sourcebillid and writeoffapply.applyamount on the travel reimbursement. A second
                // travel request row follows with the clearloanentry fields.
                DB.execute(DBRoute.of("epm"),"insert into t_eb_writeoffinfoselect (fid,fentryid,fwriteoffbill,fwriteoffsourcebillentry,fwriteoffsourcebill,fwriteoffentry,fwriteofftype,fwriteoffvalue) values (?,?,?,?,?,?,?,?);",
                        new Object[]{
                                w3, DBServiceHelper.genGlobalLongId(), billNummapping.get("er_tripreqbill"), bizregmapping.get("er_tripreqbill##tripentry"  ),
                                bizregmapping.get(currentBill + "##sourcebillid" ), 0l,
                                // 获取不到对应的分录行id
                                "occupationwriteoff" , bizregmapping.get(currentBill + "##writeoffapply.applyamount")   }
                );
                // 差旅申请单的清还记录关联到 tripentry
                DB.execute(DBRoute.of("epm"),"insert into t_eb_writeoffinfoselect (fid,fentryid,fwriteoffbill,fwriteoffsourcebillentry,fwriteoffsourcebill,fwriteoffentry,fwriteofftype,fwriteoffvalue) values (?,?,?,?,?,?,?,?);",
                        new Object[]{
                                w3, DBServiceHelper.genGlobalLongId(), billNummapping.get("er_tripreqbill"), bizregmapping.get("er_tripreqbill##tripentry"  ),
                                bizregmapping.get(currentBill + "##clearloanentry.loanbillid" ), bizregmapping.get(currentBill + "##clearloanentry.reqaccountentryid" ),
                                "occupationwriteoff", bizregmapping.get(currentBill + "##clearloanentry.loanclearoriamount")}
                );
                // 费用分摊单预置冲销方案,保存思路-->
                // 冲销方案名称:  费用单据预置冲销方案  冲销方案编号: FTCX-  冲销单据: er_dailyreimbursebill.
                // 源单据字段设置
                // 源单据-单据分录: expenseentryentity_wait  源单据-单据: expenseentryentity_wait.sourcebillid
                // 源单据-单据分录行ID: expenseentryentity_wait.sourceentryid
                // 冲销明细字段设置  冲销类型: excutewriteoff(执行冲销). 冲销金额: expenseentryentity_wait.expenseamount_wait
                Long w4 = DBServiceHelper.genGlobalLongId();
                random = UUID.randomUUID().toString();
                prex = "FTCX-" + random.substring(random.length() - 6).toUpperCase();
                // Expense share scheme: it writes off the three reimbursement bills with type
                // excutewriteoff, and every row reads the expenseentryentity_wait fields of
                // er_expensesharebill; only the written-off bill and its entry key differ.
                currentBill = "er_expensesharebill";
                DB.execute(DBRoute.of("epm"),"insert into t_eb_writeoffscheme (fid,fnumber,fname,fbill) values (?,?,?,?);",new Object[]{ w4, prex,
                        ResManager.loadKDString("费用单据预置冲销方案","FieldRegisterUpgradeServiceImpl_28", "epm-eb-mservice",new Object[0]), billNummapping.get(currentBill) }
                );
                DB.execute(DBRoute.of("epm"),"insert into t_eb_writeoffinfoselect (fid,fentryid,fwriteoffbill,fwriteoffsourcebillentry,fwriteoffsourcebill,fwriteoffentry,fwriteofftype,fwriteoffvalue) values (?,?,?,?,?,?,?,?);",
                        new Object[]{
                                w4, DBServiceHelper.genGlobalLongId(), billNummapping.get("er_dailyreimbursebill"), bizregmapping.get("er_dailyreimbursebill##expenseentryentity"  ),
                                bizregmapping.get(currentBill + "##expenseentryentity_wait.sourcebillid" ), bizregmapping.get(currentBill + "##expenseentryentity_wait.sourceentryid" ),
                                "excutewriteoff", bizregmapping.get(currentBill + "##expenseentryentity_wait.expenseamount_wait")}
                );
                // The travel reimbursement row uses tripentry as its entry key, while the other
                // two use expenseentryentity.
                DB.execute(DBRoute.of("epm"),"insert into t_eb_writeoffinfoselect (fid,fentryid,fwriteoffbill,fwriteoffsourcebillentry,fwriteoffsourcebill,fwriteoffentry,fwriteofftype,fwriteoffvalue) values (?,?,?,?,?,?,?,?);",
                        new Object[]{
                                w4, DBServiceHelper.genGlobalLongId(), billNummapping.get("er_tripreimbursebill"), bizregmapping.get("er_tripreimbursebill##tripentry"),
                                bizregmapping.get(currentBill + "##expenseentryentity_wait.sourcebillid" ), bizregmapping.get(currentBill + "##expenseentryentity_wait.sourceentryid" ),
                                "excutewriteoff", bizregmapping.get(currentBill + "##expenseentryentity_wait.expenseamount_wait")}
                );
                DB.execute(DBRoute.of("epm"),"insert into t_eb_writeoffinfoselect (fid,fentryid,fwriteoffbill,fwriteoffsourcebillentry,fwriteoffsourcebill,fwriteoffentry,fwriteofftype,fwriteoffvalue) values (?,?,?,?,?,?,?,?);",
                        new Object[]{ w4, DBServiceHelper.genGlobalLongId(), billNummapping.get("er_publicreimbursebill"), bizregmapping.get("er_publicreimbursebill##expenseentryentity"  ),
                                bizregmapping.get(currentBill + "##expenseentryentity_wait.sourcebillid" ), bizregmapping.get(currentBill + "##expenseentryentity_wait.sourceentryid" ),
                                "excutewriteoff", bizregmapping.get(currentBill + "##expenseentryentity_wait.expenseamount_wait")}
                );
                // The nested catch rethrows unchanged, so a failure here reaches the outer catch
                // and rolls back the registrations and fixed schemes too.
                try{
                    // 升级数据预置冲销方案
                    // 判断对工号 单据预置冲销方案中的是否已有冲销单据,如果存在则升级数据
                    // 前置校验->冲销方案,单据,单据分录
                    Object[] billids = new Object[]{billNummapping.get("er_dailyreimbursebill"),billNummapping.get("er_publicreimbursebill"),billNummapping.get("er_tripreimbursebill")};
                    // Walks the three template bills; for each control process entry of that bill
                    // with write-off enabled, one scheme header, one detail row and one process
                    // update are buffered.
                    Iterator<Map.Entry<String, List<Map<String, String>>>> it = PRESETBILLSETS.entrySet().iterator();
                    List<Object[]> writeoffs = new ArrayList<>();
                    List<Object[]> writeoffselect= new ArrayList<>();
                    List<Object[]> processs = new ArrayList<>();
                    while(it.hasNext()){
                        Map.Entry<String, List<Map<String, String>>> next = it.next();
                        String billNumber = next.getKey();
                        // A bill with no node binds null, and fbill = null matches no rows, so
                        // that bill adds nothing.
                        DataSet processentitys = DB.queryDataSet("querycontrolprocess", DBRoute.of("epm"), "select fid,fentryid,fbill,fwriteoffs,fwriteoffsfield,fwriteoffsfieldcn from t_eb_bgconprocessentry where fbill = ? and fwriteoffs = '1';"
                                ,new Object[]{billNummapping.get(billNumber)});
                        while(processentitys.hasNext()){
                            Row processentity = processentitys.next();
                            // Rows are checked again in Java, so only an fwriteoffs of exactly '1'
                            // goes on.
                            if(!"1".equals(processentity.getString("fwriteoffs"))){  continue; }
                            Long writeoffId = DBServiceHelper.genGlobalLongId();
                            // 获取该控制流程对应系统预置的冲销方案数据列表
                            Map<String, String> schemeMap = PRESETBILLSETS.get(billNumber).get(0);
                            String r = UUID.randomUUID().toString();
                            // One suffix is shared by name and number, e.g. -7F3A9C turns BXUP
                            // into BXUP-7F3A9C and appends the same text to the template name.
                            String p = "-" + r.substring(r.length() - 6).toUpperCase();
                            String schemeName = schemeMap.get("name")+p;
                            String scheNumber = schemeMap.get("number")+p;
                            // The process entry's own fbill becomes the new scheme's bill.
                            Long fbill = processentity.getLong("fbill");
                            // 获取冲销预警字段
                            String writeoffsfield = processentity.getString("fwriteoffsfield");
                            // 首先对冲销预警字段有效性进行判断
                            Long writeoffValue = 0l;
                            // The amount field is the process's fwriteoffsfield when that name is
                            // registered for this bill, otherwise the template's writeoffvalue.
                            // Example: a daily reimbursement process whose field xyz is not
                            // registered falls back to
                            // er_dailyreimbursebill##writeoffmoney.accloanamount, and an empty
                            // field goes straight to that fallback.
                            if(writeoffsfield == null || "".equals(writeoffsfield)){
                                writeoffValue = bizregmapping.get(billNumber + "##" + schemeMap.get("writeoffvalue"));
                            }else{
                                if(bizregmapping.containsKey(billNumber+"##"+writeoffsfield)){
                                    writeoffValue = bizregmapping.get(billNumber+"##"+writeoffsfield);
                                }else{
                                    writeoffValue = bizregmapping.get(billNumber + "##" + schemeMap.get("writeoffvalue"));
                                }
                            }
                            // Header row for the five-column insert below; the scheme name fills
                            // both fname and fremark.
                            writeoffs.add(
                                    new Object[]{
                                            writeoffId,
                                            scheNumber,
                                            schemeName,
                                            schemeName,
                                            fbill
                                    }
                            );
                            Long entryid = DBServiceHelper.genGlobalLongId();
                            String writeoffBill = schemeMap.get("writeoffbill");
                            // Values follow the column order of the batch insert below, which puts
                            // fwriteofftype fourth and fwriteoffsourcebillentry last, unlike the
                            // single inserts above. The written-off bill and its entry key come
                            // from the template, e.g. er_dailyloanbill and
                            // er_dailyloanbill##expenseentryentity.
                            writeoffselect.add(
                              new Object[]{
                                    writeoffId,
                                    entryid,
                                    billNummapping.get(writeoffBill),
                                    schemeMap.get("writeofftype"),
                                    bizregmapping.get(billNumber + "##" + schemeMap.get("writeoffsourcebill")),
                                    bizregmapping.get(billNumber + "##" + schemeMap.get("writeoffentry")),
                                    writeoffValue,
                                    bizregmapping.get(writeoffBill + "##" + schemeMap.get("writeoffsourcebillentry"))
                              }
                            );
                            // Links the process entry to its new scheme by id and stores the
                            // scheme name as the display text.
                            processs.add(new Object[]{ writeoffId, schemeName, processentity.getLong("fentryid") });
                        }
                    }
                    // Empty lists skip their batch; headers go first, then details, then process
                    // updates, all in the same transaction.
                    if(writeoffs.size()>0){
                        DB.executeBatch(DBRoute.of("epm"),"insert into t_eb_writeoffscheme (fid,fnumber,fname,fremark,fbill) values (?,?,?,?,?)",writeoffs);
                    }
                    if(writeoffselect.size()>0){
                        DB.executeBatch(DBRoute.of("epm"),"insert into t_eb_writeoffinfoselect (fid,fentryid,fwriteoffbill,fwriteofftype,fwriteoffsourcebill,fwriteoffentry,fwriteoffvalue,fwriteoffsourcebillentry ) values (?,?,?,?,?,?,?,?)",writeoffselect);
                    }
                    if(processs.size()>0){
                        DB.executeBatch(DBRoute.of("epm"),"update t_eb_bgconprocessentry set fwriteoffscheme = ?,fwriteoffschemecn=? where fentryid = ?",processs);
                    }

                }catch(Throwable t1){
                    // 升级已有控制流程失败时整体回滚并报错
                    throw t1;
                }
                // Reached only when every step above completed.
                result.setSuccess(true);
            }catch(Throwable t){
                // Marks the transaction for rollback, so closing the handle discards every insert
                // since requiresNew, including struct nodes, registrations and schemes.
                tx.markRollback();
                // The full stack trace text becomes the result's error info instead of the
                // throwable reaching the caller.
                result.setErrorInfo(CommonServiceHelper.getStackTraceStr(t));
                result.setSuccess(false);
            }
        }
        return result;
    }

    /**
     * Resolves a bill number to its t_eb_structofbill id and writes the parent id into parentMap
     * under 'bill'. A missing node is created after its parent chain is resolved or created
     * recursively. On an empty table, er_tripreqbill leads to tra and tra to ESC, which has no
     * parent: ESC becomes a cloud at level 1 with parent 0, tra an application at level 2, and
     * er_tripreqbill a leaf bill at level 3. Numbers unknown to getApplicationByBillNumber become
     * bill nodes with parent 0.
     */
    private Long getregistBillId(String billNumber,Map<String,Long> parentMap){
        String billRegisterSql= "select fid,fnumber,fparentid from t_eb_structofbill where fnumber = ?";
        Long billId = (Long) DB.query(DBRoute.of("epm"), billRegisterSql, new Object[]{billNumber}, rs->{
            // Only the first matching row is read; rs.getLong returns 0 for a null fparentid.
            if(rs.next()){
                // 这里将fparentid为其父单据id
                parentMap.put("bill",rs.getLong("fparentid"));
                // 返回单据id
                return rs.getLong("fid");
            }else{
                // 根据单据编号获取该单据对应的上层单据编号
                String parentBillNum = getApplicationByBillNumber(billNumber);
                String billType = "bill" ;
                // The node type follows the number: ESC and FI are top-level clouds, exp, tra, em
                // and cal are applications, and everything else is a bill.
                if(Arrays.asList(new String[]{"ESC","FI"}).contains(billNumber)){
                    billType = "cloud";
                }else if(Arrays.asList(new String[]{"exp","tra","em","cal"}).contains(billNumber)){
                    billType = "application";
                }
                // 根据上层单据编号查询id
                Long pBillId = "".equals(parentBillNum) ? 0L : getregistBillId(parentBillNum, new HashMap<String,Long>());
                // The parent is resolved before this node's id is generated and saved, so the
                // parent row is written first; recursion stops at ESC and FI because their parent
                // number is empty.
                Long bid = DBServiceHelper.genGlobalLongId();
                // The caller gets the parent id for a newly created node as well, e.g. 0 for a
                // cloud.
                parentMap.put("bill",pBillId);
                return saveStructOfBill(bid,pBillId,billNumber ,billType);
            }
        });
        return billId;
    }

    /**
     * Inserts one tree node and its zh_CN name row and returns the given id. Only bills are
     * leaves, at level 3, with ffieldtable set to their own number; applications sit at level 2
     * and clouds at level 1, both with an empty field table. The level 0 default is not reached
     * from getregistBillId, which passes one of the three types. Status is always 'C'.
     */
    private Long saveStructOfBill(Long id,Long parentId,String number,String billType){
        String insertBillSql = " insert into t_eb_structofbill (fid,fparentid,fisleaf,flevel,fnumber,fstatus,fcreatetime,ffieldtable,fbilltype) values (?,?,?,?,?,?,?,?,?)";
        String isLeaf = "0";
        String fieldtable = "";
        int level = 0;
        if("bill".equals(billType)){
            isLeaf = "1";level = 3;fieldtable = number;
        }else if("application".equals(billType)){
            level = 2;
        }else if("cloud".equals(billType)){
            level = 1;
        }
        DB.execute(DBRoute.of("epm"),insertBillSql,
                new Object[]{id,parentId,isLeaf,level,number, "C", TimeServiceHelper.now(), fieldtable,billType}
        );
        // pkid
        String uid = UUID.randomUUID().toString().substring(0, 20);
        // The name comes from BillListUtil.getResName of the number, and fpkid is the first 20
        // characters of a random UUID, as in the registration language rows.
        String billName = BillListUtil.getResName(number);
        String insertBillLanguageSql = " insert into t_eb_structofbill_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)";
        DB.execute(DBRoute.of("epm"),insertBillLanguageSql,new Object[]{ uid,id,"zh_CN" , billName});
        return id;
    }
    // 根据单据编号映射参数
    private String getApplicationByBillNumber(String billNumber) {
        // Maps a number one level up the tree: expense bills to exp, travel bills to tra, the
        // other listed expense-management bills to em, cal_costestimatebill to cal, exp and tra to
        // ESC, and em and cal to FI. Checks run in this order and the first match wins.
        String parentBillNum = null;
        if(Arrays.asList(new String[]{"er_dailyapplybill", "er_dailyloanbill", "er_dailyreimbursebill"}).contains(billNumber)){
            parentBillNum = "exp";
        }else if(Arrays.asList(new String[]{"er_tripreqbill", "er_tripreimbursebill"}).contains(billNumber)){
            parentBillNum = "tra";
        }else if(Arrays.asList(new String[]{"er_publicreimbursebill", "er_withholdingbill", "er_costestimatebill", "er_prepaybill", "er_expensesharebill", "er_applyprojectbill", "er_expensesharebill"}).contains(billNumber)){
            parentBillNum = "em";
        }else if("cal_costestimatebill".equals(billNumber)){
            parentBillNum = "cal";
        }
        else if(Arrays.asList(new String[]{"exp", "tra"}).contains(billNumber)){
            parentBillNum = "ESC";
        }
        else if(Arrays.asList(new String[]{"em", "cal"}).contains(billNumber)){
            parentBillNum = "FI";
        }
        // Anything unmatched, including ESC and FI, yields an empty string rather than null, which
        // getregistBillId treats as having no parent.
        return Optional.ofNullable(parentBillNum).orElse("");
    }

    /**
     * Batch-inserts the buffered rows in a fixed order: data, entity, registration, language; each
     * statement's placeholders match the array layout built in afterExecuteSqlWithResult.
     */
    private Object saveField(List<Object[]> conbizRegDataParam, List<Object[]> conbizRegEntityParam, List<Object[]> controlBizRegParam, List<Object[]> controlBizRegLanguageParam) {
        // conbizregdata
        String insertconbizRegDataSql = "insert into t_eb_conbizregdata (fid,ffielddimension,fbill,ffieldtable) values (?,?,?,?);";
        // conbizregentity
        String insertconbizRegEntitySql = "insert into t_eb_conbizregentity (fid,fentryid,fnumber,fname,fisprefab ) values (?,?,?,?,?);";
        // controlbizreg
        String insertcontrolBizRegSql = "insert into t_eb_bgcontrolbizreg (fid,fnumber,ffieldalias,fbizsystemid,fbizsystemalias,fbizunitid,fbizunitalias,ffieldtable,ftype ,ftypename,fisprefab,fcreatetime) values (?,?,?,?,?,?,?,?,?,?,?,?)";
        // controlbizregl
        String insertcontrolBizRegLanguageSql = "insert into t_eb_bgcontrolbizreg_l (fid,fpkid,flocaleid,fname) values (?,?,?,?)";
        // Empty lists are skipped rather than sent as empty batches.
        if(conbizRegDataParam.size()>0){
            DB.executeBatch(DBRoute.of("epm"), insertconbizRegDataSql, conbizRegDataParam);
        }
        if(conbizRegEntityParam.size()>0){
            DB.executeBatch(DBRoute.of("epm"), insertconbizRegEntitySql, conbizRegEntityParam);
        }
        if(controlBizRegParam.size()>0){
            DB.executeBatch(DBRoute.of("epm"), insertcontrolBizRegSql, controlBizRegParam);
        }
        if(controlBizRegLanguageParam.size()>0){
            DB.executeBatch(DBRoute.of("epm"), insertcontrolBizRegLanguageSql, controlBizRegLanguageParam);
        }
        // Returns the id of the first buffered registration, or null when none was buffered.
        return controlBizRegParam.size()>0? controlBizRegParam.get(0)[0]: null;
    }


}

/*
 * Supplies one fixed upgrade on the workflow route under the sign ApproveBillSchemeUpgrade_v1. It
 * writes one row to T_WF_BILLSUBJECTMODEL and three rows to T_WF_BILLSUBJECTMODEL_L, one each for
 * en_US, zh_CN and zh_TW. The base class deletes rows with the same keys and inserts these values,
 * once per sign. Subject texts are built from labels returned by loadKDString at build time. No
 * ref table is set, so only two tables are written.
 */
package kd.epm.eb.service.crosslibupdate;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.crosslibupdate.UpgradeInfo;
import kd.epm.eb.common.crosslibupdate.UpgradeTableInfo;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.utils.DateTimeUtils;

public class ApproveBillSchemeUpgradeImpl extends AbstractDataUpgrade {
    /**
     * Class logger, returned by the getLog override so that base-class messages appear under this
     * class.
     */
    private static final Log log;

    static {
        log = LogFactory.getLog(ApproveBillSchemeUpgradeImpl.class);
    }

    /**
     * Pure delegation; the whole behavior is the base template, driven by getUpgradeInfo.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return super.beforeExecuteSqlWithResult(ver, iteration, dbKey, sqlFileName);
    }

    /**
     * A new UpgradeInfo is built on each call, and the base reads it once per run.
     */
    @Override
    protected UpgradeInfo getUpgradeInfo() {
        UpgradeInfo upgradeInfo = new UpgradeInfo();
        upgradeInfo.setUpgradeSign("ApproveBillSchemeUpgrade_v1");
        upgradeInfo.setRoute(DBRoute.workflow);
        upgradeInfo.setMainTable(getMainTableInfo());
        upgradeInfo.setMultiTable(getMultiTableInfo());
        return upgradeInfo;
    }

    /**
     * The field list has 25 names and the single value row has 25 values, matched by position. The
     * base skips a row of any other length, so adding a field requires a value at the same index.
     */
    private UpgradeTableInfo getMainTableInfo() {
        UpgradeTableInfo tableInfo = new UpgradeTableInfo();
        tableInfo.setTableName("T_WF_BILLSUBJECTMODEL");
        tableInfo.setUpgradeFields(Arrays.asList("FMODIFYDATE", "FBILLSUBJECTMOB", "FBILLSUBJECT", "FBIZTRACENO", "FFORMKEY", "FREFERORGANIZATION", "FBILLSUBMOBNAME", "FSUBJECTSHOWNAME",
                "FBILLID", "FBIZTRACENODESC", "FPERMISSIONSPLUGIN", "FID", "FPUSHSTATUSPLUGIN", "FCREATEDATE", "FMOBILEFORMKEY", "FFORMKEYNAME", "FBILLSUBJECTNAME", "FENTITYNUMBER",
                "FMAINFIELD", "FMODIFIERID", "FMOBILEFORMKEYNAME", "FBILLNAME", "FCREATORID", "FBUSINESSFIELDMAPPINGINFO", "FSAMPLE"));
        // Values follow the field order. The first Timestamp goes to FMODIFYDATE and the one at
        // index 13 goes to FCREATEDATE. Blank text columns get a single space. The JSON for
        // FBILLSUBJECT embeds the FSUBJECTSHOWNAME text with one trailing space added.
        tableInfo.setUpgradeParams(Collections.singletonList(new Object[]{getTimeStamp("2023-04-04 00:00:00"),
                "[{\"sv_rule\":\"\",\"customSubject\":\"" + getEntity().loadKDString() + "：{model.eborgid.name}\",\"rule\":\"\",\"type\":\"expression\",\"scene\":\"task\"}]",
                "[{\"sv_rule\":\"\",\"customSubject\":\"" + getRange().loadKDString() + "：{model.eborgid.name}-{model.dim_period.name}-{model.dim_version.name}-{model.dim_datatype.name}；{model.entryentity.tempid.name}；\n" + getDesc().loadKDString() + "：{approveinfo} \",\"rule\":\"\",\"type\":\"expression\",\"scene\":\"task\"}]",
                " ", "eb_approvebill", "ENTI_createorgid", getEntity().loadKDString() + "：{model.eborgid.name}",
                getRange().loadKDString() + "：{model.eborgid.name}-{model.dim_period.name}-{model.dim_version.name}-{model.dim_datatype.name}；{model.entryentity.tempid.name}；\n" + getDesc().loadKDString() + "：{approveinfo}",
                "0=V59JLZ64OI", " ", " ", 1499122524657769472L, " ", getTimeStamp("2022-08-31 00:00:00"), "eb_approvebill_mob", getApprove().loadKDString() + "(eb_approvebill)",
                " ", "eb_approvebill", " ", 1158679187842664448L, getMob().loadKDString() + "(eb_approvebill_mob)", getApprove().loadKDString(), 13466739L, " ", " "}));
        // The FID value in this row equals the FID repeated in every row of the multi table.
        return tableInfo;
    }

    /**
     * The key is FPKID, so the delete removes only these three localized rows. The rows differ
     * only in FPKID and FLOCALEID. All three use the same label calls, so every locale receives
     * identical text in whatever language loadKDString returns during the run.
     */
    private UpgradeTableInfo getMultiTableInfo() {
        UpgradeTableInfo tableInfo = new UpgradeTableInfo();
        tableInfo.setTableName("T_WF_BILLSUBJECTMODEL_L");
        tableInfo.setPkField("FPKID");
        tableInfo.setUpgradeFields(Arrays.asList("FID", "FPKID", "FBILLSUBJECTMOB", "FBILLSUBJECT", "FFORMKEYNAME", "FBILLSUBJECTNAME", "FBILLSUBMOBNAME", "FSUBJECTSHOWNAME", "FLOCALEID",
                "FMOBILEFORMKEYNAME", "FBIZTRACENODESC", "FBILLNAME", "FSAMPLE"));
        // Each row has 13 values, matching the 13 fields by position; FLOCALEID is the ninth.
        List<Object[]> params = new ArrayList<>(16);
        // Row for en_US.
        params.add(new Object[]{1499122524657769472L, "2P44L6=MBGGG",
                "[{\"sv_rule\":\"\",\"customSubject\":\"" + getEntity().loadKDString() + "：{model.eborgid.name}\",\"rule\":\"\",\"type\":\"expression\",\"scene\":\"task\"}]",
                "[{\"sv_rule\":\"\",\"customSubject\":\"" + getRange().loadKDString() + "：{model.eborgid.name}-{model.dim_period.name}-{model.dim_version.name}-{model.dim_datatype.name}；{model.entryentity.tempid.name}；\n" + getDesc().loadKDString() + "：{approveinfo} \",\"rule\":\"\",\"type\":\"expression\",\"scene\":\"task\"}]",
                getApprove().loadKDString() + "(eb_approvebill)", " ", getEntity().loadKDString() + "：{model.eborgid.name}",
                getRange().loadKDString() + "：{model.eborgid.name}-{model.dim_period.name}-{model.dim_version.name}-{model.dim_datatype.name}；{model.entryentity.tempid.name}；\n" + getDesc().loadKDString() + "：{approveinfo}",
                "en_US", getMob().loadKDString() + "(eb_approvebill_mob)", " ", getApprove().loadKDString(), " "});
        // Row for zh_CN; the same values as the en_US row apart from FPKID and FLOCALEID.
        params.add(new Object[]{1499122524657769472L, "2P44L6=MBGGE",
                "[{\"sv_rule\":\"\",\"customSubject\":\"" + getEntity().loadKDString() + "：{model.eborgid.name}\",\"rule\":\"\",\"type\":\"expression\",\"scene\":\"task\"}]",
                "[{\"sv_rule\":\"\",\"customSubject\":\"" + getRange().loadKDString() + "：{model.eborgid.name}-{model.dim_period.name}-{model.dim_version.name}-{model.dim_datatype.name}；{model.entryentity.tempid.name}；\n" + getDesc().loadKDString() + "：{approveinfo} \",\"rule\":\"\",\"type\":\"expression\",\"scene\":\"task\"}]",
                getApprove().loadKDString() + "(eb_approvebill)", " ", getEntity().loadKDString() + "：{model.eborgid.name}",
                getRange().loadKDString() + "：{model.eborgid.name}-{model.dim_period.name}-{model.dim_version.name}-{model.dim_datatype.name}；{model.entryentity.tempid.name}；\n" + getDesc().loadKDString() + "：{approveinfo}",
                "zh_CN", getMob().loadKDString() + "(eb_approvebill_mob)", " ", getApprove().loadKDString(), " "});
        // Row for zh_TW; again only FPKID and FLOCALEID differ.
        params.add(new Object[]{1499122524657769472L, "2P44L6=MBGGF",
                "[{\"sv_rule\":\"\",\"customSubject\":\"" + getEntity().loadKDString() + "：{model.eborgid.name}\",\"rule\":\"\",\"type\":\"expression\",\"scene\":\"task\"}]",
                "[{\"sv_rule\":\"\",\"customSubject\":\"" + getRange().loadKDString() + "：{model.eborgid.name}-{model.dim_period.name}-{model.dim_version.name}-{model.dim_datatype.name}；{model.entryentity.tempid.name}；\n" + getDesc().loadKDString() + "：{approveinfo} \",\"rule\":\"\",\"type\":\"expression\",\"scene\":\"task\"}]",
                getApprove().loadKDString() + "(eb_approvebill)", " ", getEntity().loadKDString() + "：{model.eborgid.name}",
                getRange().loadKDString() + "：{model.eborgid.name}-{model.dim_period.name}-{model.dim_version.name}-{model.dim_datatype.name}；{model.entryentity.tempid.name}；\n" + getDesc().loadKDString() + "：{approveinfo}",
                "zh_TW", getMob().loadKDString() + "(eb_approvebill_mob)", " ", getApprove().loadKDString(), " "});
        tableInfo.setUpgradeParams(params);
        return tableInfo;
    }

    /**
     * Made public; returns the class logger that the base class uses for logInfo and error
     * logging.
     */
    @Override
    public Log getLog() {
        return log;
    }

    /**
     * Each label helper builds a new MultiLangEnumBridge from default text, a key and a resource
     * identifier. loadKDString is then called on it wherever the label is inserted into a value.
     */
    private static MultiLangEnumBridge getEntity() {
        return new MultiLangEnumBridge("编制组织", "ApproveBillSchemeUpgradeImpl_0", "epm-eb-mservice");
    }

    /**
     * Label used before the organization, period, version, data type and template part of the
     * subject expressions.
     */
    private static MultiLangEnumBridge getRange() {
        return new MultiLangEnumBridge("预算审核范围", "ApproveBillSchemeUpgradeImpl_1", "epm-eb-mservice");
    }

    /**
     * Label placed before {approveinfo} at the end of the subject expressions.
     */
    private static MultiLangEnumBridge getDesc() {
        return new MultiLangEnumBridge("提交说明", "ApproveBillSchemeUpgradeImpl_2", "epm-eb-mservice");
    }

    /**
     * Label used alone for FBILLNAME and, followed by "(eb_approvebill)", for FFORMKEYNAME.
     */
    private static MultiLangEnumBridge getApprove() {
        return new MultiLangEnumBridge("预算审核", "ApproveBillSchemeUpgradeImpl_3", "epm-eb-mservice");
    }

    /**
     * Label followed by "(eb_approvebill_mob)" for FMOBILEFORMKEYNAME.
     */
    private static MultiLangEnumBridge getMob() {
        return new MultiLangEnumBridge("预算审核_移动表单", "ApproveBillSchemeUpgradeImpl_4", "epm-eb-mservice");
    }

    /**
     * Parses the text with DateTimeUtils.parseToDate and wraps the millisecond value in a SQL
     * Timestamp for the date columns.
     */
    private Timestamp getTimeStamp(String timeStr) {
        return new Timestamp(DateTimeUtils.parseToDate(timeStr).getTime());
    }
}

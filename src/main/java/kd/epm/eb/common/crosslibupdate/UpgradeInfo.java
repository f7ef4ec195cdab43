/*
 * A mutable holder describing one cross-database upgrade: a sign, a target route, and up to three
 * table descriptions, each an UpgradeTableInfo. Every field starts null and is filled through its
 * setter. Nothing here checks that any table or the route has been set before use.
 */
package kd.epm.eb.common.crosslibupdate;

import kd.bos.db.DBRoute;

/**
 * 跨库数据升级信息：升级标识、目标库路由，以及主表、关联表、多语言表的升级数据
 */
public class UpgradeInfo {

    /** 升级标识，写入升级记录，避免重复执行；为空时每次都执行 */
    private String upgradeSign;

    /**
     * Route of the database the upgrade writes to.
     */
    private DBRoute route;

    private UpgradeTableInfo mainTable;

    private UpgradeTableInfo refTable;

    /**
     * Description of the multi-language table, kept apart from the main and referenced tables.
     */
    private UpgradeTableInfo multiTable;

    public String getUpgradeSign() {
        return upgradeSign;
    }

    public void setUpgradeSign(String upgradeSign) {
        this.upgradeSign = upgradeSign;
    }

    public DBRoute getRoute() {
        return route;
    }

    public void setRoute(DBRoute route) {
        this.route = route;
    }

    public UpgradeTableInfo getMainTable() {
        return mainTable;
    }

    public void setMainTable(UpgradeTableInfo mainTable) {
        this.mainTable = mainTable;
    }

    public UpgradeTableInfo getRefTable() {
        return refTable;
    }

    public void setRefTable(UpgradeTableInfo refTable) {
        this.refTable = refTable;
    }

    public UpgradeTableInfo getMultiTable() {
        return multiTable;
    }

    public void setMultiTable(UpgradeTableInfo multiTable) {
        this.multiTable = multiTable;
    }
}

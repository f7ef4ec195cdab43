/*
 * Lists the preset dimensions with their member tree entity and member table. It derives the sort
 * number from declaration order and the bcm entity name from the epm name. Lookups scan all
 * constants by number, either case-sensitively or ignoring case. getMemberTableByNumber falls back
 * to Project's table for any number not found. Declaration order therefore matters, because moving
 * a constant changes its getDseq.
 */
package kd.epm.eb.common.enums;

/**
 * 系统预置维度：编码、成员树实体、成员表
 */
public enum SysDimensionEnum {

    Account("Account", "epm_accountmembertree", "t_eb_structofaccount"),
    Entity("Entity", "epm_entitymembertree", "t_eb_structofent"),
    Period("Period", "epm_periodmembertree", "t_eb_structofperiod"),
    Year("Year", "epm_yearmembertree", "t_eb_structoffy"),
    Version("Version", "epm_versionmembertree", "t_eb_structofversion"),
    DataType("DataType", "epm_datatypemembertree", "t_eb_structofdatetype"),
    Currency("Currency", "epm_currencymembertree", "t_eb_structofcurrency"),
    ChangeType("ChangeType", "epm_changetypemembertree", "t_eb_structofchangetype"),
    AuditTrail("AuditTrail", "epm_audittrialmembertree", "t_eb_structofaudittrial"),
    Metric("Metric", "epm_metricmembertree", "t_eb_structofmetric"),
    InternalCompany("InternalCompany", "epm_icmembertree", "t_eb_structoficentity"),
    Scenario("Scenario", "epm_scenemembertree", "t_eb_structofscene"),
    Process("Process", "epm_processmembertree", "t_eb_structofprocess"),
    BudgetPeriod("BudgetPeriod", "epm_budgetperiodmembertree", "t_eb_structofbperiod"),
    Project("Project", "epm_userdefinedmembertree", "t_eb_structofdefined");

    private final String number;

    private final String memberTreemodel;

    private final String memberTable;

    SysDimensionEnum(String number, String memberTreemodel, String memberTable) {
        this.number = number;
        this.memberTreemodel = memberTreemodel;
        this.memberTable = memberTable;
    }

    public String getNumber() {
        return number;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    /** 成员树表，即成员表 */
    public String getMemberTreetable() {
        return memberTable;
    }

    /** 维度排序号：按声明顺序从 1 开始 */
    public int getDseq() {
        // Account gives 1, Entity 2, and Project, declared last, gives 15.
        return ordinal() + 1;
    }

    /** bcm 中对应的成员树实体：epm_ 前缀换为 bcm_ */
    public String getBcmMembermodel() {
        // Cuts the four-character epm_ prefix and adds bcm_, so epm_accountmembertree becomes
        // bcm_accountmembertree. This relies on the entity name starting with epm_, which holds
        // for every constant here.
        return "bcm_" + memberTreemodel.substring("epm_".length());
    }

    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum dim : values()) {
            if (dim.number.equals(number)) {
                return dim;
            }
        }
        return null;
    }

    public static SysDimensionEnum getEnumByNumberIgnoreCase(String number) {
        for (SysDimensionEnum dim : values()) {
            // Uses equalsIgnoreCase on the constant's number, so "entity" finds Entity; null
            // returns null.
            if (dim.number.equalsIgnoreCase(number)) {
                return dim;
            }
        }
        return null;
    }

    /** 维度编码对应的成员表；非系统维度为自定义维成员表 */
    public static String getMemberTableByNumber(String number) {
        SysDimensionEnum dim = getEnumByNumber(number);
        // For example, "Entity" gives t_eb_structofent, while "CostCenter" or null gives
        // t_eb_structofdefined.
        return dim == null ? Project.memberTable : dim.memberTable;
    }
}

package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度成员服务
 */
public final class DimensionServiceHelper {

    private DimensionServiceHelper() {
    }

    /**
     * 新下级成员的排序号：上级已有下级的最大排序号 + 1，没有下级时为 1
     *
     * @param parentId    上级成员 id
     * @param memberModel 成员树实体，如 epm_userdefinedmembertree
     * @param algoKey     查询标识
     */
    public static int getDSeq(Long parentId, String memberModel, String algoKey) {
        String sql = "select max(fseq) as fmaxseq from " + getMemberTable(memberModel) + " where fparentid = ?";
        try (DataSet ds = DB.queryDataSet(algoKey, BgBaseConstant.epm, sql, new Object[]{parentId})) {
            Integer max = ds.hasNext() ? ds.next().getInteger("fmaxseq") : null;
            return max == null ? 1 : max + 1;
        }
    }

    /** 成员树实体的成员表：系统维度按预置维度取，其他按实体元数据取 */
    private static String getMemberTable(String memberModel) {
        for (SysDimensionEnum dimension : SysDimensionEnum.values()) {
            if (dimension.getMemberTreemodel().equalsIgnoreCase(memberModel)) {
                return dimension.getMemberTreetable();
            }
        }
        return EntityMetadataCache.getDataEntityType(memberModel).getAlias();
    }
}

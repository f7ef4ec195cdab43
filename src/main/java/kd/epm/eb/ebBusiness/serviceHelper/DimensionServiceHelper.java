/*
 * Static helpers for dimension members. The helpers compute a child's next sort number, fill
 * shared audit and status fields on new member objects, and list a model's user-defined
 * dimensions. Dimension listings come either from the model cache or from the dimension table
 * joined with the current language's names.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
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
     * @param algoKey     查询标识（排序号由 business.servicehelper.DimensionServiceHelper.getMaxChildSeq 查得，不再使用）
     */
    public static int getDSeq(Long parentId, String memberModel, String algoKey) {
        // The algoKey argument is not used here; the result comes from the business-layer
        // child-seq lookup for the given member entity.
        return kd.epm.eb.business.servicehelper.DimensionServiceHelper.getMaxChildSeq(memberModel, parentId) + 1;
    }

    /** 新成员行的公共属性：id（未设置时生成）、创建人、修改人、时间、状态、启用 */
    public static void initDimensionDyObject(kd.bos.dataentity.entity.DynamicObject member) {
        long userId = kd.bos.context.RequestContext.getOrCreate().getCurrUserId();
        java.util.Date now = new java.util.Date();
        // An id of 0 counts as unset and gets a new global id; an id that is already set is kept.
        if (member.getLong("id") == 0L) {
            member.set("id", DB.genGlobalLongId());
        }
        setIfExists(member, "creator", userId);
        setIfExists(member, "modifier", userId);
        setIfExists(member, "createtime", now);
        setIfExists(member, "modifytime", now);
        setIfExists(member, "status", "C");
        setIfExists(member, "enable", "1");
    }

    /** 同 initDimensionDyObject（创建组织不在本模块的成员表中，不另设） */
    public static void initDimensionDyObjectWithOrg(kd.bos.dataentity.entity.DynamicObject member) {
        initDimensionDyObject(member);
    }

    /**
     * Sets a value only when the object's type declares that property, so the same initializer
     * serves member entities that lack some audit or status fields.
     */
    private static void setIfExists(kd.bos.dataentity.entity.DynamicObject member, String prop, Object value) {
        if (member.getDynamicObjectType().getProperties().get(prop) != null) {
            member.set(prop, value);
        }
    }

    /**
     * 体系的自定义维度（非系统预置的维度）：编码 -> 名称，按维度顺序
     *
     * @param modelId  体系 id
     * @param useCache true 取体系缓存，false 直接查维度表（同 getUserDefineDimensionNumAndName）
     */
    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(Long modelId, boolean useCache) {
        Map<String, String> result = new LinkedHashMap<>(16);
        // A null or zero model id returns an empty map without touching the cache or database.
        if (modelId == null || modelId == 0L) {
            return result;
        }
        if (!useCache) {
            // The uncached path always asks for non-system dimensions and does not collect an id
            // map.
            return getUserDefineDimensionNumAndName(modelId, true, null);
        }
        // Keeps the cache's dimension order and skips preset dimensions.
        for (Dimension dimension : ModelCacheContext.getOrCreate(modelId).getDimensionList()) {
            if (!dimension.isPreset()) {
                result.put(dimension.getNumber(), dimension.getName());
            }
        }
        return result;
    }

    /**
     * 模型的自定义（非系统）维度：编码 -> 名称（按维度顺序）；idToNumber 不为空时填入 维度id -> 编码
     *
     * @param onlyNotSys 只取非系统维度
     */
    public static Map<String, String> getUserDefineDimensionNumAndName(Long modelId, boolean onlyNotSys, Map<Long, String> idToNumber) {
        Map<String, String> dims = new LinkedHashMap<>();
        // Rows come in fdseq order, and the LinkedHashMap keeps that order.
        String sql = "select d.fid, d.fnumber, l.fname from t_eb_dimension d left join t_eb_dimension_l l on l.fid = d.fid and l.flocaleid = ?"
                + " where d.fmodelid = ?" + (onlyNotSys ? " and coalesce(d.fissysdimension, '0') <> '1'" : "") + " order by d.fdseq";
        try (DataSet ds = DB.queryDataSet("DimensionServiceHelper.getUserDefineDimension", BgBaseConstant.epm, sql,
                new Object[]{Lang.get().name(), modelId})) {
            for (Row row : ds) {
                String number = row.getString("fnumber");
                // Besides the SQL flag, any dimension whose number is a system dimension number is
                // also skipped.
                if (onlyNotSys && SysDimensionEnum.getEnumByNumber(number) != null) {
                    continue;
                }
                // Falls back to the number when the current language has no name row.
                dims.put(number, row.getString("fname") == null ? number : row.getString("fname"));
                if (idToNumber != null) {
                    idToNumber.put(row.getLong("fid"), number);
                }
            }
        }
        return dims;
    }
}

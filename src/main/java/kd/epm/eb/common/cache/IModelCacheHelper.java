/*
 * Read access to one model's cached dimensions and members. Implementations supply the abstract
 * lookups, and the default methods build on them. Dimension maps come from the dimension lists,
 * dimension numbers from the model object, and the view-scoped member lookup from getMembers.
 */
package kd.epm.eb.common.cache;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 一个体系（模型）的缓存：维度、成员、数据集维度、业务模型视图
 */
public interface IModelCacheHelper {

    /** 模型 */
    Model getModelobj();

    /** 模型全部维度（按维度顺序） */
    List<Dimension> getDimensionList();

    /** 数据集的维度（按维度顺序），数据集不存在返回空列表 */
    List<Dimension> getDimensionList(Long datasetId);

    /** 按维度id取维度，不存在返回 null */
    Dimension getDimension(Long dimensionId);

    /** 按维度编码取维度，不存在返回 null */
    Dimension getDimension(String number);

    /** 模型全部维度编码（按维度顺序） */
    default String[] getDimensionNums() {
        // Taken from the model object rather than from getDimensionList.
        return getModelobj().getDimensionNums();
    }

    /** 数据集的维度编码，数据集不存在返回空数组 */
    String[] getDimensionNums(Long datasetId);

    /** 按维度编码和成员编码取成员 */
    Member getMember(String dimensionNumber, String memberNumber);

    /**
     * 按维度编码、成员编码和范围（RangeEnum 的值）取成员，按树序；维度或成员不存在、范围未知时返回空列表
     */
    List<Member> getMember(String dimensionNumber, String memberNumber, int range);

    /** 按维度编码和成员id取成员 */
    Member getMember(String dimensionNumber, Long memberId);

    /** 业务模型各维度（编码）的视图id：业务模型未设视图的维度取基础视图 */
    Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId);

    /** 数据集各维度（编码）的视图id：按数据集所属业务模型取，同 getViewsByBusModelIncludeBase */
    Map<String, Long> getViewsByDataSet(Long datasetId);

    /** 维度成员：视图id不为空且非 0 时为视图成员，否则为维度全部成员；维度不存在返回空列表 */
    List<Member> getMembers(Long viewId, String dimNumber);

    /** 模型全部维度：编码 -> 维度（按维度顺序） */
    default Map<String, Dimension> getDimensionMap() {
        // Keyed by number in list order; if two dimensions share a number, the later one replaces
        // the earlier.
        Map<String, Dimension> map = new java.util.LinkedHashMap<>(16);
        for (Dimension dimension : getDimensionList()) {
            map.put(dimension.getNumber(), dimension);
        }
        return map;
    }

    /** 数据集的维度：编码 -> 维度（按维度顺序），数据集不存在返回空 */
    default Map<String, Dimension> getDimensionMap(Long datasetId) {
        Map<String, Dimension> map = new java.util.LinkedHashMap<>(16);
        for (Dimension dimension : getDimensionList(datasetId)) {
            // Null entries in the dataset's dimension list are skipped.
            if (dimension != null) {
                map.put(dimension.getNumber(), dimension);
            }
        }
        return map;
    }

    /** 视图中的成员（按成员id）：视图为空或 0 时同 getMember(dimensionNumber, memberId)，不在视图中返回 null */
    default Member getMember(String dimensionNumber, Long viewId, Long memberId) {
        // A null or 0 view falls back to the plain lookup by member id.
        if (viewId == null || viewId == 0L) {
            return getMember(dimensionNumber, memberId);
        }
        // Linear scan over the view's members; a null memberId never matches, so null is returned.
        for (Member member : getMembers(viewId, dimensionNumber)) {
            if (member.getId().equals(memberId)) {
                return member;
            }
        }
        return null;
    }
}

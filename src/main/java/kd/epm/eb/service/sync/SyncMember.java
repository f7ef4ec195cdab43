/*
 * Declares the pushes of model, dimension and member changes, each answering a boolean. Models,
 * dimensions and members are synced with an isAdd flag or removed by ids. Members also come as
 * arrays, as imported tree nodes with a parameter map, or as file-imported objects under a
 * dimension number, and updateVersion takes a model and a dimension id.
 */
package kd.epm.eb.service.sync;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

/**
 * 体系、维度、成员变化时同步到外部系统的服务（回答是否已同步）
 */
public interface SyncMember {

    boolean syncModel(DynamicObject model);

    boolean syncModel(DynamicObject model, boolean isAdd);

    boolean removeModel(Object model);

    boolean syncDimension(DynamicObject dimension, boolean isAdd);

    boolean removeDimension(Long modelId, Long dimensionId);

    boolean syncMember(DynamicObject member, boolean isAdd);

    boolean syncMembers(DynamicObject[] members, boolean isAdd);

    boolean removeMember(Long modelId, Long dimensionId, Long memberId);

    boolean syncImportMember(List<TreeNode> members, Map<String, Object> paramsMap);

    boolean syncFileImportMember(long modelId, String dimNumber, DynamicObject[] objs);

    boolean updateVersion(long modelId, long dimensionId);
}

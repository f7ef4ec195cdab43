/*
 * Implements SyncMember without any synchronisation. Each method only reports whether its key
 * argument is present: a non-null object, or an id that is not zero.
 */
package kd.epm.eb.service.sync;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

public class SyncMemberImpl implements SyncMember {
	@Override
	public boolean syncModel(DynamicObject model) {
		return model != null;
	}

	@Override
	public boolean syncModel(DynamicObject model, boolean isAdd) {
		return model != null;
	}

	@Override
	public boolean removeModel(Object model) {
		return model != null;
	}

	@Override
	public boolean syncDimension(DynamicObject dimension, boolean isAdd) {
		return dimension != null;
	}

	/**
	 * Only modelId is checked; dimensionId does not affect the result.
	 */
	@Override
	public boolean removeDimension(Long modelId, Long dimensionId) {
		return modelId != null;
	}

	@Override
	public boolean syncMember(DynamicObject member, boolean isAdd) {
		return member != null;
	}

	/**
	 * A non-null but empty array still returns true.
	 */
	@Override
	public boolean syncMembers(DynamicObject[] members, boolean isAdd) {
		return members != null;
	}

	/**
	 * Only modelId is checked; dimensionId and memberId are not used.
	 */
	@Override
	public boolean removeMember(Long modelId, Long dimensionId, Long memberId) {
		return modelId != null;
	}

	@Override
	public boolean syncImportMember(List<TreeNode> members, Map<String, Object> paramsMap) {
		return members != null;
	}

	/**
	 * Returns false only for a model id of 0; dimNumber and objs are not used.
	 */
	@Override
	public boolean syncFileImportMember(long modelId, String dimNumber, DynamicObject[] objs) {
		return modelId != 0;
	}

	@Override
	public boolean updateVersion(long modelId, long dimensionId) {
		return modelId != 0;
	}
	


}

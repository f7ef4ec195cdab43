/*
 * Holds the state of one model upgrade: EbModelMapping objects for the model, dimension,
 * permission, member and multi-language tables, a table-name prefix map, and the rows staged for
 * each group before they are written. It contains only fields with getters and setters and has no
 * logic. The collections start empty, while the mapping fields stay null until they are set.
 * Getters return the live collections, so callers fill them in place.
 */
package kd.epm.eb.service.modelUpgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 模型升级相关表映射及临时数据
 */
public class ModelUpgradeDao {

	//模型表映射
	private EbModelMapping modelMapping;

	/**
	 * Mapping for the dimension main table, alongside the rows staged in dimensionSave.
	 */
	private EbModelMapping dimensionMapping;

	//权限表映射
	private List<EbModelMapping> permMapping;

	//成员表映射
	private List<EbModelMapping> memberMapping;

	//多语言表映射
	private List<EbModelMapping> multiLanguageMapping;

	//表名前缀映射
	private Map<String, String> tableMapping;

	//模型临时数据
	private List<Object[]> modelSave = new ArrayList<>(16);

	//权限临时数据
	private Map<String, List<Object[]>> permSave = new HashMap<>(16);

	//维度主表临时数据
	private List<Object[]> dimensionSave = new ArrayList<>(16);

	//成员表逻辑表临时数据
	private Map<String, List<Object[]>> memberSave = new HashMap<>(16);

	//多语言表临时数据
	private Map<String, List<Object[]>> multiLanSave = new HashMap<>(16);


	/**
	 * Starts as an empty map of string keys to string sets; the shown code touches it only through
	 * its getter and setter.
	 */
	private Map<String, Set<String>> objects2 = new HashMap<>(16);



	public EbModelMapping getModelMapping() {
		return modelMapping;
	}

	public void setModelMapping(EbModelMapping modelMapping) {
		this.modelMapping = modelMapping;
	}

	public EbModelMapping getDimensionMapping() {
		return dimensionMapping;
	}

	public void setDimensionMapping(EbModelMapping dimensionMapping) {
		this.dimensionMapping = dimensionMapping;
	}

	public List<EbModelMapping> getPermMapping() {
		return permMapping;
	}

	public void setPermMapping(List<EbModelMapping> permMapping) {
		this.permMapping = permMapping;
	}

	public List<EbModelMapping> getMemberMapping() {
		return memberMapping;
	}

	public void setMemberMapping(List<EbModelMapping> memberMapping) {
		this.memberMapping = memberMapping;
	}

	public List<EbModelMapping> getMultiLanguageMapping() {
		return multiLanguageMapping;
	}

	public void setMultiLanguageMapping(List<EbModelMapping> multiLanguageMapping) {
		this.multiLanguageMapping = multiLanguageMapping;
	}

	public Map<String, String> getTableMapping() {
		return tableMapping;
	}

	public void setTableMapping(Map<String, String> tableMapping) {
		this.tableMapping = tableMapping;
	}

	/**
	 * Returns the list itself rather than a copy, so rows added by a caller are visible to every
	 * other holder.
	 */
	public List<Object[]> getModelSave() {
		return modelSave;
	}

	/**
	 * Replaces the whole list; rows staged in the previous list are no longer reachable through
	 * this object.
	 */
	public void setModelSave(List<Object[]> modelSave) {
		this.modelSave = modelSave;
	}

	public Map<String, List<Object[]>> getPermSave() {
		return permSave;
	}

	public void setPermSave(Map<String, List<Object[]>> permSave) {
		this.permSave = permSave;
	}

	public  List<Object[]> getDimensionSave() {
		return dimensionSave;
	}

	public void setDimensionSave( List<Object[]> dimensionSave) {
		this.dimensionSave = dimensionSave;
	}

	public Map<String, List<Object[]>> getMemberSave() {
		return memberSave;
	}

	public void setMemberSave(Map<String, List<Object[]>> memberSave) {
		this.memberSave = memberSave;
	}

	public Map<String, List<Object[]>> getMultiLanSave() {
		return multiLanSave;
	}

	public void setMultiLanSave(Map<String, List<Object[]>> multiLanSave) {
		this.multiLanSave = multiLanSave;
	}

	public Map<String, Set<String>> getObjects2() {
		return objects2;
	}

	public void setObjects2(Map<String, Set<String>> objects2) {
		this.objects2 = objects2;
	}
}

/*
 * Creates one member in a user-defined dimension tree (epm_userdefinedmembertree) from a string
 * map and reports the outcome as a short status string. createMember checks that required keys are
 * non-empty, resolves the model by its show number and the dimension by number within it, and
 * validates the new number's format and uniqueness. It then finds the named parent, creating it
 * under the dimension's root member if absent, and inside a transaction saves the member, bumps
 * the dimension and permission versions and pushes the dimension to OLAP via
 * ShrekOlapServiceHelper. Lookup and validation failures return a status string; failures inside
 * the transaction are rethrown.
 */
package kd.epm.eb.service.addMember;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;

public class AddMemberServiceImpl implements IAddMemberService {

	/**
	 * Fixed status values returned by createMember; checkParams and checkNumber can also return
	 * free-text messages such as "need name" or "number too long".
	 */
	private static final String SUCCESS = "success";
	private static final String EXIST = "exist";
	private static final String FAIL = "fail";
	private static final String MODEL_ERROR = "model error";
	private static final String DIMENSION_ERROR = "dimension error";
	private static final Log log = LogFactory.getLog(AddMemberServiceImpl.class);


	/**
	 * Keys that must be present and non-empty, checked in this order; only the first missing one
	 * is reported, e.g. a map lacking both name and parentName yields "need name".
	 */
	private static final String[] fields =  {"number", "name", "parentNumber", "parentName", "modelNumber", "dimensionNumber"};

	@Override
	public String createMember(Map<String, String> map) {


		log.info("AddMemberServiceImpl-Create-checkParams");
		String msg = checkParams(map);
		if(StringUtils.isNotEmpty(msg)){
			return msg;
		}
		String modelNumber = map.get("modelNumber");
		Long modelId = getModelId(modelNumber);
		// The lookups return 0L instead of null when nothing matches, so 0 marks a missing model
		// or dimension.
		if(modelId == 0L){
			log.info("AddMemberServiceImpl-Create-model error");
			return MODEL_ERROR;
		}
		String dimensionNumber = map.get("dimensionNumber");
		Long dimensionId = getDimensionId(modelId,dimensionNumber);
		if(dimensionId == 0L){
			log.info("AddMemberServiceImpl-Create-dimension error");
			return DIMENSION_ERROR;
		}
		String number = map.get("number");
		String numberMsg = checkNumber(modelId, number,dimensionId);
		if(StringUtils.isNotEmpty(numberMsg)){
			//编码不合规或已存在
			log.info("AddMemberServiceImpl-Create-"+numberMsg);
			return numberMsg;
		}
		//查询或创建parent使用
		DynamicObject parent = getOrCreateParentId(modelId, dimensionId, map.get("parentNumber"), map.get("parentName"),dimensionNumber);
		if(parent == null){
			log.info("AddMemberServiceImpl-Create-add parent fail");
			return FAIL;
		}

		//创建新成员
		String name = map.get("name");
		// Saving the member, updating versions and syncing OLAP share one transaction; any
		// RuntimeException marks it for rollback and is rethrown to the caller instead of turning
		// into FAIL.
		try (TXHandle txHandle = TX.required()) {
			try {
				creatMember(modelId, dimensionId, number, name, parent);
				log.info("AddMemberServiceImpl-CreateSuccess" + number + "-" + name);
				//更新维度版本
				CubeUtils.updateDimensionVersion(modelId,dimensionId);
				DimMembPermVerHelper.updateVer4MembChanged(null, modelId, dimensionId, "AddMemberServiceImpl-createMember");

				//获取模型缓存
				IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId, true);
				try {
					Model modelobj = orCreate.getModelobj();
					List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(modelId,dimensionNumber);
					//shrek同步
					ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelobj);
					ShrekOlapServiceHelper.updateDimension(modelobj, datasets, dimensionNumber, config);
				} catch (Exception e) {
					log.info("AddMemberServiceImpl-syncolap",e);
					// Wrapping in KDBizException turns checked sync failures into runtime
					// exceptions, so the outer catch rolls back the member save as well.
					throw new KDBizException(e.getMessage());
				}
			} catch (RuntimeException e) {
				txHandle.markRollback();
				throw e;
			}
		}
		return SUCCESS;
	}
	/**
	 * 查询parent，不存在则创建
	 */
	private DynamicObject getOrCreateParentId(Long modelId, Long dimensionId,String number,String name,String dimNumber) {
		//查询parent是否存在
		QFilter qf1 = new QFilter("model", "=", modelId);
		QFilter qf2 = new QFilter("dimension", "=", dimensionId);
		QFilter qf3 = new QFilter("number", "=", number);
		DynamicObject parent = QueryServiceHelper.queryOne("epm_userdefinedmembertree", "id,number,longnumber,level", new QFilter[]{qf1,qf2,qf3});
		if(parent != null){
			return parent;
		}else {
			//创建parent,并使用父级id
			log.info("AddMemberServiceImpl-beginCreate-createParent-"+ number + "-" +name);
			// The root is the member whose number equals the dimension number; without it no
			// parent can be created and the null return makes createMember answer FAIL.
			DynamicObject root = getRoot(modelId, dimensionId, dimNumber);
			if(root == null){
				log.info("AddMemberServiceImpl-beginCreate-root not exist-");
				return root;
			}
			DynamicObject newParent = creatMember(modelId, dimensionId, number, name, root);
			return newParent;
		}

	}

	/**
	 * 查找根节点
	 */
	private DynamicObject getRoot(Long modelId, Long dimensionId,String dimNumber) {
		QFilter qf1 = new QFilter("model", "=", modelId);
		QFilter qf2 = new QFilter("dimension", "=", dimensionId);
		QFilter qf3 = new QFilter("number", "=", dimNumber);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_userdefinedmembertree", "id,longnumber,level", new QFilter[]{qf1, qf2, qf3});
		return dynamicObject;
	}

	/**
	 * The child's longnumber and level derive from the parent: with parent longnumber "Dim!P1" at
	 * level 2 and number "M1", the result is "Dim!P1!M1" at level 3.
	 */
	private DynamicObject creatMember(Long modelId, Long dimensionId, String number, String name, DynamicObject parent) {

		DynamicObject object = BusinessDataServiceHelper.newDynamicObject("epm_userdefinedmembertree");
		//id唯一
		Long id = GlobalIdUtil.genGlobalLongId();
		dimMemberCommonProperties(object);
		object.set("id", id);

		object.set("number", number);
		object.set("name",name);
		object.set("parent", parent.getLong("id"));
		object.set("model", modelId);
		object.set("dimension",dimensionId);
		object.set("longnumber",parent.getString("longnumber") +"!"+ number);
		//基础数据类型
		object.set("datatype", "0");
		object.set("level",parent.getInt("level") + 1);
		//seq
		object.set("dseq", DimensionServiceHelper.getDSeq(parent.getLong("id"), "epm_userdefinedmembertree", "AddMemberServiceImpl"));
		SaveServiceHelper.save(new DynamicObject[]{object});
		//更新父亲isleaf
		DynamicObject object1 = BusinessDataServiceHelper.loadSingle(parent.get("id"), "epm_userdefinedmembertree");
		if(object1 != null && object1.getBoolean("isleaf")){
			object1.set("isleaf", "0");
			SaveServiceHelper.save(new DynamicObject[]{object1});
		}
		return object;
	}

	/**
	 * Sets the audit fields to the current user and one shared timestamp, plus the fixed defaults
	 * every member made here starts with, including being a leaf.
	 */
	private void dimMemberCommonProperties(DynamicObject object) {
		String userId = RequestContext.get().getUserId();
		Date now = TimeServiceHelper.now();
		object.set("modifier", userId);
		object.set("modifytime", now);
		object.set("status", "C");
		object.set("creator", userId);
		object.set("createtime", now);
		object.set("enable", "1");
		object.set("membersource", "4");
		object.set("isleaf", "1");
		//汇总符
		object.set("aggoprt", "1");
		//存储特征
		object.set("storagetype", "2");
	}

	/**
	 * 检查number是否符合规范：不重名不包含非法字符，不能以-开头
	 */
	private String checkNumber(Long modelId, String number, Long dimId) {
		if(number.length() > 50){
			return "number too long";
		}
		// Allowed characters are letters, digits, '-', '_' and '.'; the lookahead rejects a
		// leading '_', and the extra checks reject '..' anywhere or a leading '.' or '-'. For
		// example "a.b-1" passes, while "_a", "-a" and "a..b" fail.
		String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(number);
		if(!matcher.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-"))
			return "number is not standard";

		QFilter qf = new QFilter("model", "=", modelId);
		QFilter qf1 = new QFilter("dimension", "=", dimId);
		QFilter qf2 = new QFilter("number", "=", number);
		boolean exists = QueryServiceHelper.exists("epm_userdefinedmembertree", new QFilter[]{qf, qf1, qf2});
		return exists ? EXIST : "";
	}

	private Long getDimensionId(Long modelId, String dimNumber) {
		QFilter qf = new QFilter("model", "=", modelId);
		QFilter qf1 = new QFilter("number", "=", dimNumber);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[]{qf, qf1});
		if(dynamicObject == null){
			return 0L;
		}
		return dynamicObject.getLong("id");
	}

	private Long getModelId(String modelNumber) {
		// The model is matched on shownumber, so callers must pass the model's displayed number.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "id",
				new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
		if(dynamicObject == null){
			return 0L;
		}
		return dynamicObject.getLong("id");
	}

	private String checkParams(Map<String, String> map){
		for (String field : fields) {
			if(StringUtils.isEmpty(map.get(field))){
				return "need " + field;
			}
		}
		return "";
	}

}

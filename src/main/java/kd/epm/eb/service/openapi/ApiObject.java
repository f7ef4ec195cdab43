/*
 * Carries the inputs of one open API call together with the records looked up for them. Number
 * fields, members, saveData, filters and userNumber are request parameters marked with ApiParam,
 * while the transient fields hold resolved DynamicObjects and are skipped by Java serialization.
 * hasEbModel, hasAccount, getTime and getDt compute their value on the first call and keep it in a
 * private field that nothing resets. So model, dimNumber and dimension must be set before the
 * first call of the getter that reads them.
 */
package kd.epm.eb.service.openapi;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;

@ApiModel
public class ApiObject implements Serializable {

	private static final long serialVersionUID = 690068286264706365L;

	public transient DynamicObject model = null ;

	@ApiParam(value = "体系编码", required = true)
	public String modelNumber = null;

	public transient DynamicObject busModel = null ; //业务编码
	/**
	 * Starts at zero rather than null, so unboxing it is safe before any business model id is
	 * assigned.
	 */
	public Long busModelId = Long.valueOf(0L) ;

	@ApiParam(value = "业务编码编码")
	public String busModelNumber = null;

	// 多数据集过程使用
	public transient Map<String,DynamicObject> datasetMap= new HashMap<>() ;
	/**
	 * Both dataset maps start empty, but as transient fields they come back null after Java
	 * deserialization, because field initializers are not rerun for a Serializable class.
	 */
	public transient Map<Long,DynamicObject> datasetIdMap = new HashMap<>() ;

	@ApiParam(value = "数据集编码")
	public String datasetNumber = null;

	public transient DynamicObject view = null ;

	@ApiParam(value = "视图编码")
	public String viewNumber = null;

	/**
	 * 维度参数
	 */
	public transient DynamicObject dimension = null;
	public transient Dimension cacheDim= null ;

	@ApiParam(value = "维度编码", required = true)
	public String dimNumber = null;

	/**
	 * 此维度对应的币别信息
	 */
	@ApiParam(value = "币别")
	public String currencyNumber = null ;
	public transient DynamicObject currency = null ;

	/**
	 * 维度成员
	 */
	@ApiParam(value = "维度成员")
	public List<Map<String, Object>> members = null;
	public String[] dimensions = null ;

	@ApiParam(value = "保存数据")
	public List<Object[]> saveData = null;

	/**
	 * 成员过滤条件
	 */
	@ApiParam(value = "维度成员过滤条件")
	public Map<String,Set<String>> filters = null ;


	/**
	 * 用户编码
	 */
	@ApiParam(value = "用户编码")
	public String userNumber;


	/**
	 * Returns null while dimension is unset, and getDt passes that result on.
	 */
	public String getMemberModel() {
		if ( dimension != null ) {
			return dimension.getString("membermodel") ;
		}
		return null ;
	}

	private Boolean hasEb = null ;

	public boolean hasEbModel() {
		if ( hasEb == null ) {
			// Stored once; later changes to model do not change the answer.
			hasEb = BizModel.isEBByModel(model) ;
		}
		return hasEb ;
	}

	private Boolean hasAccount = null ;

	public boolean hasAccount() {
		if ( hasAccount == null ) {
			// Fixed by the dimNumber present at the first call; a null dimNumber gives false.
			hasAccount = SysDimensionEnum.Account.getNumber().equals(dimNumber) ;
		}
		return hasAccount ;
	}

	private Date time = null ;

	public Date getTime() {
		if (time == null) {
			// The first call fixes the timestamp, so every later call in the same object returns
			// that same Date.
			time = TimeServiceHelper.now() ;
		}
		return time ;
	}

	private DynamicObjectType dt = null ;
	public DynamicObjectType getDt() {
		if ( dt == null ) {
			// Depends on dimension already being set, since getMemberModel supplies the entity
			// name.
			dt = EntityMetadataCache.getDataEntityType(getMemberModel())	;
		}

		return dt ;
	}
}

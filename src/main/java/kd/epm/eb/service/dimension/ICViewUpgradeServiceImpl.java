/*
 * Copies organization views and members into views and members of each model's InternalCompany
 * dimension, as an upgrade step that runs in a new transaction. It first checks that the five
 * tables it uses exist. It then maps each model with report type '7' to its InternalCompany
 * dimension id and passes that map to three steps, in this order: base view, other views, then
 * view members. The order matters because the member step reads back the IC views that the two
 * view steps inserted into t_eb_dimensionview. Each step collects parameter arrays and writes them
 * in one batch.
 */
package kd.epm.eb.service.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ICMemberEnum;

public class ICViewUpgradeServiceImpl implements IUpgradeService {
	private static final Log log = LogFactory.getLog(ICViewUpgradeServiceImpl.class);
	
	/**
	 * 升级旧的往来组织视图数据到往来视图里
	 * @param modelIds
	 */
	private void upgradeICView(Map<Long, Long> modelIds) {
		// With no models there is nothing to copy, and the IN lists built below would be empty.
		if(modelIds.size() == 0) {
			return;
		}
		
		// 获取模型下的组织维度
		List<String> models = new ArrayList<>(16);
		List<String> dims = new ArrayList<>(16);
		for (Map.Entry<Long, Long> entry : modelIds.entrySet()) {
			models.add(String.valueOf(entry.getKey()));
		}
		StringBuilder entitySql = new StringBuilder();
		// The source views hang off each model's Entity dimension, so its ids are collected first.
		entitySql.append("select fid from t_eb_dimension where fnumber='Entity' and fmodelid in (");
		entitySql.append(String.join(",", models));
		entitySql.append(')');
		try(DataSet ds = DB.queryDataSet("queryEntity", DBRoute.of("epm"), entitySql.toString(), null)){
			while(ds != null && ds.hasNext()) {
				Row row = ds.next();
				dims.add(row.getString("fid"));
			}
		}
		// A model with no Entity dimension has no source views, so the step ends here.
		if(dims.size() == 0) {
			return;
		}
		/*
		 * 查询所有往来视图
		 */
		String viewSql = "select " + dimensionViewField() + " from t_eb_dimensionview where fnumber !='E001' and fdimensionid in (" + String.join(",", dims) + ")";
		// Holds one 18-value array per new view, in the column order of dimensionViewField.
		List<Object[]> paramList = new ArrayList<>(16);
		try(DataSet ds = DB.queryDataSet("queryView", DBRoute.of("epm"), viewSql, null);){
			while(ds != null && ds.hasNext()) {
				Row row = ds.next();
				// The view's model id looks up that model's InternalCompany dimension, so the copy
				// is attached to the IC dimension and not to Entity. A null result means an IC_
				// view with that number already exists, so the row is skipped.
				Object[] params = packageDimensionView(row, modelIds.get(row.getLong("fmodelid")),false);
				if(params != null) {
					paramList.add(params);
				}
			}
		}
		
		try {
			// 批量写入数据库
			String addViewSql =  "insert into t_eb_dimensionview(" + dimensionViewField() + ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// An insert failure in this step is only logged. It does not propagate the way it does
			// in upgradeBaseICView.
			if(paramList != null && paramList.size() > 0) {
				DB.executeBatch(DBRoute.of("epm"), addViewSql, paramList);
			} 
		}catch(Exception ex) {
			log.error(ex);
		}
	}
	
	/**
	 * 判断当前视图是否存在
	 * @param number
	 * @return
	 */
	private boolean queryIsExist(String number) {
		StringBuilder sb = new StringBuilder();
		sb.append("select fid from t_eb_dimensionview where fnumber = ?");
		// The match is on fnumber alone, across all models and dimensions. A view such as IC_E001
		// in any one model is therefore enough to return true.
		try(DataSet ds = DB.queryDataSet("queryExistView", DBRoute.of("epm"), sb.toString(), new Object[] {number})){
			if(ds == null || !ds.hasNext()) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	/**
	 * 升级旧的往来视图到往来视图的成员表里
	 * @param modelIds
	 */
	private void upgradeICViewMember(Map<Long, Long> modelIds) {
		// Maps IC dimension id to the ids of its non-base IC views. Each source member is inserted
		// once under every one of those views.
		if(modelIds.size() == 0) {
			return;
		}
		/*
		 * key：dimIds
		 * value：viewIds
		 */
		Map<Long, Set<Long>> viewMap = getViewMap(modelIds);
		// No IC views means no member would find a view, so the query is skipped.
		if(viewMap.size() == 0) {
			return;
		}
		// 获取当前所有的组织成员，不在这里判断组织，在后面判断
		List<String> numberList = ICMemberEnum.getAllNumber();
		StringBuilder queryICMember = new StringBuilder();
		// The query keeps only the numbers known to ICMemberEnum. Sorting by flevel ascending
		// makes every parent row come before its children, which the levelMap lookups below depend
		// on.
		String icSql = "select fid,fnumber,fmodifierid,flevel,fdimensionid,fmodelid from T_EB_STRUCTOFICENTITY where fnumber in('" + String.join("','", numberList) + "') and fmodelid in (";
		queryICMember.append(icSql);
		for (Long modelId: modelIds.keySet()) {
			queryICMember.append(modelId).append(",");
		}
		// This removes the trailing comma left by the loop. The list is never empty, because of
		// the size check above.
		queryICMember.deleteCharAt(queryICMember.length() - 1).append(") order by flevel asc");
		List<Object[]> paramList = new ArrayList<>(16);
		// 此map存储写入成员表里的id，用于子级找到父级
		// key：memberId
		// value:level,dimId,viewId
		Map<Long,String> levelMap = new LinkedHashMap<Long,String>();
		// levelMap is keyed by the new view-member id and holds the value "tag,dimId,viewId".
		// Level-1 members are stored with tag 2 and level-2 members with tag 3, so a child looks
		// for the tag one above its own level.
		try(DataSet ds = DB.queryDataSet("queryICMember", DBRoute.of("epm"), queryICMember.toString(), null)){
			while(ds != null && ds.hasNext()) {
				Row row = ds.next();
				// 不在枚举中的成员跳过
				ICMemberEnum ice = ICMemberEnum.getEnumByNumber(row.getString("fnumber"));
				// The row's number is checked against the enum again; a null means the row gets no
				// view member.
				if(ice == null) {
					continue;
				}
				// A member whose dimension has no IC view is left out.
				Set<Long> viewIds = viewMap.get(row.getLong("fdimensionid"));
				if(viewIds == null || viewIds.size() == 0) {
					continue;
				}
				for (Long viewId: viewIds) {
					// 一级成员作为根节点
					if(1 == row.getInteger("flevel")) {
						// Level-1 members become roots with parent 0. For example, in dimension
						// 100 and view 7 the new id A is stored as "2,100,7".
						Long id = packageViewMember(row, ice, paramList, 0L, viewId, row.getLong("fmodelid"), row.getLong("fdimensionid"));
						// 保存一级的id
						levelMap.put(id, "2," + row.getString("fdimensionid") + "," + viewId);
					} else if(2 == row.getInteger("flevel")) {
						// 父级id需要有2级组织+维度+视图才为唯一值
						Long parentId = -1L;
						// The scan is in insertion order and takes the first match. Continuing the
						// example, a level-2 row in dimension 100 and view 7 finds A and gets A as
						// its parent.
						for (Map.Entry<Long, String> entry : levelMap.entrySet()) {
							String[] arr = entry.getValue().split(",");
							if(arr[0].equals("2") && arr[1].equals(row.getString("fdimensionid")) && arr[2].equals(String.valueOf(viewId))) {
								parentId = entry.getKey();
								break;
							}
						}
						// If no matching level-1 member was inserted for this dimension and view,
						// the row is dropped.
						if(parentId != -1) {
							Long id = packageViewMember(row, ice, paramList, parentId, viewId, row.getLong("fmodelid"), row.getLong("fdimensionid"));
							levelMap.put(id, "3," + row.getString("fdimensionid") + "," + viewId);
						}
					} else {
						// 父级id需要有3级组织+维度+视图才为唯一值
						Long parentId = -1L;
						// Level-3 and deeper rows are never stored in levelMap. So a level-4 row
						// also attaches to the first level-2 member of the same dimension and
						// view.
						for (Map.Entry<Long, String> entry : levelMap.entrySet()) {
							String[] arr = entry.getValue().split(",");
							if(arr[0].equals("3") && arr[1].equals(row.getString("fdimensionid")) && arr[2].equals(String.valueOf(viewId))) {
								parentId = entry.getKey();
								break;
							}
						}
						if(parentId != -1) {
							packageViewMember(row, ice, paramList, parentId, viewId, row.getLong("fmodelid"), row.getLong("fdimensionid"));
						}
					}
				}
			}
		}
		
		try {
			// 批量写入数据库
			String addViewMemberSql =  "insert into t_eb_viewmember(" + viewMemberField() + ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// As in upgradeICView, a batch failure here is only logged.
			if(paramList != null && paramList.size() > 0) {
				DB.executeBatch(DBRoute.of("epm"), addViewMemberSql, paramList);
			} 
		}catch(Exception ex) {
			log.error(ex);
		}
	}
	
	/**
	 * dimIds,viewIds
	 * @param modelIds
	 * @return
	 */
	private Map<Long, Set<Long>> getViewMap(Map<Long, Long> modelIds){
		Map<Long, Set<Long>> viewIds = new HashMap<Long, Set<Long>>(16);
		List<String> dims = new ArrayList<>(16);
		for (Map.Entry<Long, Long> entry : modelIds.entrySet()) {
			dims.add(String.valueOf(entry.getValue()));
		}
		StringBuilder entitySql = new StringBuilder();
		// The base view IC_E001 is left out, so members go only under the views copied from
		// non-base organization views. modelIds values are IC dimension ids here, unlike the keys
		// used in the other IN lists.
		entitySql.append("select fid,fdimensionid from t_eb_dimensionview where fnumber !='IC_E001' and fdimensionId in (")
		         .append(String.join(",", dims)).append(')');
		try(DataSet ds = DB.queryDataSet("queryICView", DBRoute.of("epm"), entitySql.toString(), null);){
			while(ds != null && ds.hasNext()) {
				Row row = ds.next();
				// Groups view ids by dimension, creating the set on the first row seen for each
				// dimension.
				if(viewIds.get(row.getLong("fdimensionid")) == null) {
					Set<Long> set = new HashSet<Long>(16);
					set.add(row.getLong("fid"));
					viewIds.put(row.getLong("fdimensionid"), set);
				} else {
					viewIds.get(row.getLong("fdimensionid")).add(row.getLong("fid"));
				}
			}
		}
		return viewIds;
	}
	
	/**
	 * 封装ViewMember插入数据
	 * @param row
	 * @param icMemberEnum
	 * @param paramList
	 * @param parentId
	 * @param viewId
	 * @param modelId
	 * @param dimId
	 */
	private Long packageViewMember(Row row, ICMemberEnum icMemberEnum, List<Object[]> paramList, Long parentId, Long viewId, Long modelId, Long dimId) {
//		fid,fmemberid,fnumber,flongnumber,fname,fparentid,fviewid,fdimensionid,fmodelid,fmembersource,fisleaf,fdseq,flevel,faggoprt,fmodifier,fmodifydate,fenable,fstatus,fisoffsetentry,fisinnerorg,fisouterorg,fmergernode
		List<Object> ob = new ArrayList<>(16);
		// The id is returned so that callers can record it as the parent of deeper levels.
		Long id = DB.genGlobalLongId();
		ob.add(id);
		// fmemberid keeps the source row id from T_EB_STRUCTOFICENTITY. Number, name, level and
		// other member attributes come from the enum, not from the row.
		ob.add(row.get("fid"));
		ob.add(icMemberEnum.getNumber());
		ob.add(icMemberEnum.getLongnumber());
		ob.add(icMemberEnum.getName());
		ob.add(parentId);
		ob.add(viewId);
		ob.add(dimId);
		ob.add(modelId);
		// The constants from here to the end fill fmembersource, then fenable "1", fstatus "C" and
		// four "0" flags. They must stay in the order of viewMemberField, whose 22 columns match
		// the 22 placeholders.
		ob.add("0");
		ob.add(icMemberEnum.isLeaf());
		ob.add(icMemberEnum.getDseq());
		ob.add(icMemberEnum.getLevel());
		ob.add(icMemberEnum.getAggoprt());
		ob.add(row.get("fmodifierid"));
		ob.add(TimeServiceHelper.now());
		ob.add("1");
		ob.add("C");
		ob.add("0");
		ob.add("0");
		ob.add("0");
		ob.add("0");
		paramList.add(ob.toArray(new Object[0]));
		return id;
	}
	
	/**
	 * viewMemberField
	 * @return
	 */
	private String viewMemberField() {
		String field = "fid,fmemberid,fnumber,flongnumber,fname,fparentid,fviewid,fdimensionid,fmodelid,fmembersource,fisleaf,fdseq,flevel,faggoprt,fmodifier,fmodifydate,fenable,fstatus,fisoffsetentry,fisinnerorg,fisouterorg,fmergernode";
		return field;
	}
	
	/**
	 * 升级基准的往来组织基准视图
	 * @param modelIds
	 */
	private void upgradeBaseICView(Map<Long, Long> modelIds) {
		if(modelIds.size() == 0) {
			return;
		}
		// Selects each model's E001 view so that a base view IC_E001 can be created from it under
		// the IC dimension.
		StringBuilder queryExistEntiyView = new StringBuilder();
		String viewSql = "select " + dimensionViewField() + " from t_eb_dimensionview where fnumber='E001' and  fmodelid in (";
		queryExistEntiyView.append(viewSql);
		for (Long modelId: modelIds.keySet()) {
			queryExistEntiyView.append(modelId).append(",");
		}
		// This removes the trailing comma. The early return guarantees that at least one id was
		// appended.
		queryExistEntiyView.deleteCharAt(queryExistEntiyView.length() - 1).append(")");
		List<Object[]> paramList = new ArrayList<>(16);
		try(DataSet ds = DB.queryDataSet("queryView", DBRoute.of("epm"), queryExistEntiyView.toString(), null)){
			while(ds != null && ds.hasNext()) {
				Row row = ds.next();
				Object[] params = packageDimensionView(row, modelIds.get(row.getLong("fmodelid")), true);
				if(params != null) {
					paramList.add(params);
				}
			}
		}
		try {
			// 批量写入数据库
			String addViewSql =  "insert into t_eb_dimensionview(" + dimensionViewField() + ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			if(paramList != null && paramList.size() > 0) {
				DB.executeBatch(DBRoute.of("epm"), addViewSql, paramList);
			} 
		}catch(Exception ex) {
			log.error(ex);
			// Unlike the other two steps, this failure is rethrown, so the caller marks the
			// transaction for rollback.
			throw new RuntimeException(ex);
			
		}
	}
	
	/**
	 * 封装dimensionView插入数据
	 * @param row
	 * @param dimId 往来组织维度id
	 */
	private Object[] packageDimensionView(Row row, Long dimId, boolean isBase) {
		List<Object> ob = new ArrayList<>(16);
		ob.add(DB.genGlobalLongId());
		// The new number is the source number with prefix IC_; for example, E001 becomes IC_E001
		// and its long number "!IC_E001".
		String number = "IC_" + row.getString("fnumber");
		// An existing view with this number makes the method return null, which callers treat as
		// "skip this row". The id generated above is then discarded.
		if(queryIsExist(number)) {
			return null;
		} 
		ob.add(number);
		// Base views get a fixed localized name, while other views keep the source name.
		if(isBase) {
			ob.add(ResManager.loadKDString("往来组织基准视图", "ICViewUpgradeServiceImpl_0", "epm-eb-mservice", new Object[0]));
		} else {
			ob.add(row.get("fname"));
		}
		ob.add(row.get("fmodelid"));
		ob.add(dimId);
		ob.add(1);
		ob.add(1);
		ob.add("!" + number);
		ob.add("1");
		// This value fills fsource; it is "1" for the base view and "0" otherwise.
		if(isBase) {
			ob.add("1");
		} else {
			ob.add("0");
		}
		// These fill fparentid 0, fusage "0" and fbaseviewid 0, followed by the creator, modifier
		// and timestamps. There are 18 values in the order of dimensionViewField.
		ob.add(0L);
		ob.add("0");
		ob.add(0L);
		ob.add(row.get("fcreatorid"));
		ob.add(TimeServiceHelper.now());
		ob.add(row.get("fmodifierid"));
		ob.add(TimeServiceHelper.now());
		ob.add("");
		return  ob.toArray(new Object[0]);
	}
	
	/**
	 * dimensionViewField
	 * @return
	 */
	private String dimensionViewField() {
		// Shared by the SELECTs and the INSERT, so that copied rows and parameter arrays line up
		// column by column.
		String field = "fid,fnumber,fname,fmodelid,fdimensionid,flevel,fdseq,flongnumber,fisleaf,fsource,fparentid,fusage,fbaseviewid,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fdescription";
		return field;
	}
	
	/**
	 * 查询所有模型配置往来组织的维度id
	 * modelId，dimId
	 * @return
	 */
	private Map<Long,Long> queryModelAndDimIds(){
		Map<Long,Long> modelMaps = new HashMap<Long, Long>(16);
		List<String> modelIds = new ArrayList<>(16);
		// Only models whose freporttype is '7' are upgraded.
		try(DataSet ds = DB.queryDataSet("queryModel", DBRoute.of("epm"), "select fid from t_eb_model where freporttype='7'", null);){
			while(ds != null && ds.hasNext()) {
				Row row = ds.next();
				modelIds.add(row.getString("fid"));
			}
		}
		if(modelIds.size() == 0) {
			return modelMaps;
		}
		String ids = String.join(",", modelIds);
		String sql = "select fid,fmodelid from t_eb_dimension where fnumber ='InternalCompany' and fmodelid in (" + ids + ")";
		try(DataSet ds = DB.queryDataSet("queryICDim", DBRoute.of("epm"), sql, null);){
			while(ds != null && ds.hasNext()) {
				Row row = ds.next();
				// If a model had more than one InternalCompany dimension, the last row read would
				// win.
				modelMaps.put(row.getLong("fmodelid"), row.getLong("fid"));
			}
		}
		return modelMaps;
	}
	
	/**
	 * 判断是否有表存在
	 * @return 不存在的表名，全部存在时返回空串
	 */
	private String checkTableExist() {
		// Tables are checked in a fixed order, and the first missing one is reported.
		if(!DB.exitsTable(DBRoute.of("epm"), "t_eb_dimension")) {
			return "t_eb_dimension";
		}
		if(!DB.exitsTable(DBRoute.of("epm"), "t_eb_model")) {
			return "t_eb_model";
		}
		if(!DB.exitsTable(DBRoute.of("epm"), "t_eb_dimensionview")) {
			return "t_eb_dimensionview";
		}
		if(!DB.exitsTable(DBRoute.of("epm"), "t_eb_viewmember")) {
			return "t_eb_viewmember";
		}
		if(!DB.exitsTable(DBRoute.of("epm"), "T_EB_STRUCTOFICENTITY")) {
			return "T_EB_STRUCTOFICENTITY";
		}
		return "";
	}

	@SuppressWarnings("resource")
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// Every step's writes share this new transaction. It is rolled back only when an exception
		// reaches the catch block below.
		TXHandle tx = TX.requiresNew("BgmdCTViewUpgrade");
		try {
			String msg = this.checkTableExist();
			// An empty string means every table is present.
			if (StringUtils.isEmpty(msg)) {
				// modelId,dimId
				Map<Long,Long> modelIds = queryModelAndDimIds();
				// 新增多个视图关联的基准视图
				this.upgradeBaseICView(modelIds);
				// 旧视图的数据迁移到视图表里
				this.upgradeICView(modelIds);
				// 升级旧视图的组织成员数据
				this.upgradeICViewMember(modelIds);
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setLog("table " + msg + " does't exist, so don't need upgrade.");
			}
		} catch (Exception e) {
			result.setSuccess(false);
			// The message goes into the log and the stack trace into the error info, one frame per
			// CRLF-terminated line.
			StackTraceElement[] arr = e.getStackTrace();
			StringBuilder sb = new StringBuilder();
			for(StackTraceElement ele : arr) {
				sb.append(ele.toString()).append("\r\n");
			}
			result.setLog(e.getMessage());
			result.setErrorInfo(sb.toString());
			tx.markRollback();
		} finally {
			if (tx != null) {
				// The handle is always closed, which commits unless markRollback was called.
				tx.close();
			}
		}
		return result;

	}

}

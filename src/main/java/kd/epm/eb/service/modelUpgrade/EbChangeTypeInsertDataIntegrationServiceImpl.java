/*
 * For every model whose freporttype is '4', this upgrade hook makes sure the change-type tree has
 * a ControlChanges member and a DataIntegration member under EBChanges, and moves Occupation and
 * Execute under ControlChanges. Rows that already exist are reused; missing ones are queued as
 * inserts together with a zh_CN name row. The first loop only gathers batch parameters. After it,
 * rows numbered ActuerChanges are deleted, the members and names are inserted, and the children
 * are re-parented, all in one required transaction. A second loop then creates the two members in
 * the cube for each model, and a failure there is only logged.
 */
package kd.epm.eb.service.modelUpgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

public class EbChangeTypeInsertDataIntegrationServiceImpl implements IUpgradeService {
	
	private static final Log log = LogFactory.getLog(EbChangeTypeInsertDataIntegrationServiceImpl.class);
	/**
	 * Used by the three read queries below; the write helpers resolve their own route by name.
	 */
	private static final DBRoute epm = BgBaseConstant.epm;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
    	
    	UpgradeResult upgradeResult = new UpgradeResult();
    	List<Object[]> list = new ArrayList<Object[]>(16);
    	List<Object[]> updateList = new ArrayList<Object[]>(16);
    	List<Object[]> insertLaList = new ArrayList<Object[]>(16);
    	String number_c = "ControlChanges";
    	Date now = TimeServiceHelper.now();
    	Dimension dimension = null;
    	String tableName = "t_eb_structofchangetype";
    	String tableName_l = "t_eb_structofchangetype_l";
    	String occNumber = "Occupation";
    	String exeNumber = "Execute";
    	
    	// Every delete, insert and update below joins this transaction, so one exception in the
    	// first loop or in the batch writes rolls all of them back together.
    	TXHandle required = TX.required("EbChangeTypeInsertDataIntegrationServiceImpl");
		try {
			
			Map<String, String> allEbModel = getAllEbModel();
	    	for (Map.Entry<String, String> map : allEbModel.entrySet()) {
	    		
	    		// The creator id fills both creator and modifier columns of new rows; a value that
	    		// is not numeric becomes 0.
	    		Long userId = Convert.toLong(map.getValue(), 0L);
	    		// The key has the form "fid!!fnumber" from getAllEbModel; a non-numeric fid throws
	    		// here and aborts the whole upgrade through the outer catch.
	    		Long modelId = Long.valueOf(map.getKey().split("!!")[0]);
	    		dimension = getDimension(modelId, SysDimensionEnum.ChangeType.getNumber());
	    		// getParentMem returns "" when no row matches, so models without an EBChanges
	    		// member are skipped.
	    		String parent = getParentMem(modelId, "EBChanges");
	    		if (StringUtils.isEmpty(parent)) {
					continue;
				}
	    		// For example "123!!EBChanges" gives parentId 123 and parentNumber "EBChanges";
	    		// the long number becomes the prefix of every new long number.
	    		String[] split = parent.split("!!");
	    		if (split.length < 2) {
					continue;
				}
	    		Long parentId = Convert.toLong(split[0], 0L);
	    		String parentNumber = split[1];
	    		if (dimension == null) {
					continue;
				} 
	    		
				// The member id and the name-row id are drawn for every model, even when
				// ControlChanges already exists and they go unused.
				Long id = DBServiceHelper.genGlobalLongId();
				String controlChanges = getParentMem(modelId, number_c);
				String[] idLa = DBServiceHelper.genStringIds(tableName_l, 1);
				if (StringUtils.isEmpty(controlChanges)) {
					// Values map by position to the getFiled columns, for example fseq 1, fstatus
					// "C", flevel 3 and fisleaf false; reordering either side breaks the insert.
					list.add(new Object [] {id, number_c, parentNumber + "!" + number_c, modelId, parentId, dimension.getId(), 1, "C", userId, now, userId, now, 3, false, "5", "0", "1", "4", "1"});
	    			insertLaList.add(new Object [] {idLa[0], id, "zh_CN", ResManager.loadKDString("预算控制", "EbChangeTypeInsertDataIntegrationServiceImpl_0", "epm-eb-mservice", new Object[0])});
	    			// This rebuilds the "id!!longnumber" shape that getParentMem returns, so new
	    			// and existing members are handled alike; id 77 under "EBChanges" gives
	    			// "77!!EBChanges!ControlChanges".
	    			controlChanges  = id + "!!" + parentNumber + "!" + number_c;
				} 
				String[] split2 = controlChanges.split("!!");
				if (split2.length < 2) {
					continue;
				}
	    			
	    		// Parameters follow the updateRows order of long number, parent id, fnumber,
	    		// model; this gives "EBChanges!ControlChanges!Occupation" with parent 77, and
	    		// updateRows also sets flevel to 4.
	    		updateList.add(new Object [] {split2[1] + "!" + occNumber, Convert.toLong(split2[0], 0L), occNumber, modelId}); 
	    		
	    		updateList.add(new Object [] {split2[1] + "!" + exeNumber, Convert.toLong(split2[0], 0L), exeNumber, modelId}); 
	    		
	    		long id1 = DBServiceHelper.genGlobalLongId();
	    		String actureChanges = getParentMem(modelId, "DataIntegration");
	    		String[] idLa1 = DBServiceHelper.genStringIds(tableName_l, 1);
	    		if (StringUtils.isEmpty(actureChanges)) {
	    			// DataIntegration is inserted as a leaf with fseq 3, and nothing is
	    			// re-parented under it.
	    			list.add(new Object [] {id1, "DataIntegration", parentNumber + "!" + "DataIntegration", modelId, parentId, dimension.getId(), 3, "C", userId, now, userId, now, 3, true, "5", "0", "1", "4", "1"});
	    			insertLaList.add(new Object [] {idLa1[0], id1, "zh_CN", ResManager.loadKDString("数据采集", "EbChangeTypeInsertDataIntegrationServiceImpl_1", "epm-eb-mservice", new Object[0])});
				}
	    		
			}
	    	
	    	// The updates run after the inserts so that a newly inserted ControlChanges row
	    	// already exists when Occupation and Execute are pointed at its id.
	    	deleteRows(tableName);
	    	insertRows(getFiled(), tableName, list);
	    	insertLaRows(getLaFiled(), tableName_l, insertLaList);
	    	
	    	updateRows(tableName, updateList);
	    	
	    	// The dimension variable still holds the value last assigned in the first loop; a
	    	// lookup happens here only if it is null.
	    	for (Map.Entry<String, String> map : allEbModel.entrySet()) {
	    		String modelMessage = map.getKey();
	    		String[] split = modelMessage.split("!!");
	    		if (split.length < 2) {
					continue;
				}
	    		if (dimension == null) {
	    			String modelId = split[0];
	    			dimension = getDimension(Long.valueOf(modelId), SysDimensionEnum.ChangeType.getNumber());
				}
				// Each createMember failure is caught on its own and written to the result log, so
				// it neither stops the loop nor rolls back the transaction.
				if (dimension != null) {
					try {
						OlapServiceHelper.createMember(split[1], dimension.getNumber(), number_c);
					}catch (Exception e) {
						log.error(e);
						upgradeResult.setLog(split[1]+number_c+e.getMessage());
					}
					try {
						OlapServiceHelper.createMember(split[1], dimension.getNumber(), "DataIntegration");
					}catch (Exception e) {
						log.error(e);
						upgradeResult.setLog(split[1]+"DataIntegration"+e.getMessage());
					}
				}
			}
	    	
	    	upgradeResult.setSuccess(true);
		} catch (Exception e) {
			log.error(e);
			required.markRollback();
			upgradeResult.setSuccess(false);
            upgradeResult.setLog(e.getMessage());
		} finally {
			required.close();
		}
    	
        return upgradeResult;
    }

    
    /**
     * Returns the models with freporttype '4', keyed "fid!!fnumber" with the creator id as the
     * value; the map is empty when there are no such rows.
     */
    public static Map<String, String> getAllEbModel() {
    	Map<String, String> map = new HashMap<String, String>();
    	
    	DataSet ds = DB.queryDataSet("EbChangeTypeInsertDataIntegrationServiceImpl", epm, "select fid,fnumber,fcreatorid from t_eb_model where freporttype = '4'", null);
    	try {
    		while (ds != null && ds.hasNext()) {
    			Row row = ds.next();
    			map.put(row.getString("fid") + "!!" + row.getString("fnumber"), row.getString("fcreatorid"));
    		}
    	} finally {
    		if (ds != null) {
    			ds.close();
    		}
    	}
    	
    	return map;
	}
    
    
    /**
     * Returns null when the model has no dimension with that number; if several rows match, the
     * last one read wins; the name is left empty.
     */
    public static Dimension getDimension(Long modelid, String changeType) {
    	Dimension dimension = null;
    	
    	DataSet ds = DB.queryDataSet("EbChangeTypeInsertDataIntegrationServiceImpl", epm, "select fid,fnumber from t_eb_dimension where fmodelid = ? and fnumber = ?", new Object[]{modelid, changeType});
    	try {
				while (ds != null && ds.hasNext()) {
					Row row = ds.next();
					dimension = new Dimension(row.getLong("fid"), "", row.getString("fnumber"));
				}
		} finally {
			if (ds != null) {
				ds.close();
			}
	    }
			
    	return dimension;
	}
    
    
    /**
     * Returns "fid!!flongnumber", or "" when nothing matches; if several rows match, the last one
     * read wins.
     */
    public static String getParentMem(Long modelId, String number) {
    	String idAndLongnumber = "";
    	DataSet ds = DB.queryDataSet("EbChangeTypeInsertDataIntegrationServiceImpl", epm, "select fid,flongnumber from t_eb_structofchangetype where fmodelid = ? and fnumber = ?", new Object[]{modelId, number});
    	try {
				while (ds != null && ds.hasNext()) {
					Row row = ds.next();
					idAndLongnumber = row.getString("fid") + "!!" + row.getString("flongnumber");
				}
		} finally {
			if (ds != null) {
				ds.close();
			}
	    }
    	
    	return idAndLongnumber;
	}
    
    
    /**
     * Nineteen columns, in the same order as the values in the parameter arrays built in
     * beforeExecuteSqlWithResult.
     */
    public static String getFiled(){
     	final StringBuilder field = new StringBuilder(); 
     	//t_eb_structofchangetype
     	field.append("fid").append(",");
     	field.append("fnumber").append(",");
     	field.append("flongnumber").append(",");
     	field.append("fmodelid").append(",");
     	field.append("fparentid").append(",");
     	field.append("fdimensionid").append(",");
     	field.append("fseq").append(",");
     	field.append("fstatus").append(",");
     	field.append("fmodifierid").append(",");
     	field.append("fmodifytime").append(",");
     	field.append("fcreatorid").append(",");
     	field.append("fcreatetime").append(",");
     	field.append("flevel").append(",");
     	field.append("fisleaf").append(",");
     	field.append("fchangeway").append(",");
     	field.append("fdatatype").append(",");
     	field.append("faggoprt").append(",");
     	field.append("fmembersource").append(",");
     	field.append("fenable");
     	return field.toString();
    }
    
    
    /**
     * Name-row columns: row id, member id, locale and display name, matching the four values in
     * each insertLaList entry.
     */
    public static String getLaFiled(){
     	final StringBuilder field = new StringBuilder(); 
     	//t_eb_structofchangetype_l
     	field.append("fpkid").append(",");
     	field.append("fid").append(",");
     	field.append("flocaleid").append(",");
     	field.append("fname");
     	return field.toString();
    }

	
    /**
     * Adds one placeholder per comma-separated column, so four columns give "values(?,?,?,?)"; a
     * null or empty list runs no SQL.
     */
    public static void insertRows(final String fieldStr, final String ebTableName, final List<Object[]> paramsList) {
		if ((paramsList != null) && (!paramsList.isEmpty())) {
			final StringBuilder sql = new StringBuilder();
			sql.append("insert into ").append(ebTableName).append("(").append(fieldStr).append(") values(");
			int length = fieldStr.split(",").length;
			for (int i = 0; i < length; i++) {
				sql.append("?,");
			}
			sql.deleteCharAt(sql.length() - 1).append(")");
			DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
			} else {
				return;
			}
	}
    
    
    /**
     * Every parameter array must hold the new long number, the parent id, the member number and
     * the model id, in that order.
     */
    public static void updateRows(final String ebTableName, final List<Object[]> paramsList) {
    	if ((paramsList != null) && (!paramsList.isEmpty())) {
    		final StringBuilder sql = new StringBuilder();
    		sql.append("update  ").append(ebTableName).append("  set flongnumber = ?,fparentid = ?,flevel = '4' where fnumber = ? and fmodelid = ?");
    		DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
    		} else {
    			return;
    		}
    	}
    
    
	/**
	 * Builds its statement the same way as insertRows, with the placeholder count taken from the
	 * column list.
	 */
	public static void insertLaRows(final String fieldStr, final String ebTableName, final List<Object []> paramsList) {
		if ((paramsList != null) && (!paramsList.isEmpty())) {
			final StringBuilder sql = new StringBuilder();
			sql.append("insert into ").append(ebTableName).append("(").append(fieldStr).append(") values(");
			int length = fieldStr.split(",").length;
			for (int i = 0; i < length; i++) {
				sql.append("?,");
			}
			sql.deleteCharAt(sql.length() - 1).append(")");
			DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
			} else {
				return;
			}
	}
	
	
	/**
	 * Runs across every model and runs even when there is nothing to insert.
	 */
	public static void deleteRows(final String ebTableName) {
		final StringBuilder sql = new StringBuilder();
		sql.append("delete from   ").append(ebTableName).append("   where fnumber = 'ActuerChanges'");
		DB.execute(DBRoute.of("epm"), sql.toString());
	}

}

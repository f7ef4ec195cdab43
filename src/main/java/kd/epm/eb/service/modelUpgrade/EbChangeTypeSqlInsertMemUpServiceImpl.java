/*
 * For each model returned by ChangeTypeUpUtils.getAllEbModel, this upgrade hook makes sure
 * ControlChanges and ActualChanges members exist under EBChanges, and moves Occupation and Execute
 * under ControlChanges. The shared ChangeTypeUpUtils helpers do the lookups and the batch SQL.
 * Missing members and their zh_CN names are collected first, then written in one required
 * transaction in this order: delete, insert, insert names, update. Members are then created in the
 * cube for each model, and those failures only go into the result log.
 */
package kd.epm.eb.service.modelUpgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.ChangeTypeUpUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

public class EbChangeTypeSqlInsertMemUpServiceImpl implements IUpgradeService {
	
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
    	
    	TXHandle required = TX.required("EbChangeTypeSqlInsertMemUpServiceImpl");
		try {
			
			Map<String, String> allEbModel = ChangeTypeUpUtils.getAllEbModel();
	    	for (Map.Entry<String, String> map : allEbModel.entrySet()) {
	    		
	    		Long userId = IDUtils.toLong(map.getValue());
	    		Long modelId = IDUtils.toLong(map.getKey().split("!!")[0]);
	    		
	    		dimension = ChangeTypeUpUtils.getDimension(modelId, SysDimensionEnum.ChangeType.getNumber());
	    		
	    		String parent = ChangeTypeUpUtils.getParentMem(modelId, "EBChanges");
	    		
	    		// Models that have no ChangeType dimension or no EBChanges member are skipped.
	    		if (dimension == null || parent == null) {
					continue;
				} 
	    		
	    		Long parentId = IDUtils.toLong(parent.split("!!")[0]);
	    		// No length check here: a value without "!!" throws, which rolls back the whole
	    		// run.
	    		String parentNumber = parent.split("!!")[1];
	    		
	    		Long id = DBServiceHelper.genGlobalLongId();
	    		String controlChanges = ChangeTypeUpUtils.getParentMem(modelId, number_c);
	    		String[] idLa = DBServiceHelper.genStringIds(tableName_l, 1);
	    		if (controlChanges == null) {
	    			list.add(new Object [] {id, number_c, parentNumber + "!" + number_c, modelId, parentId, dimension.getId(), 1, "C", userId, now, userId, now, 3, false, "5", "0", "1", "4", "1"});
	    			insertLaList.add(new Object [] {idLa[0], id, "zh_CN", ResManager.loadKDString("预算控制", "EbChangeTypeInsertMemUpServiceImpl_0", "epm-eb-mservice", new Object[0])});
	    			// Same "id!!longnumber" shape as a stored member, so the two update rows below
	    			// work for new and existing ControlChanges alike.
	    			controlChanges  = id + "!!" + parentNumber + "!" + number_c;
	    			}
	    			
	    		updateList.add(new Object [] {controlChanges.split("!!")[1] + "!" + occNumber, IDUtils.toLong(controlChanges.split("!!")[0]), occNumber, modelId}); 
	    		
	    		updateList.add(new Object [] {controlChanges.split("!!")[1] + "!" + exeNumber, IDUtils.toLong(controlChanges.split("!!")[0]), exeNumber, modelId}); 
	    		
	    		Long id1 = DBServiceHelper.genGlobalLongId();
	    		String actureChanges = ChangeTypeUpUtils.getParentMem(modelId, "ActualChanges");
	    		String[] idLa1 = DBServiceHelper.genStringIds(tableName_l, 1);
	    		if (actureChanges == null) {
	    			// ActualChanges is inserted as a leaf with fseq 2; fields follow the
	    			// ChangeTypeUpUtils.getFiled order.
	    			list.add(new Object [] {id1, "ActualChanges", parentNumber + "!" + "ActualChanges", modelId, parentId, dimension.getId(), 2, "C", userId, now, userId, now, 3, true, "5", "0", "1", "4", "1"});
	    			insertLaList.add(new Object [] {idLa1[0], id1, "zh_CN", ResManager.loadKDString("实际数初始化", "EbChangeTypeInsertMemUpServiceImpl_1", "epm-eb-mservice", new Object[0])});
				}
	    		
			}
	    	
	    	// The updates run after the inserts so that a newly inserted ControlChanges row
	    	// already exists when Occupation and Execute are re-parented to it.
	    	ChangeTypeUpUtils.deleteRows(tableName);
	    	ChangeTypeUpUtils.insertRows(ChangeTypeUpUtils.getFiled(), tableName, list);
	    	ChangeTypeUpUtils.insertLaRows(ChangeTypeUpUtils.getLaFiled(), tableName_l, insertLaList);
	    	
	    	ChangeTypeUpUtils.updateRows(tableName, updateList);
	    	
	    	for (Map.Entry<String, String> map : allEbModel.entrySet()) {
	    		String modelMessage = map.getKey();
	    		// The dimension variable carries over from the first loop; it is looked up again
	    		// only when null.
	    		if (dimension == null) {
	    			Long modelId = IDUtils.toLong(map.getKey().split("!!")[0]);
	    			dimension = ChangeTypeUpUtils.getDimension(modelId, SysDimensionEnum.ChangeType.getNumber());
				}
				// Each cube member is attempted separately; a failure is written to the result log
				// and does not roll back the database changes.
				try {
					OlapServiceHelper.createMember(modelMessage.split("!!")[1], dimension.getNumber(), number_c);
				}catch (Exception e) {
					upgradeResult.setLog(modelMessage.split("!!")[1]+number_c+e.getMessage());
				}
				try {
					OlapServiceHelper.createMember(modelMessage.split("!!")[1], dimension.getNumber(), "ActualChanges");
				}catch (Exception e) {
					upgradeResult.setLog(modelMessage.split("!!")[1]+"ActualChanges"+e.getMessage());
				}
			}
	    	
	    	upgradeResult.setSuccess(true);
		} catch (Exception e) {
			// Undoes the delete, the inserts and the updates made in this transaction.
			required.markRollback();
			upgradeResult.setSuccess(false);
            upgradeResult.setLog(e.getMessage());
		} finally {
			required.close();
		}
    	
        return upgradeResult;
    }

}

/*
 * Writes caller-supplied rows into a model, either as a full save or, if setIncrement(true) was
 * called beforehand, as an incremental save. After verify checks the parameters, models where
 * hasEbModel holds receive each row through a Shrek save handle. Other models get their rows
 * turned into cells and sent in a single SaveRequest to OlapCommService. Every call ends with
 * destory, whether or not the save succeeds.
 */
package kd.epm.eb.service.openapi.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.service.openapi.ApiObject;
import kd.epm.eb.service.openapi.impl.AbstractImpl;

import org.jetbrains.annotations.NotNull;

public class ShrekSaveImpl extends AbstractImpl{

	public static ShrekSaveImpl get(@NotNull LogStats stats) {
		
		return new ShrekSaveImpl(stats);
	}
	
	protected ShrekSaveImpl(@NotNull LogStats stats) {
		
		super(stats);
	}
	
	/**
	 * Defaults to false, so an instance from get performs a full save unless setIncrement(true) is
	 * called before save.
	 */
	private boolean increment = false;
	
	public ShrekSaveImpl setIncrement(boolean increment) {
		this.increment = increment;

		return this;
	}
	
	public boolean isIncrement() { return this.increment;}

	public void save(Map<String, Object> params) {
		
		try {
			$save(params);
		}finally {
			destory();
		}
	}

	private final static String[] compelKeys = {
			"modelNumber", "datasetNumber",
			"dimensions", "shrekSaveData"};
	
	private void $save(Map<String, Object> params) {
		
		ApiObject apiObject = verify(params, compelKeys, AbstractImpl.Type.UPDATE, true);
		
		// A missing model, dimension list or set of rows ends the call silently with nothing
		// written.
		if (apiObject.model == null || apiObject.dimensions == null || apiObject.saveData == null) {
			return;
		}
		
		getStats().addInfo("begin-save-shrek.");
		
		Long modelId = apiObject.model.getLong("id");
		
		if(apiObject.hasEbModel()){
			IShrekSave shrekSave = null;
			try{
				if(isIncrement()){
					getStats().addInfo("eb-isIncrementSave.");
					shrekSave = EbShrekOlapServiceHelper.saveDataByIncrement(Model.of(apiObject.model), apiObject.dimensions, ShrekIdCodeUtils.getDefaultIdCodes(getStats()));
				}else {
					getStats().addInfo("eb-save.");
					shrekSave = EbShrekOlapServiceHelper.saveData(Model.of(apiObject.model), apiObject.dimensions, ShrekIdCodeUtils.getDefaultIdCodes(getStats()));
				}
				// Rows are added in order, each against the dimension list the handle was opened
				// with.
				for(Object[] data : apiObject.saveData){
					shrekSave.addValues(data);
				}
			}finally {
				// The handle is closed in finally, so it is released even if adding a row fails.
				if(shrekSave != null){
					shrekSave.close();
				}
			}
		}else {
			DynamicObject dataset = apiObject.datasetMap.get(apiObject.datasetNumber);

			Long datasetId = dataset.getLong("id");
			
			List<BGCell> cells = new ArrayList<>(apiObject.saveData.size());
			// Each row is paired with the same dimension list to build one BGCell, so N rows give
			// N cells in a single request.
			apiObject.saveData.forEach(d -> cells.add(BGCells.of(d, Arrays.asList(apiObject.dimensions))));
			if(isIncrement()){
				OlapCommService.getInstance().saveIncr(new SaveRequest(modelId, datasetId, cells));
			}else {
				OlapCommService.getInstance().save(new SaveRequest(modelId, datasetId, cells));
			}
		}
		getStats().add("end-save-shrek.");
	}
}

/*
 * Reads cube data for a model and dataset and returns it as rows, where the first row of any
 * non-empty result holds the dimension numbers in column order. query checks the parameters
 * through the inherited verify method. When hasEbModel holds, it then streams rows from a Shrek
 * reader; otherwise it goes through OlapCommService after widening every unfiltered dimension to
 * all its members. query always calls destory in a finally block, so each instance is meant for a
 * single call, as created by get.
 */
package kd.epm.eb.service.openapi.data;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.service.openapi.ApiObject;
import kd.epm.eb.service.openapi.impl.AbstractImpl;

import org.jetbrains.annotations.NotNull;

public class ShrekQueryImpl extends AbstractImpl{

	public static ShrekQueryImpl get(@NotNull LogStats stats) {
		
		return new ShrekQueryImpl(stats);
	}
	
	protected ShrekQueryImpl(@NotNull LogStats stats) {
		
		super(stats);
	}

	public List<Object[]> query(Map<String, Object> params) {
		
		List<Object[]> result;
		try {
			result = $query(params);
		}finally {
			destory();
		}
		return result;
	}

	/**
	 * Key list handed to verify together with the QUERY type.
	 */
	private final static String[] compelKeys = {
			"modelNumber", "datasetNumber", "shrekQueryData"};
	
	private List<Object[]> $query(Map<String, Object> params) {
		
		ApiObject apiObject = verify(params, compelKeys, AbstractImpl.Type.QUERY, true);
		
		List<Object[]> values = new LinkedList<>();
		// A null model or null filter set yields an empty list with no header row, not an error.
		if (apiObject.model == null || apiObject.filters == null) {
			return values;
		}
		
		getStats().addInfo("begin-reader-data.");
		if(apiObject.hasEbModel()){
			values.addAll(queryEbData(apiObject));
		}else {
			// 数据中心模型数据
			values.addAll(queryData(apiObject));
		}
		getStats().addInfo("end-reader-data.");
		return values;
	}
	
	private List<Object[]> queryData(@NotNull ApiObject apiObject){
		List<Object[]> values = new LinkedList<>();

		// Header row: the dimension numbers, in the same column order as every cell row added
		// below.
		values.add(apiObject.dimensions);
		// 1.解析参数,补齐过滤器并查询
		Long modelId = apiObject.model.getLong("id");
		Long datasetId = apiObject.datasetMap.get(apiObject.datasetNumber).getLong("id");
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Map<String, Long> views = modelCacheHelper.getViewsByDataSet(datasetId);
		List<String> dims = Arrays.asList(apiObject.dimensions);
		// A dimension with no filter is widened to all members in that dimension's view for this
		// dataset. The widened set is written back into apiObject.filters, so the request carries
		// a member set for every requested dimension.
		for (String dim : dims) {
			Set<String> memberNumbers = apiObject.filters.get(dim);
			if(memberNumbers == null){
				List<Member> members = modelCacheHelper.getMembers(views.get(dim), dim);
				// For Account, only members whose dataset id equals this dataset are kept, so an
				// account tied to another dataset is dropped. Other dimensions take all of their
				// members.
				if(SysDimensionEnum.Account.getNumber().equals(dim)){
					// 账户按数据集过滤
					memberNumbers = members.stream().filter(e -> IDUtils.equals(e.getDatasetId(), datasetId))
							.map(BaseCache::getNumber).collect(Collectors.toSet());
				}else {
					memberNumbers = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
				}
				apiObject.filters.put(dim, memberNumbers);
			}
		}
		
		QueryRequest request = new QueryRequest(modelId, datasetId, apiObject.filters);
		List<BGCell> cells = OlapCommService.getInstance().queryList(request);

		// Each cell becomes one row whose values are ordered by dims, matching the header row.
		cells.forEach(c -> values.add(BGCells.toArray(c, dims)));
		
		return values;
	}
	
	private List<Object[]> queryEbData(@NotNull ApiObject apiObject){
		List<Object[]> values = new LinkedList<>();
		
		values.add(apiObject.dimensions);
		
		SelectCommandInfo command = new SelectCommandInfo();
		command.addDims(apiObject.dimensions);

		// Each filter entry becomes a command filter whose member set is converted to an array.
		// Unlike the other branch, dimensions without a filter are not widened here.
		for (Map.Entry<String, Set<String>> filter : apiObject.filters.entrySet()) {
			command.addFilter(filter.getKey(), filter.getValue().toArray(new String[0]));
		}

		// 预算默认查询金额
		command.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
		// Row counter for the read loop. With the index<=50000 test it admits indexes 0 through
		// 50000, so at most 50001 data rows follow the header.
		int index = 0;

		// 数据使用Reader方式读取
		ShrekOlapReader reader = null;
		try{
			reader = EbShrekOlapServiceHelper.queryReader(Model.of(apiObject.model), command, getStats());
			while(reader.hasNext() && index<=50000){
				values.add(reader.next());
				index++;
			}
		}finally {
			// The reader is closed even when reading throws. It stays null if queryReader itself
			// fails, and then there is nothing to close.
			if(reader != null){
				reader.close();
			}
		}
			
		return values;
	}
}

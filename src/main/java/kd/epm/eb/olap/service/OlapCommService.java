/*
 * Reads and writes the money measure of a dataset cube through an OlapConnection, carrying cells
 * as BGCell maps of dimension to member. Both paths go through open, which checks the model and
 * dataset ids, resolves the Model from the model cache and looks up the dataset's cube. Each
 * connection is closed by try-with-resources. queryList turns the request's filter keys into the
 * selected dimensions and maps each result row back to a BGCell. save and saveIncr share write,
 * which packs all cells into one CellSet and either replaces stored values or adds to them. The
 * class is a stateless singleton.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.olap.impl.utils.CubeManagerUtils;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * 数据集立方体（非 EB 模型）的金额读写，单元格为 BGCell
 */
public final class OlapCommService {

    private static final OlapCommService INSTANCE = new OlapCommService();

    private OlapCommService() {
    }

    public static OlapCommService getInstance() {
        return INSTANCE;
    }

    /** 查询：过滤的维度即查询的维度，答有数据的单元格 */
    public List<BGCell> queryList(QueryRequest request) {
        // Every filter key is selected as a dimension, even one whose member set is null, so the
        // filter map doubles as the query's dimension list.
        List<String> dims = new ArrayList<>(request.getFilters().keySet());
        SelectCommandInfo command = new SelectCommandInfo();
        command.addDims(dims.toArray(new String[0]));
        for (Map.Entry<String, Set<String>> filter : request.getFilters().entrySet()) {
            // A null member set leaves the dimension selected but unfiltered.
            if (filter.getValue() != null) {
                command.addFilter(filter.getKey(), filter.getValue().toArray(new String[0]));
            }
        }
        command.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        try (OlapConnection conn = open(request.getModelId(), request.getDatasetId())) {
            CellSet cellSet = conn.select(command);
            String[] resultDims = cellSet.getDimensions();
            List<BGCell> cells = new ArrayList<>(cellSet.size());
            for (int row = 0; row < cellSet.size(); row++) {
                String[] members = cellSet.getMembers(row);
                // Rows are rebuilt in the CellSet's own dimension order, not the request's, so
                // member i pairs with resultDims[i].
                Map<String, String> cellMembers = new LinkedHashMap<>(resultDims.length);
                for (int i = 0; i < resultDims.length; i++) {
                    cellMembers.put(resultDims[i], members[i]);
                }
                // Column 0 is the money measure, the only measure selected.
                cells.add(new BGCell(cellMembers, cellSet.getValue(row, 0)));
            }
            return cells;
        }
    }

    /** 写入（覆盖原值） */
    public void save(SaveRequest request) {
        write(request, false);
    }

    /** 写入（在原值上累加） */
    public void saveIncr(SaveRequest request) {
        write(request, true);
    }

    private void write(SaveRequest request, boolean increment) {
        // An empty cell list returns before any connection is opened.
        if (request.getCells().isEmpty()) {
            return;
        }
        // 维度取第一个单元格的维度，各单元格须相同
        String[] dims = request.getCells().get(0).getMembers().keySet().toArray(new String[0]);
        String[] measures = {FacTabFieldDefEnum.FIELD_MONEY.getField()};
        CellSet cellSet = new CellSet(dims, measures);
        for (BGCell cell : request.getCells()) {
            // The check compares key sets, so key order inside a cell does not matter. Any extra
            // or missing dimension aborts the whole save before a connection is opened.
            if (!cell.getMembers().keySet().equals(request.getCells().get(0).getMembers().keySet())) {
                throw new KDBizException("cell " + cell + " has other dimensions than " + String.join(",", dims));
            }
            // Members are laid out in dims order so they line up with the CellSet columns,
            // whatever the order of each cell's own map.
            String[] members = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                members[i] = cell.getMember(dims[i]);
            }
            cellSet.add(members, new Object[]{cell.getValue()});
        }
        SaveCommandInfo command = new SaveCommandInfo();
        command.addDimensions(dims);
        command.setMeasures(measures);
        try (OlapConnection conn = open(request.getModelId(), request.getDatasetId())) {
            if (increment) {
                conn.saveIncrement(command, cellSet);
            } else {
                conn.save(command, cellSet);
            }
        }
    }

    /** 打开数据集的立方体（EB 模型为模型立方体） */
    private OlapConnection open(Long modelId, Long datasetId) {
        // The ids are checked before the model cache is touched; the cube is then looked up from
        // the model and the dataset id.
        CubeManagerUtils.CHECK_DATASET.checkParam(modelId, datasetId);
        Model model = CubeManagerUtils.getModel(ModelCacheContext.getOrCreate(modelId));
        return ShrekOlapServiceHelper.getConnection(model, CubeManagerUtils.getCube(model, null, datasetId));
    }
}

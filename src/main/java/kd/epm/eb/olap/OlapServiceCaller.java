/*
 * Reads and writes cube cells by opening one OlapConnection per call and closing it through
 * try-with-resources on every path. The connection is resolved from the cube id, which doubles as
 * the model cache key, plus the business model and dataset ids. The request-based writes (save,
 * saveByAdd, execute) all go through write, which builds one CellSet and then either overwrites or
 * increments. Request-based reads fill in default dimensions (the cube's own) and measures (the
 * money field) before building a SelectCommandInfo. existData opens no connection and instead asks
 * ShrekOlapServiceHelper about each member.
 */
package kd.epm.eb.olap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.CubeManagerUtils;

/**
 * 立方体数据的读写，经 ShrekOlapServiceHelper 打开模型或数据集的立方体
 */
public class OlapServiceCaller implements IOlapServiceCaller {

    /** 请求属性：execute 写入时在原值上累加 */
    public static final String SAVE_BY_ADD = "SAVE_BY_ADD";

    @Override
    public CubeDataResult save(IKDOlapRequest request) {
        // Overwrites; same path as saveByAdd with the increment flag off.
        return write(request, false);
    }

    @Override
    public CubeDataResult save(Long cubeId, SaveCommandInfo saveInfo, CellSet cellSets, Long modifierId, Long busModelId, Long datasetId) {
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);
        // The connection is opened before the empty check, so an unresolvable cube fails even when
        // there is nothing to save.
        try (OlapConnection conn = open(cubeId, busModelId, datasetId)) {
            // A null or empty cell set returns a count of 0 without calling the connection.
            if (cellSets == null || cellSets.size() == 0) {
                return new CubeDataResult(conn.getCubeNumber(), 0, modifierId);
            }
            conn.save(saveInfo, cellSets);
            return new CubeDataResult(conn.getCubeNumber(), cellSets.size(), modifierId);
        }
    }

    @Override
    public void saveByAdd(IKDOlapRequest request) {
        write(request, true);
    }

    @Override
    public List<IKDCell> query(IKDOlapRequest request) {
        checkRequest(request);
        try (OlapConnection conn = open(request.getCubeId(), request.getBusModelId(), request.getDatasetId())) {
            SelectCommandInfo command = new SelectCommandInfo();
            command.addDims(getDimensions(request, conn));
            command.addMeasures(getMeasures(request));
            // Each filter entry restricts one dimension to its member codes; a null filter map
            // means no restriction.
            if (request.getFilters() != null) {
                for (Map.Entry<String, Set<String>> filter : request.getFilters().entrySet()) {
                    command.addFilter(filter.getKey(), filter.getValue().toArray(new String[0]));
                }
            }
            CellSet cellSet = conn.select(command);
            List<IKDCell> cells = new ArrayList<>(cellSet.size());
            for (int row = 0; row < cellSet.size(); row++) {
                // Each result row becomes a cell holding the row's member codes in the command's
                // dimension order, plus a scalar or array value from getValue.
                cells.add(KDCell.of(cellSet.getMembers(row), getValue(cellSet, row)));
            }
            return cells;
        }
    }

    @Override
    public Map<String, Object> query(Long cubeId, Long busModelId, Long datasetId, SelectCommandInfo queryInfo) {
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);
        try (OlapConnection conn = open(cubeId, busModelId, datasetId)) {
            CellSet cellSet = conn.select(queryInfo);
            Map<String, Object> result = new LinkedHashMap<>(4);
            result.put("cube", conn.getCubeNumber());
            result.put("dimensions", cellSet.getDimensions());
            result.put("measures", cellSet.getMeasures());
            result.put("rows", cellSet.toRows());
            return result;
        }
    }

    @Override
    public List<IKDCell> get(IKDOlapRequest request) {
        checkRequest(request);
        List<IKDCell> result = new ArrayList<>(request.getCells().size());
        // An empty cell list returns before any connection is opened.
        if (request.getCells().isEmpty()) {
            return result;
        }
        try (OlapConnection conn = open(request.getCubeId(), request.getBusModelId(), request.getDatasetId())) {
            String[] dimensions = getDimensions(request, conn);
            // 一次查询：各维度过滤为单元格用到的成员
            SelectCommandInfo command = new SelectCommandInfo();
            command.addDims(dimensions);
            command.addMeasures(getMeasures(request));
            // Builds one filter per dimension from the codes at that position across all cells, so
            // a single query covers every cell. With cells (A,X) and (B,Y) the filters are {A,B}
            // and {X,Y}. The query may then also return (A,Y) and (B,X), but those rows are never
            // looked up. checkCell also rejects a cell of the wrong length here.
            for (int i = 0; i < dimensions.length; i++) {
                Set<String> members = new LinkedHashSet<>(16);
                for (IKDCell cell : request.getCells()) {
                    members.add(checkCell(cell, dimensions)[i]);
                }
                command.addFilter(dimensions[i], members.toArray(new String[0]));
            }
            CellSet cellSet = conn.select(command);
            // Keyed by Arrays.asList, so the lookup compares member codes element by element
            // rather than by array identity.
            Map<List<String>, Object> values = new HashMap<>(cellSet.size());
            for (int row = 0; row < cellSet.size(); row++) {
                values.put(Arrays.asList(cellSet.getMembers(row)), getValue(cellSet, row));
            }
            for (IKDCell cell : request.getCells()) {
                // Results follow the request's order and length. A coordinate absent from the
                // query result gets null, and a repeated coordinate appears once per occurrence.
                result.add(KDCell.of(cell.getMembers(), values.get(Arrays.asList(cell.getMembers()))));
            }
            return result;
        }
    }

    @Override
    public void execute(IKDOlapRequest request) {
        // SAVE_BY_ADD counts as set only when present and KDValue.booleanValue is true, e.g. true
        // or "1"; otherwise the cells overwrite.
        write(request, request.getProperties().isTrue(SAVE_BY_ADD));
    }

    @Override
    public boolean existData(Long modelId, String dimNumber, Set<Long> memberIds) {
        // Null or empty ids answer false without touching the model cache.
        if (memberIds == null || memberIds.isEmpty()) {
            return false;
        }
        kd.epm.eb.common.cache.IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Model model = CubeManagerUtils.getModel(cache);
        List<Dataset> datasets = kd.epm.eb.common.utils.DatasetServiceHelper.getAllDatasets(modelId, dimNumber);
        for (Long memberId : memberIds) {
            kd.epm.eb.common.cache.impl.Member member = cache.getMember(dimNumber, memberId);
            // Ids not found in the dimension are skipped. The loop stops at the first member
            // reported to have data.
            if (member != null && ShrekOlapServiceHelper.hasData(model, datasets, dimNumber, member.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /** 写入请求的单元格，increment 为真时累加 */
    private CubeDataResult write(IKDOlapRequest request, boolean increment) {
        checkRequest(request);
        // The modifier is the current request user, not a value taken from the request.
        Long modifierId = RequestContext.getOrCreate().getCurrUserId();
        try (OlapConnection conn = open(request.getCubeId(), request.getBusModelId(), request.getDatasetId())) {
            // An empty request still opens the cube and returns a count of 0.
            if (request.getCells().isEmpty()) {
                return new CubeDataResult(conn.getCubeNumber(), 0, modifierId);
            }
            String[] dimensions = getDimensions(request, conn);
            String[] measures = getMeasures(request);
            CellSet cellSet = new CellSet(dimensions, measures);
            for (IKDCell cell : request.getCells()) {
                Object value = cell.getValue();
                // An Object[] value is passed as one value per measure. Any other value, null
                // included, is wrapped in a one-element array.
                cellSet.add(checkCell(cell, dimensions), value instanceof Object[] ? (Object[]) value : new Object[]{value});
            }
            SaveCommandInfo command = new SaveCommandInfo();
            command.addDimensions(dimensions);
            command.setMeasures(measures);
            // Increment adds to the stored values; otherwise the cells replace them.
            if (increment) {
                conn.saveIncrement(command, cellSet);
            } else {
                conn.save(command, cellSet);
            }
            return new CubeDataResult(conn.getCubeNumber(), cellSet.size(), modifierId);
        }
    }

    /** 打开请求所在的立方体：EB 模型为模型立方体，其它为数据集立方体 */
    private OlapConnection open(Long cubeId, Long busModelId, Long datasetId) {
        // The cube id is used as the model id for the cache lookup.
        Model model = CubeManagerUtils.getModel(ModelCacheContext.getOrCreate(cubeId));
        Dataset cube = CubeManagerUtils.getCube(model, busModelId, datasetId);
        return ShrekOlapServiceHelper.getConnection(model, cube);
    }

    private void checkRequest(IKDOlapRequest request) {
        if (request == null) {
            throw new KDBizException("olap request is null.");
        }
        CubeManagerUtils.CHECK_CUBE.checkParam(request.getCubeId());
    }

    /** 请求的维度，未给时为立方体的全部维度 */
    private String[] getDimensions(IKDOlapRequest request, OlapConnection conn) {
        String[] dimensions = request.getDimensions();
        // Null and empty both fall back to the connection's full dimension list.
        return dimensions == null || dimensions.length == 0 ? conn.getDimensions() : dimensions;
    }

    /** 请求的度量，未给时为金额 */
    private String[] getMeasures(IKDOlapRequest request) {
        String[] measures = request.getMeasures();
        // Null or empty falls back to the single money measure, so getValue then returns plain
        // scalars.
        return measures == null || measures.length == 0 ? new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()} : measures;
    }

    private String[] checkCell(IKDCell cell, String[] dimensions) {
        String[] members = cell.getMembers();
        // Each cell must carry exactly one member code per dimension. For example, three
        // dimensions with a two-code cell throws.
        if (members == null || members.length != dimensions.length) {
            throw new KDBizException(String.format("cell %s does not match dimensions %s.", cell, Arrays.toString(dimensions)));
        }
        return members;
    }

    /** 单一度量时为该度量的值，多个度量时为值数组 */
    private Object getValue(CellSet cellSet, int row) {
        int count = cellSet.getMeasures().length;
        // One measure yields a plain value; two or more yield an Object[] in measure order.
        if (count == 1) {
            return cellSet.getValue(row, 0);
        }
        Object[] values = new Object[count];
        for (int i = 0; i < count; i++) {
            values[i] = cellSet.getValue(row, i);
        }
        return values;
    }
}

/*
 * Reads aggregated values from a cube for a JSON request. query resolves the model and the cube;
 * the model cube is used when no dataset is named, which only EB models allow. It opens an OLAP
 * connection to read the cube's dimensions and to validate filter dimensions and members, closes
 * it, then validates the requested output dimensions and queries the money measure. Each result
 * row becomes an ordered map from dimension number to member number, plus "value" holding the
 * number in plain notation.
 */
package kd.epm.eb.business.apiservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

/**
 * 数据查询：按维度成员读立方体（EB 体系为体系的立方体，数据中心体系为数据集的立方体）。
 * 参数 {modelNumber, datasetNumber（数据中心体系必填）, dimensions（返回的维度，默认立方体的全部维度）,
 * filter: {维度编码: [成员编码] 或成员编码}}。返回每个有数据的成员组合一个单元格 {维度编码: 成员编码, ..., value}：
 * 过滤的上级成员为其下级数据的合计，未返回的维度合计。
 */
public class SyncQueryDataService {

    public static final String VALUE = AbstractSyncDataService.VALUE;

    private static final SyncQueryDataService INSTANCE = new SyncQueryDataService();

    public static SyncQueryDataService getInstance() {
        return INSTANCE;
    }

    private SyncQueryDataService() {
    }

    public List<Map<String, String>> query(String json) {
        SyncCommonService common = SyncCommonService.getInstance();
        Map<String, Object> param = common.parseParam(json);
        Model model = common.getModel(common.getRequired(param, "modelNumber"));
        String datasetNumber = common.getOptional(param, "datasetNumber");
        if (datasetNumber == null && !model.isModelByEB()) {
            throw new KDBizException(ResManager.loadResFormat("参数%1不能为空。", "AbstractImpl_0", "epm-eb-business", "datasetNumber"));
        }
        // A named dataset is used as the cube here even for an EB model.
        Dataset cube = datasetNumber == null ? common.getModelCube(model) : common.getDataset(model.getId(), datasetNumber);

        List<String> cubeDims;
        SelectCommandInfo command = new SelectCommandInfo();
        OlapConnection connection = ShrekOlapServiceHelper.getConnection(model, cube);
        // The connection serves only for metadata and validation and is closed in finally even
        // when a check throws.
        try {
            cubeDims = Arrays.asList(connection.getDimensions());
            Object filter = param.get("filter");
            if (filter != null && !(filter instanceof Map)) {
                throw new KDBizException(ResManager.loadResFormat("参数%1应为维度编码到成员编码的对象。", "SyncQueryDataService_0",
                        "epm-eb-business", "filter"));
            }
            if (filter != null) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) filter).entrySet()) {
                    String dim = String.valueOf(entry.getKey());
                    checkDimension(cubeDims, dim);
                    // A filter value may be a list or comma-separated text, so "A1, A2" gives
                    // ["A1", "A2"].
                    List<String> members = toStrings(entry.getValue());
                    Set<String> exist = connection.getMembers(dim);
                    for (String member : members) {
                        // Every filter member must exist in the cube; the first unknown member
                        // aborts the whole query.
                        if (!exist.contains(member)) {
                            throw new KDBizException(ResManager.loadResFormat("维度%1的成员%2不存在", "AbstractSyncDataService_5",
                                    "epm-eb-business", dim, member));
                        }
                    }
                    command.addFilter(dim, members.toArray(new String[0]));
                }
            }
        } finally {
            connection.Close();
        }
        // Duplicates are removed while first-seen order is kept; by default all cube dimensions
        // are returned in the connection's order.
        List<String> dims = new ArrayList<>(new LinkedHashSet<>(param.get("dimensions") == null ? cubeDims
                : toStrings(param.get("dimensions"))));
        for (String dim : dims) {
            checkDimension(cubeDims, dim);
        }
        command.addDims(dims.toArray(new String[0]));
        command.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});

        List<Map<String, String>> cells = new ArrayList<>();
        for (MembersKey row : ShrekOlapServiceHelper.queryData(model, cube, command)) {
            Object[] keys = row.getKeys();
            Map<String, String> cell = new LinkedHashMap<>(dims.size() + 1);
            for (int i = 0; i < dims.size(); i++) {
                // The code reads key 0 as the measure value and keys 1 to n as members in the
                // order of dims.
                cell.put(dims.get(i), keys[i + 1] == null ? null : keys[i + 1].toString());
            }
            Object value = keys[0];
            // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is returned as
            // "1000".
            cell.put(VALUE, value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString());
            cells.add(cell);
        }
        return cells;
    }

    private static void checkDimension(List<String> cubeDims, String dim) {
        if (!cubeDims.contains(dim)) {
            throw new KDBizException(ResManager.loadResFormat("维度%1不存在", "AbstractSyncDataService_2", "epm-eb-business", dim));
        }
    }

    /**
     * null gives an empty list; collection items and comma-separated pieces are each trimmed.
     */
    private static List<String> toStrings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                list.add(String.valueOf(item).trim());
            }
        } else if (value != null) {
            for (String item : value.toString().split(",")) {
                list.add(item.trim());
            }
        }
        return list;
    }
}

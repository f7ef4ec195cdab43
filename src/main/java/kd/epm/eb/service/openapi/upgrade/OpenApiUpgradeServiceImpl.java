/*
 * Reads a bundled XML resource that describes preset OpenAPI custom sort groups, their
 * multilingual texts, the APIs assigned to each group and those APIs' multilingual texts, and
 * writes all of it to the sys database before the upgrade SQL runs. collectUpgradesInfo turns the
 * XML into four maps keyed by primary key. For each table's map, insertOrUpdateData splits the
 * rows into ones that already exist, which are updated, and new ones, which are inserted, and
 * writes only the columns the table actually has. updateRefApi then points each referenced API at
 * its group. Any failure is caught and returned in the UpgradeResult log instead of being thrown.
 */
package kd.epm.eb.service.openapi.upgrade;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DateTimeUtils;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class OpenApiUpgradeServiceImpl implements IUpgradeService {
    /**
     * Success starts false and becomes true only after every write has finished, so an exception
     * during parsing or writing leaves a failed result whose log holds the full stack trace. The
     * group table is written before its language table, and both before the API update.
     */
    @SuppressWarnings("unchecked")
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(false);
        try {
            Document document = getInsertDocument();
            Element rootSort = document.getRootElement();
            List<Element> sorts = rootSort.elements();

            // 需要插入的自定义分组数据
            Map<Object, Map<String, Object>> definedSortMap = new HashMap<>(16);
            // 自定义分组的多语言
            Map<Object, Map<String, Object>> sortMultiLanMap = new HashMap<>(16);
            // 引用API
            Map<Long, List<Long>> refApiMap = new HashMap<>(16);
            // 引用API的多语言
            Map<Object, Map<String, Object>> apiMultiLanMap = new HashMap<>(16);

            // This only fills the four maps in place and writes nothing, so a malformed XML entry
            // aborts the method before any database change.
            collectUpgradesInfo(sorts, definedSortMap, sortMultiLanMap, refApiMap, apiMultiLanMap);

            // 插入或更新数据
            insertOrUpdateData("t_openapi_custom_sort", definedSortMap, "fid");
            // Language rows are keyed by fpkid because each group has one row per language, each
            // with its own id from the XML, while fid links the row back to the group.
            insertOrUpdateData("t_openapi_custom_sort_l", sortMultiLanMap, "fpkid");
            // 更新API
            updateRefApi(refApiMap);
            insertOrUpdateData("t_open_apiservice_l", apiMultiLanMap, "fpkid");

            result.setSuccess(true);
        } catch (Throwable e) {
            result.setLog(CommonServiceHelper.getStackTraceStr(e));
        }
        return result;
    }

    /**
     * Flattens group id to API ids into one (sortId, apiId) pair per API and runs them as a single
     * batch update; an API listed under two groups keeps whichever pair the batch applies last.
     */
    private void updateRefApi(Map<Long, List<Long>> refApiMap) {
        String sql = "update t_open_apiservice set fcustomsort = ? where fid = ?";
        List<Object[]> params = new ArrayList<>(16);
        for (Map.Entry<Long, List<Long>> entry : refApiMap.entrySet()) {
            Long sortId = entry.getKey();
            List<Long> apiIds = entry.getValue();
            for (Long apiId : apiIds) {
                Object[] param = new Object[2];
                param[0] = sortId;
                param[1] = apiId;
                params.add(param);
            }
        }
        DB.executeBatch(DBRoute.of("sys"), sql, params);
    }

    /**
     * 插入或更新数据
     *
     * @param tableName 表名
     * @param dataMap   数据
     * @param pkIdField 主键字段
     */
    private void insertOrUpdateData(String tableName, Map<Object, Map<String, Object>> dataMap, String pkIdField) {
        // An empty map has no first entry to read fields from and would produce an empty IN list,
        // so the method returns early.
        if (dataMap.size() == 0) {
            return;
        }
        // The keys are copied so that removing the existing ids later does not change dataMap's
        // own key set.
        Set<Object> pkIds = new HashSet<>(dataMap.keySet());
        // 查表中数据是否已存在
        SqlBuilder checkExistSql = new SqlBuilder();
        checkExistSql.append("select " + pkIdField + " from " + tableName + " where ");
        checkExistSql.appendIn(pkIdField, pkIds.toArray());
        List<Object> updateIds = new ArrayList<>(16);
        // Ids returned here already exist in the table and go to the update; the rest stay in
        // pkIds for the insert. For example, keys {1,2,3} with only 2 found give updateIds [2] and
        // pkIds {1,3}.
        try (DataSet ds = DB.queryDataSet("checkPkExist", DBRoute.of("sys"), checkExistSql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object pkId = row.get(pkIdField);
                updateIds.add(pkId);
            }
        }
        pkIds.removeAll(updateIds);
        // 获取表字段
        List<String> columns = DB.getColumnNames(DBRoute.of("sys"), tableName);
        List<String> columns_new = new ArrayList<>(16);
        // Column names are lower-cased and deduplicated, so XML field names must be lowercase to
        // survive the intersection below.
        columns.stream().map(String::toLowerCase).forEach(col -> {
            // 去掉重复字段
            if (!columns_new.contains(col))
                columns_new.add(col);
        });
        // 表字段与数据字段求交集
        Map<String, Object> map = dataMap.entrySet().iterator().next().getValue();
        // The field set comes from whichever entry the map yields first. A field missing from that
        // entry is left out for every row, and a field missing from a later entry binds null.
        Set<String> dataFieldKeys = map.keySet();
        // retainAll keeps the table's column order and silently drops data fields that are not
        // columns; for example, columns [fid, fname, fstatus] and fields {fid, fname, fextra} give
        // [fid, fname].
        columns_new.retainAll(dataFieldKeys);
        // 执行插入
        insertData(tableName, columns_new, dataMap, pkIds);
        // 执行更新
        updateData(tableName, columns_new, dataMap, pkIdField, updateIds);
    }

    /**
     * The insert must run before the update because updateData removes the key column from this
     * same list.
     */
    private void insertData(String tableName, List<String> columns, Map<Object, Map<String, Object>> dataMap, Set<Object> pkIds) {
        if (pkIds.size() == 0) {
            return;
        }
        String sql = getInsertSql(tableName, columns);
        List<Object[]> params = getInsertParams(columns, dataMap, pkIds);
        DB.executeBatch(DBRoute.of("sys"), sql, params);
    }

    private String getInsertSql(String tableName, List<String> columns) {
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(tableName);
        sql.append("(").append(String.join(",", columns)).append(") ");
        // Emits one placeholder per column; for example, columns [fid, fname] give "insert into
        // t(fid,fname) values (?,?)".
        sql.append("values ").append(columns.stream().map(e -> "?").collect(Collectors.joining(",", "(", ")")));
        return sql.toString();
    }

    /**
     * Builds one parameter array per new id, binding values in the same column order as the SQL
     * text.
     */
    private List<Object[]> getInsertParams(List<String> columns, Map<Object, Map<String, Object>> dataMap, Set<Object> pkIds) {
        List<Object[]> params = new ArrayList<>(16);
        for (Object pkId : pkIds) {
            Map<String, Object> insertValueMap = dataMap.get(pkId);
            Object[] param = new Object[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                param[i] = insertValueMap.get(columns.get(i));
            }
            params.add(param);
        }
        return params;
    }

    /**
     * Drops the key column so it is not assigned to itself, then binds it as the WHERE parameter;
     * this changes the caller's list.
     */
    private void updateData(String tableName, List<String> columns, Map<Object, Map<String, Object>> dataMap, String pkIdField, List<Object> updateIds) {
        if (updateIds.size() == 0) {
            return;
        }
        columns.remove(pkIdField);
        String sql = getUpdateSql(tableName, columns, pkIdField);
        List<Object[]> params = getUpdateParams(columns, dataMap, updateIds, pkIdField);
        DB.executeBatch(DBRoute.of("sys"), sql, params);
    }

    /**
     * For example, columns [fname, fstatus] with key fid give "update t set fname = ?,fstatus = ?
     * where fid = ?".
     */
    private String getUpdateSql(String tableName, List<String> columns, String pkIdField) {
        StringBuilder sql = new StringBuilder();
        sql.append("update ").append(tableName).append(" set ");
        sql.append(columns.stream().map(e -> e + " = ?").collect(Collectors.joining(",")));
        sql.append(" where ").append(pkIdField).append(" = ?");
        return sql.toString();
    }

    private List<Object[]> getUpdateParams(List<String> columns, Map<Object, Map<String, Object>> dataMap, List<Object> updateIds, String pkIdField) {
        List<Object[]> params = new ArrayList<>(16);
        int size = columns.size();
        for (Object updateId : updateIds) {
            Map<String, Object> insertValueMap = dataMap.get(updateId);
            Object[] param = new Object[size + 1];
            for (int i = 0; i < size; i++) {
                param[i] = insertValueMap.get(columns.get(i));
            }
            // The last slot binds the key, matching the trailing placeholder built by
            // getUpdateSql.
            param[size] = updateId;
            params.add(param);
        }
        return params;
    }

    /**
     * Each child of the root is one group with an id attribute, property children, a
     * multiLanguages element and an optional refApis element, and each referenced API may carry
     * its own optional multiLanguages. A later entry with the same id replaces the earlier one in
     * the maps.
     */
    private void collectUpgradesInfo(List<Element> sorts, Map<Object, Map<String, Object>> definedSortMap, Map<Object, Map<String, Object>> sortMultiLanMap, Map<Long, List<Long>> refApiMap, Map<Object, Map<String, Object>> apiMultiLanMap) {
        for (Element sort : sorts) {
            // 系统预置分组数据
            Map<String, Object> propertyMap = getPropertyMap(sort);
            // The group id is also stored as fid so that the key column appears in the row data
            // and survives the column intersection.
            Long id = ConvertUtils.toLong(sort.attribute("id").getValue());
            propertyMap.put("fid", id);
            definedSortMap.put(id, propertyMap);
            // 系统预置分组的多语言数据
            Element multiLanguageRoot = sort.element("multiLanguages");
            // Unlike refApis, multiLanguages is not null-checked, so every group must contain it.
            List<Element> multiLanguages = multiLanguageRoot.elements();
            for (Element multiLanguage : multiLanguages) {
                Map<String, Object> multiPropertyMap = getPropertyMap(multiLanguage);
                String pkId = multiLanguage.attribute("id").getValue();
                multiPropertyMap.put("fpkid", pkId);
                multiPropertyMap.put("fid", id);
                sortMultiLanMap.put(pkId, multiPropertyMap);
            }

            // 系统预置分组关联的API
            Element refApiRoot = sort.element("refApis");
            // A group without refApis adds no entry to refApiMap and skips the API steps.
            if (refApiRoot == null) continue;
            List<Element> refApis = refApiRoot.elements();
            // computeIfAbsent makes a group id that appears twice append to the same list.
            List<Long> refApiIds = refApiMap.computeIfAbsent(id, k -> new ArrayList<>(16));
            for (Element refApi : refApis) {
                Long apiId = ConvertUtils.toLong(refApi.attribute("id").getValue());
                refApiIds.add(apiId);
                // API多语言
                Element refMultiRoot = refApi.element("multiLanguages");
                // This skips only this API's languages; its id has already been added above.
                if (refMultiRoot == null) continue;
                List<Element> refMultiLanguages = refMultiRoot.elements();
                for (Element refMultiLanguage : refMultiLanguages) {
                    Map<String, Object> apiMultiPropertyMap = getPropertyMap(refMultiLanguage);
                    String pkId = refMultiLanguage.attribute("id").getValue();
                    apiMultiPropertyMap.put("fpkid", pkId);
                    apiMultiPropertyMap.put("fid", apiId);
                    apiMultiLanMap.put(pkId, apiMultiPropertyMap);
                }
            }
        }
    }

    /**
     * Reads each property child as a field and value. The value stays a String unless a type
     * attribute of Date turns it into a Timestamp or Long converts it to a number; any other type
     * is kept as text.
     */
    private Map<String, Object> getPropertyMap(Element element) {
        Map<String, Object> propertyMap = new HashMap<>(16);
        List<Element> properties = element.elements("property");
        for (Element property : properties) {
            String field = property.attribute("field").getValue();
            Object fieldValue = property.attribute("value").getValue();
            Attribute type = property.attribute("type");
            if (type != null) {
                String dataType = type.getValue();
                if ("Date".equals(dataType)) {
                    Date date = DateTimeUtils.parseToDate(fieldValue.toString());
                    fieldValue = new Timestamp(date.getTime());
                } else if ("Long".equals(dataType)) {
                    fieldValue = ConvertUtils.toLong(fieldValue);
                }
            }
            propertyMap.put(field, fieldValue);
        }
        return propertyMap;
    }

    private Document getInsertDocument() throws Exception {
        SAXReader reader = new SAXReader();
        // The resource is loaded from the classpath root, and the stream is closed once parsing
        // has finished.
        InputStream inputStream = this.getClass().getResourceAsStream("/openapiupgrades/ApiSort_insert.xml");
        Document document = reader.read(inputStream);
        inputStream.close();
        return document;
    }

}

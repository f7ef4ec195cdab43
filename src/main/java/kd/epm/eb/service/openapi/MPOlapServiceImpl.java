/*
 * Serves OLAP metadata to an open API: dimension metadata comes from a query on the epm_dimension
 * table, dimension members come from the model cache, and connection details come from the model's
 * OLAP data source. Dimension and member metadata are returned as fastjson strings, keyed by
 * dimension number or by member long number. The nested metadata classes mark their fields with
 * @JSONField(serialize = false), so their JSON form centres on a positional array "v" built by
 * getV through appendSerializedArray. Reading goes the other way, from setV or initFromJsonString
 * through updateValueArray. Each subclass appends its slots after its parent's, starting at
 * super.getArraySize(), so the write order and the read order of the slots must stay identical.
 */
package kd.epm.eb.service.openapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.olapdao.ShrekDataSource;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.EncryptUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.lang3.StringUtils;

public class MPOlapServiceImpl implements MPOlapService {

    private static final Log logger = LogFactory.getLog(MPOlapServiceImpl.class);

    /**
     * 加载模型下所有维度基本信息
     *
     * @param modelId   模型id
     * @param datasetId 应用id
     * @return 维度元数据信息
     */
    @Override
    public Map<String, String> loadModuleAllDimensionMetas(long modelId, long datasetId) {
        QFBuilder builder = null;
        // A datasetId of 0 leaves builder null, so queryDimension applies only the model filter
        // and returns every dimension of the model.
        if (datasetId != 0) {
            // Restricts the query to the dimension numbers attached to the dataset, using an "in"
            // condition over that set.
            Set<String> dataSetDims = BgDimensionServiceHelper.getDataSetDims(datasetId);
            builder = new QFBuilder();
            builder.add("number", "in", dataSetDims);
        }
        return queryDimension(modelId, builder);
    }

    /**
     * 加载模型下某个维度的基本信息
     *
     * @param modelId      模型id
     * @param dimNumber    维度编码
     * @return 维度元数据信息
     */
    @Override
    public String loadModuleDimensionMeta(long modelId, String dimNumber) {
        QFBuilder builder = new QFBuilder();
        builder.add("number", "=", dimNumber);
        // The map is keyed by dimension number, so get returns null when no row matches dimNumber.
        return queryDimension(modelId, builder).get(dimNumber);
    }

    /**
     * 加载维度成员
     *
     * @param modelId             模型id
     * @param dimensionEntityName 维度实体名称
     * @param dimId               维度id
     * @param datasetId           应用id
     * @return key: 成员长编码，value: 成员基本信息
     */
    @Override
    public Map<String, String> loadDimensionMembers(long modelId, final String dimensionEntityName, final long dimId, long datasetId) {
        // Fails early with a NullPointerException, because the entity name is dereferenced in the
        // account-dimension comparison below.
        Objects.requireNonNull(dimensionEntityName);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(dimId);
        List<Member> members;
        // With a dataset, an account dimension takes its members by dataset id. Any other
        // dimension resolves the dataset's business model, then that model's view for this
        // dimension number, and returns the members of that view. Without a dataset, every member
        // of the dimension is returned.
        if (IDUtils.isNotNull(datasetId)) {
            if (SysDimensionEnum.Account.getMemberTreemodel().equalsIgnoreCase(dimensionEntityName)) {
                members = dimension.getAllMembersByDataSetId(datasetId);
            } else {
                Long busModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
                Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(busModelId, dimension.getNumber());
                members = dimension.getAllMembers(viewId);
            }
        } else {
            members = dimension.getAllMembers();
        }
        // key是member的longnumber，重复的保留首个并记录日志
        return members.stream().collect(
                Collectors.toMap(Member::getLongNumber,
                        // value是member的基本信息
                        member -> JSON.toJSONString(getMemberMeta(member)),
                        (ov, sv) -> {
                            // The merge function only receives the two JSON values, so the kept
                            // one is parsed back to read its long number for the log. fastjson
                            // builds it with the no-arg constructor and fills it through setV. For
                            // two members sharing long number "R!A", the first member's JSON is
                            // kept and the second is dropped, with one info line logged. The
                            // LinkedHashMap supplier keeps the order of the member list.
                            OlapServerDimMemberMetaInfo olapServerDimMemberMetaInfo = JSON.parseObject(ov, OlapServerDimMemberMetaInfo.class);
                            logger.info(String.format("The dimension %s has the same long code member %s", dimension.getName(), olapServerDimMemberMetaInfo.getLongNumber()));
                            return ov;
                        },
                        Maps::newLinkedHashMap));
    }

    /**
     * 获取模型或者应用olap所在的连接和立方体编码
     *
     * @param datasetId 应用id 不传返回空
     * @return olap连接信息
     */
    @Override
    public Map<String, String> getOlapConnectionInformation(long datasetId) {
        // A null or zero id returns the shared immutable empty map, so callers must not add
        // entries to the result.
        if (IDUtils.isNull(datasetId)) {
            return Collections.EMPTY_MAP;
        }
        // Loads only the fields needed here; an unknown id yields null and again an empty map.
        DynamicObject dataset = DatasetServiceHelper.loadDatasets(datasetId, "id, name, number, model");
        if (dataset == null) {
            return Collections.EMPTY_MAP;
        }
        // "model_id" reads the id of the dataset's model reference, which selects the cache used
        // for the rest of the method.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(dataset.getLong("model_id"));
        String cubeNumber;
        // For a model of the EB kind, the cube number comes from the model. Otherwise it comes
        // from the dataset, so different datasets can point to different cubes.
        if (modelCacheHelper.getModelobj().isModelByEB()) {
            cubeNumber = ShrekOlapUtils.getCubeNumber(modelCacheHelper.getModelobj());
        } else {
            cubeNumber = ShrekOlapUtils.getCubeNumber(Dataset.of(dataset));
        }
        ConnectionManager manager = ConnectionManager.getInstance();
        // The data source is chosen per model; its IP, port, username and password feed the
        // connection string and the credentials below.
        ShrekDataSource sds = manager.getDataSource(modelCacheHelper.getModelobj());
        OlapConnectionStringBuilder builder = new OlapConnectionStringBuilder();
        builder.setProvider("kingdee.olap.Shrek");
        // The data source URL is assembled from the data source's IP and port, followed by a fixed
        // service path.
        builder.setDataSource(MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap", sds.getIp(), sds.getPort()));
        // 默认超时10秒
        builder.setTimeout(10 * 1000);
        // Without a cube number the connection string carries no initial catalog.
        if (StringUtils.isNotBlank(cubeNumber)) {
            builder.setInitialCatalog(cubeNumber);
        }
        // The result holds exactly three keys: connectSerial, username and password.
        Map<String, String> olapMetas = new HashMap<>();
        // 加密olap连接串信息
        olapMetas.put("connectSerial", EncryptUtils.aesEncrypt(builder.toString()));
        // The decrypted value is discarded; the call only tests whether it throws. In both
        // branches the caller receives an encrypted username: a stored ciphertext passes through
        // unchanged, and plain text is encrypted here.
        try {
            // 解密成功说明当前是密文，返回原密文（注意：有一个极端场景，Olap的用户恰好是加密算法的密文）
            EncrypterFactory.getAesEncrypter().decrypt(sds.getUsername());
            olapMetas.put("username", sds.getUsername());
        } catch (Exception e) {
            // 如果用户名是明文则进行加密
            olapMetas.put("username", EncryptUtils.aesEncrypt(sds.getUsername()));
        }
        // Same test as for the username: the password is returned in encrypted form whether it was
        // stored in plain or encrypted form.
        try {
            // 解密成功说明当前是密文，返回原密文（注意：有一个极端场景，Olap的密码恰好是加密算法的密文）
            EncrypterFactory.getAesEncrypter().decrypt(sds.getPassword());
            olapMetas.put("password", sds.getPassword());
        } catch (Exception e) {
            // 如果密码是明文则进行加密
            olapMetas.put("password", EncryptUtils.aesEncrypt(sds.getPassword()));
        }
        return olapMetas;
    }

    /**
     * <h1>查询模型下所有维度基本信息</h1>
     *
     * @param modelId     模型id
     * @param queryFilter QFBuilder 过滤条件，可以null
     * @return Key:维度number,Value:维度基本信息#OlapServerDimensionMetaInfo  转换为json字符串
     */
    private Map<String, String> queryDimension(long modelId, QFBuilder queryFilter) {
        // Presized for about 32 dimensions; the map grows beyond that as needed.
        Map<String, String> dimensionMap = Maps.newHashMapWithExpectedSize(32);
        // The model condition is always present, and the caller's conditions are added to it with
        // AND semantics.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        // A null builder, or one without filters, leaves only the model condition.
        if (queryFilter != null && queryFilter.getFilters() != null) {
            builder.add(queryFilter.getFilters());
        }
        // Try-with-resources closes the DataSet even if building the metadata throws. Rows come
        // back ordered by dseq.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryDimension", "epm_dimension", "id, number, name, membermodel, fieldmapped",
                builder.toArray(), "dseq")) {
            if (ds != null) {
                for (Row row : ds) {
                    // If two rows share a number, the later row overwrites the earlier one in the
                    // map.
                    OlapServerDimensionMetaInfo metaInfo = getDimensionMeta(row);
                    // 以维度number为key，维度元数据的JSON字符串为value保存
                    dimensionMap.put(row.getString("number"), JSON.toJSONString(metaInfo));
                }
            }
        }
        return dimensionMap;
    }

    /**
     * 转换得到维度基本信息对象
     *
     * @param row 维度基本信息
     * @return 维度基本信息
     */
    private OlapServerDimensionMetaInfo getDimensionMeta(Row row) {
        // The five-argument constructor leaves limitedMembers empty and dimMembers as an empty
        // map. The JSON therefore carries {} and [] in slots 5 and 6.
        OlapServerDimensionMetaInfo metaInfo = new OlapServerDimensionMetaInfo(row.getLong("id"), row.getString("number"), row.getString("name"),
                row.getString("membermodel"),
                row.getString("fieldmapped"));
        return metaInfo;
    }

    /**
     * 转换得到成员基本信息对象
     *
     * @param row 成员基本信息
     * @return 成员基本信息
     */
    private OlapServerDimMemberMetaInfo getMemberMeta(Row row) {
        // level, isleaf and dseq are unboxed into primitive parameters or fields, so those columns
        // must not be null for this conversion.
        OlapServerDimMemberMetaInfo metaInfo = new OlapServerDimMemberMetaInfo(row.getLong("id"), row.getString("number"), row.getString("name"),
                row.getInteger("level"), row.getBoolean("isleaf"));
        metaInfo.setLongNumber(row.getString("longnumber"));
        metaInfo.setSeq(row.getInteger("dseq"));
        metaInfo.setParent(row.getLong("parent"));
        metaInfo.setAggoprt(row.getString("aggoprt"));
        metaInfo.setStorageType(row.getString("storageType"));
        return metaInfo;
    }

    /**
     * 获取维度成员
     *
     * @param member Member
     * @return OlapServerDimMemberMetaInfo
     */
    private OlapServerDimMemberMetaInfo getMemberMeta(Member member) {
        Long id = member.getId();
        String number = member.getNumber();
        String name = member.getName();
        int level = member.getLevel();
        boolean leaf = member.isLeaf();
        String longNumber = member.getLongNumber();
        int seq = member.getSeq();
        Long parentId = member.getParentId();
        String aggType = member.getAggType();
        String storageType = member.getStorageType();
        // The constructor takes level and leaf before seq, parentId and longNumber, and takes
        // storageType before aggType. The arguments here follow that order, not the order of the
        // local variables.
        return new OlapServerDimMemberMetaInfo(id, number, name, level, leaf, seq, parentId, longNumber, storageType, aggType);
    }

    /**
     * <h1>所有元数据的基础类</h1>
     * V = {v1, v2, v3, ...}
     *
     * @see Serializable
     * @see OlapServerBaseMetaInfo
     */
    public abstract static class BaseMServiceJsonModel implements Serializable {
        private static final long serialVersionUID = -8165314269932568534L;

        /**
         * 获取V的数组的大小
         *
         * @return <b>v</b>数组的大小
         */
        @JSONField(serialize = false)
        @JsonIgnore
        protected abstract int getArraySize();

        ////////////////////////////////////////////////////////////////////////////////
        //
        //		序列化 相关 方法
        //
        ////////////////////////////////////////////////////////////////////////////////

        /**
         * 根据JSON格式
         * <p>
         * {
         * "v":[
         * // predefined columns
         * v1,
         * v2,...,
         * // other dynamic columns
         * // ...
         * ]
         * <p>
         * }
         *
         * @param jsonString JSon字符串
         */
        public void initFromJsonString(String jsonString) {
            // The text must be a JSON object whose "v" member holds the array. For example,
            // {"v":[1,"A","Alpha"]} gives a base info with id 1, number "A" and name "Alpha". A
            // bare "[...]" string is rejected by toJSONArray with a KDBizException.
            initFromJsonArray(toJSONArray(jsonString));
        }

        /**
         * 根据JSONArray初始化
         *
         * @param jsonArray [v1, v2,...]
         */
        public void initFromJsonArray(JSONArray jsonArray) {
            // A null array, such as an object without "v", leaves the instance unchanged. There is
            // no size check here: an array shorter than getArraySize() fails inside
            // updateValueArray with an ArrayIndexOutOfBoundsException.
            if (jsonArray != null) {
                updateValueArray(jsonArray.toArray());
            }
        }

        /**
         * <h3>根据{@code targetArray}创建[v1,v2,v3,...,vn]格式的数组</h3>
         *
         * @param targetArray Object[]
         * @return [v1,v2,v3,...,vn]
         */
        protected abstract Object[] appendSerializedArray(Object[] targetArray);

        /**
         * <h3>根据[v1,v2,v3,...,vn]格式的数组更新属性</h3>
         */
        protected abstract void updateValueArray(Object[] v);

        /////////////////////////////////////////////////////////////////////////////
        //
        //		Getter and Setter [属性的get和set方法]
        //
        //////////////////////////////////////////////////////////////////////////////

        /**
         * 获取数组
         *
         * @return Object[]
         */
        public Object[] getV() {
            // The array is sized by the runtime class through dynamic dispatch: 3 slots for a base
            // info, 10 for a member info and 7 for a dimension info.
            return appendSerializedArray(new Object[getArraySize()]);
        }

        /**
         * 设置
         *
         * @param v [v1, v2, v3...]
         */
        public void setV(Object[] v) {
            // A null array is ignored. Longer arrays are accepted and their extra slots are not
            // read. A member info needs 10 slots, so a 9-element array throws.
            if (v == null) {
                return;
            }
            if (v.length < getArraySize()) {
                throw new IllegalArgumentException(
                        String.format("Expect %s Array Size:%s, but acutal size=%s", getClass().getName(), getArraySize(), v.length));
            }
            updateValueArray(v);
        }

        /**
         * 根据{@code jsonObject}更新mapValue
         *
         * @param jsonObject    {"key1":{...}, "key1":{...},...,"keyN":{...}}
         * @param outputMap     输出的Map
         * @param keyParseFun   key转换
         * @param valueParseFun value转换
         * @param <K>           key
         * @param <R>           value
         */
        protected <K, R> void parseMapValue(JSONObject jsonObject, Map<K, R> outputMap, Function<String, K> keyParseFun,
                                            BiFunction<K, Object, R> valueParseFun) {
            // Null or empty input is a no-op. Entries already in outputMap are kept unless a
            // parsed key replaces them.
            if (jsonObject == null || jsonObject.isEmpty()) {
                return;
            }
            for (Map.Entry<String, Object> en : jsonObject.entrySet()) {
                K keyValue;
                // The key is converted once, and that converted key is passed to the value
                // function along with the raw value.
                outputMap.put(keyValue = keyParseFun.apply(en.getKey()), valueParseFun.apply(keyValue, en.getValue()));
            }
        }

        /**
         * 获取字符串表达式
         *
         * @param v     数组内容
         * @param index 索引
         * @return 对应索引的字符串表达式
         */
        protected String getString(Object[] v, int index) {
            // These index helpers read v[index] directly, so an index outside the array throws
            // before any conversion.
            return getString(v[index]);
        }

        /**
         * 获取Boolean型数据
         *
         * @param v     数据内容
         * @param index 索引
         * @return 对应索引的Boolean值
         */
        protected static Boolean getBoolean(Object[] v, int index) {
            return getBoolean(v[index]);
        }

        /**
         * 获取Integer型数据
         *
         * @param v     数组内容
         * @param index 索引
         * @return 对应索引的Integer值
         */
        protected Integer getInteger(Object[] v, int index) {
            return getInteger(v[index]);
        }

        /**
         * 获取Long类型数据
         *
         * @param v     数组内容
         * @param index 索引
         * @return 对应索引的Long值
         */
        protected Long getLong(Object[] v, int index) {
            return getLong(v[index]);
        }

        /**
         * 获取字符串表达式
         *
         * @param value 数据内容
         * @return value值的字符串表达式
         * @see String#valueOf(Object)
         */
        protected String getString(Object value) {
            // Null stays null instead of becoming the text "null".
            return value != null ? String.valueOf(value) : null;
        }

        /**
         * 获取Long类型数据
         *
         * @param value 数据内容
         * @return 对应numStr的long值
         */
        protected static Long getLong(Object value) {
            // A Long is returned as is; anything else goes through toString and Long.valueOf. So
            // Integer 5 gives 5L, while "" or "abc" throws a NumberFormatException. getInteger
            // differs: it maps blank text to null.
            if (value == null) {
                return null;
            }
            if (value instanceof Long) {
                return (Long) value;
            }
            return Long.valueOf(value.toString());
        }

        /**
         * 获取Boolean类型
         * <p>
         * yes == true
         * y == yes： true
         * ok == true
         * "" == false
         * </p>
         *
         * @param value Object
         * @return 布尔值
         * @see Boolean#parseBoolean(String)
         */
        protected static Boolean getBoolean(Object value) {
            // Matching ignores case, so "YES", "Y" and "True" all give TRUE. Every other value,
            // including null, "", "0" and "no", gives FALSE, so the result is never null.
            if (value != null) {
                switch (value.toString().toLowerCase(Locale.ENGLISH)) {
                    case "yes":
                    case "y":
                    case "1":
                    case "ok":
                    case "t":
                    case "true":
                        return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        }

        /**
         * 获取Int类型
         *
         * @param value 数据内容
         * @return value值的Integer，空字符串返回null
         * @see Integer#valueOf(String)
         */
        protected static Integer getInteger(Object value) {
            // Text is trimmed first: " 12 " gives 12 and "  " gives null. A Long 5L goes through
            // "5" and gives 5.
            if (value == null) {
                return null;
            }
            if (value instanceof Integer) {
                return (Integer) value;
            }
            String text = value.toString().trim();
            return text.isEmpty() ? null : Integer.valueOf(text);
        }

        /**
         * 是JSON格式
         *
         * @param srcString          目标字符串
         * @param checkContainString 检测字符串
         * @return 结果
         */
        protected static boolean isJSonFormat(final String srcString, String... checkContainString) {
            // Only the surrounding braces are checked, not the JSON syntax: "{x}" passes here and
            // fails later in parsing. Every string in checkContainString must occur as a
            // substring.
            if (srcString == null) {
                return false;
            }
            String strBuf = srcString.trim();
            if (strBuf.startsWith("{") && strBuf.endsWith("}")) {
                if (checkContainString != null && checkContainString.length > 0) {
                    for (String s : checkContainString) {
                        if (!strBuf.contains(s)) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * 解析为JSONArray
         *
         * @param source may be null, return null
         * @return JSONArray
         */
        public static JSONArray toJSONArray(Object source) {
            // A string must look like a JSON object. It is parsed and passed back through the
            // JSONObject branch, which returns its "v" array or null. A JSONArray is returned
            // unchanged. Any other type, and any string without surrounding braces, ends in the
            // KDBizException below.
            if (source == null) {
                return null;
            }
            if (source instanceof String) {
                String jsonStr = source.toString();
                if (isJSonFormat(jsonStr)) {
                    return toJSONArray(JSON.parseObject(jsonStr));
                }
            } else {
                if (source instanceof JSONArray) {
                    return (JSONArray) source;
                }
                if (source instanceof JSONObject) {
                    return ((JSONObject) source).getJSONArray("v");
                }
            }
            throw new KDBizException(
                    String.format("Expect JSONObject or JSONArray, but accutal[Class=%s]=%s", source.getClass().getName(), source));
        }
    }

    /**
     * <h1>元数据【基本信息】</h1>
     * V = {v1, v2, v3, ...}
     *
     * @see Serializable
     * @see BaseMServiceJsonModel
     */
    public static class OlapServerBaseMetaInfo extends BaseMServiceJsonModel {
        private static final long serialVersionUID = -6364793384513876839L;

        /**
         * id 主键
         */
        @JSONField(serialize = false)
        @JsonIgnore
        protected Long id;
        /**
         * 编码
         */
        @JSONField(serialize = false)
        @JsonIgnore
        protected String number;
        /**
         * 名称
         */
        @JSONField(serialize = false)
        @JsonIgnore
        protected String name;

        /**
         * Creates an empty instance, to be filled later through setV, initFromJsonString or the
         * setters.
         */
        public OlapServerBaseMetaInfo() {
        }

        public OlapServerBaseMetaInfo(Long id, String number, String name) {
            this.id = id;
            this.number = number;
            this.name = name;
        }

        @Override
        @JSONField(serialize = false)
        @JsonIgnore
        protected int getArraySize() {
            // Three base slots; subclasses start their own slots at this index.
            return 3;
        }

        //		v[0] = "id"
        //		v[1] = "number"
        //		v[2] = "name"

        @Override
        protected Object[] appendSerializedArray(Object[] targetArray) {
            // Slot order is id, number, name, and updateValueArray reads them in the same order.
            targetArray[0] = id;
            targetArray[1] = number;
            targetArray[2] = name;
            return targetArray;
        }

        @Override
        protected void updateValueArray(Object[] v) {
            // Conversion goes through the helpers, so an id given as the text "12" is read as 12L.
            this.id = getLong(v, 0);
            this.number = getString(v, 1);
            this.name = getString(v, 2);
        }

        /////////////////////////////////////////////////////////////////////////////
        //
        //		Getter and Setter [属性的get和set方法]
        //
        //////////////////////////////////////////////////////////////////////////////

        @JSONField(serialize = false)
        @JsonIgnore
        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        @JSONField(serialize = false)
        @JsonIgnore
        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        @JSONField(serialize = false)
        @JsonIgnore
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * <h1>元数据【维度成员信息】</h1>
     * 继承自{@code OlapServerBaseMetaInfo}的增强
     * V = {v1, v2, v3, ...}
     *
     * @see Serializable
     * @see OlapServerBaseMetaInfo
     */
    public static class OlapServerDimMemberMetaInfo extends OlapServerBaseMetaInfo {
        private static final long serialVersionUID = -7051884047846810665L;

        /**
         * 父节点ID 维护层级
         */
        @JSONField(serialize = false)
        @JsonIgnore
        protected Long parent;

        /**
         * 长Number
         */
        @JSONField(serialize = false)
        @JsonIgnore
        protected String longNumber;

        /**
         * Seq
         */
        @JSONField(serialize = false)
        @JsonIgnore
        protected int seq;

        /**
         * 层级
         */
        @JSONField(serialize = false)
        @JsonIgnore
        protected int level;

        /**
         * 聚合类型
         */
        @JSONField(serialize = false)
        protected String aggoprt;

        /**
         * 存储类型
         **/
        @JSONField(serialize = false)
        protected String storageType;

        /**
         * 是否叶子节点
         */
        @JSONField(serialize = false)
        @JsonIgnore
        protected boolean isLeaf;

        /**
         * fastjson uses this constructor when parsing member JSON, and then fills the instance
         * through setV.
         */
        public OlapServerDimMemberMetaInfo() {
        }

        /**
         * Leaves parent, longNumber, storageType and aggoprt null and seq at 0. getMemberMeta(Row)
         * sets these fields afterwards.
         */
        public OlapServerDimMemberMetaInfo(Long id, String number, String name, int level, boolean isLeaf) {
            super(id, number, name);
            this.level = level;
            this.isLeaf = isLeaf;
        }

        /**
         * The parameter order is level and isLeaf, then seq, parent and longNumber, then
         * storagetype before aggoprt. Callers must pass arguments in exactly this order.
         */
        public OlapServerDimMemberMetaInfo(Long id, String number, String name, int level, boolean isLeaf, int seq, Long parent, String longNumber,
                                           String storagetype, String aggoprt) {
            super(id, number, name);
            this.parent = parent;
            this.longNumber = longNumber;
            this.seq = seq;
            this.level = level;
            this.isLeaf = isLeaf;
            this.storageType = storagetype;
            this.aggoprt = aggoprt;
        }

        @Override
        public String toString() {
            // parent, longNumber and seq are not shown here.
            return "OlapServerDimMemberMetaInfo{" + "id=" + id + ", number='" + number + '\'' + ", name='" + name + '\'' + ", level=" + level +
                    ", isLeaf=" + isLeaf + ", storagetype=" + storageType + ", aggoprt=" + aggoprt + '}';
        }

        @Override
        @JSONField(serialize = false)
        @JsonIgnore
        protected int getArraySize() {
            // 3 base slots plus 7 gives 10 slots, with indices 3 to 9 belonging to this class.
            return super.getArraySize() + 7;
        }

        //		v[3] = "parent"
        //		v[4] = "longnumber"
        //		v[5] = "seq"
        //		v[6] = "level"
        //		v[7] = "isleaf"
        //		v[8] = "storageType"
        //		v[9] = "aggoprt"

        @Override
        protected Object[] appendSerializedArray(Object[] targetArray) {
            // The base class fills slots 0 to 2 first, and index then starts at 3. The order of
            // the assignments below must match updateValueArray.
            super.appendSerializedArray(targetArray);
            int index = super.getArraySize();
            targetArray[index++] = parent;
            targetArray[index++] = longNumber;
            // seq and level are boxed to Integer and isLeaf to Boolean in the array.
            targetArray[index++] = seq;
            targetArray[index++] = level;
            targetArray[index++] = isLeaf;
            targetArray[index++] = storageType;
            targetArray[index] = aggoprt;
            return targetArray;
        }

        @Override
        protected void updateValueArray(Object[] v) {
            // seq and level are unboxed into int, so a null in slot 5 or 6 throws a
            // NullPointerException; isLeaf never does, because getBoolean never returns null. For
            // example, [7,"A1","Name",3,"ROOT!A1",2,1,"true",null,null] gives parent 3, longNumber
            // "ROOT!A1", seq 2, level 1 and isLeaf true, with storageType and aggoprt null.
            super.updateValueArray(v);
            int index = super.getArraySize();
            this.parent = getLong(v, index++);
            this.longNumber = getString(v, index++);
            this.seq = getInteger(v, index++);
            this.level = getInteger(v, index++);
            this.isLeaf = getBoolean(v, index++);
            this.storageType = getString(v, index++);
            this.aggoprt = getString(v, index);
        }

        /////////////////////////////////////////////////////////////////////////////
        //
        //		Getter and Setter [属性的get和set方法]
        //
        //////////////////////////////////////////////////////////////////////////////

        @JSONField(serialize = false)
        @JsonIgnore
        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        @JSONField(serialize = false)
        @JsonIgnore
        public boolean isLeaf() {
            return isLeaf;
        }

        public void setLeaf(boolean leaf) {
            isLeaf = leaf;
        }

        @JSONField(serialize = false)
        @JsonIgnore
        public Long getParent() {
            return parent;
        }

        public void setParent(Long parent) {
            this.parent = parent;
        }

        @JSONField(serialize = false)
        @JsonIgnore
        public String getLongNumber() {
            return longNumber;
        }

        public void setLongNumber(String longNumber) {
            this.longNumber = longNumber;
        }

        @JSONField(serialize = false)
        @JsonIgnore
        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public String getAggoprt() {
            return aggoprt;
        }

        public void setAggoprt(String aggoprt) {
            this.aggoprt = aggoprt;
        }

        public String getStorageType() {
            return storageType;
        }

        public void setStorageType(String storageType) {
            this.storageType = storageType;
        }
    }

    /**
     * <h1>元数据【维度基本信息】</h1>
     * 继承自{@code OlapServerBaseMetaInfo}的增强
     * V = {v1, v2, v3, ...}
     *
     * @see Serializable
     * @see OlapServerBaseMetaInfo
     */
    public static class OlapServerDimensionMetaInfo extends OlapServerBaseMetaInfo {
        private static final long serialVersionUID = -8587656821365432066L;

        /**
         * 维度实体
         */
        @JSONField(serialize = false)
        @JsonIgnore
        protected String dimEntityName;

        /**
         * 字段对应关系
         */
        @JSONField(serialize = false)
        @JsonIgnore
        protected String fieldMapped;

        /**
         * 维度成员集合
         */
        @JSONField(serialize = false)
        @JsonIgnore
        protected Map<String, List<OlapServerDimMemberMetaInfo>> dimMembers = new LinkedHashMap<>(10);

        /**
         * 权限成员范围
         */
        @JSONField(serialize = false)
        @JsonIgnore
        private Set<String> limitedMembers;

        public OlapServerDimensionMetaInfo() {
            // Delegates with all nulls, which still gives an empty limitedMembers set and an empty
            // dimMembers map.
            this(null, null, null, null, null);
        }

        public OlapServerDimensionMetaInfo(Long id, String number, String name, String dimEntityName, String fieldMapped,
                Collection<String> limitedMembers) {
            super(id, number, name);
            this.dimEntityName = dimEntityName;
            this.fieldMapped = fieldMapped;
            // limitedMembers is never null after construction. Given members are copied in
            // iteration order, and duplicates collapse into one entry.
            this.limitedMembers = new LinkedHashSet<>(10);
            if (limitedMembers != null) {
                this.limitedMembers.addAll(limitedMembers);
            }
        }

        public OlapServerDimensionMetaInfo(Long id, String number, String name, String dimEntityName, String fieldMapped) {
            this(id, number, name, dimEntityName, fieldMapped, null);
        }

        @Override
        public String toString() {
            return "OlapServerDimensionMetaInfo{" + "id=" + id + ", number='" + number + '\'' + ", name='" + name + '\'' + ", dimEntityName='" +
                    dimEntityName + '\'' + ", fieldMapped='" + fieldMapped + '\'' + ", dimMembers=" + dimMembers + ", limitedMembers=" +
                    limitedMembers + '}';
        }

        /**
         * Returns null when no entry exists for memberNumber.
         */
        public List<OlapServerDimMemberMetaInfo> getDimMemberByNumber(String memberNumber) {
            return dimMembers.get(memberNumber);
        }

        /////////////////////////////////////////////////////////////////////////////
        //
        //		Serialize 静默序列化 方法 [ 转为JSONArray格式 ]
        //
        //////////////////////////////////////////////////////////////////////////////

        @Override
        @JSONField(serialize = false)
        @JsonIgnore
        protected int getArraySize() {
            // 3 base slots plus 4 gives 7 slots, with indices 3 to 6.
            return super.getArraySize() + 4;
        }

        //		v[3] = "dimEntityName"
        //		v[4] = "fieldMapped"
        //		v[5] = "dimMembers"
        //		v[6] = "limitedMembers"

        @Override
        protected Object[] appendSerializedArray(Object[] targetArray) {
            super.appendSerializedArray(targetArray);
            int index = super.getArraySize();
            targetArray[index++] = dimEntityName;
            targetArray[index++] = fieldMapped;
            // The map and the set go into the array as live collections. fastjson writes them as a
            // nested object and a nested array, and each member info inside is written in its own
            // {"v":[...]} form.
            targetArray[index++] = this.dimMembers;
            targetArray[index] = this.limitedMembers;
            return targetArray;
        }

        @Override
        protected void updateValueArray(Object[] v) {
            super.updateValueArray(v);
            int index = super.getArraySize();
            this.dimEntityName = getString(v, index++);
            this.fieldMapped = getString(v, index++);
            // Slot 5 is turned into text and parsed again. This works whether it holds a
            // JSONObject or JSON text, because a JSONObject's toString yields JSON. The existing
            // dimMembers map is then replaced by a new one.
            JSONObject jsonObject = JSON.parseObject(v[index++].toString());
            this.dimMembers = new HashMap<>(10);
            // Keys are kept unchanged, and each value list is rebuilt through
            // parseDimMemberMetaInfo.
            parseMapValue(jsonObject, this.dimMembers, k -> k, (k, o) -> parseDimMemberMetaInfo(k, o));
            // limitedMembers is replaced only when slot 6 holds a non-empty array. An empty or
            // null array leaves the previous set in place.
            JSONArray jsonArray = JSON.parseArray(v[index].toString());
            if (jsonArray != null && !jsonArray.isEmpty()) {
                this.limitedMembers = new LinkedHashSet<>(jsonArray.size());
                this.limitedMembers.addAll(jsonArray.toJavaList(String.class));
            }
        }

        /**
         * 辅助转换
         *
         * @param key       mapKey
         * @param srcObject 维度成员元数据集合（JSONArray）
         * @return 格式化维度成员集合
         * @see MPOlapServiceImpl.OlapServerDimMemberMetaInfo
         */
        protected List<OlapServerDimMemberMetaInfo> parseDimMemberMetaInfo(final String key, Object srcObject) {
            // A null source gives null, and that null is stored under the key. A source that is
            // neither a JSONArray, a JSONObject nor object-like JSON text throws a KDBizException
            // from toJSONArray.
            JSONArray jsonArray = toJSONArray(srcObject);
            if (jsonArray != null) {
                // Each element is expected in the {"v":[...]} form. fastjson creates each member
                // info with the no-arg constructor and fills it through setV, which rejects arrays
                // shorter than 10 slots.
                List<OlapServerDimMemberMetaInfo> list = JSONObject.parseArray(jsonArray.toJSONString(), OlapServerDimMemberMetaInfo.class);
                return list;
            }
            return null;
        }

        /////////////////////////////////////////////////////////////////////////////
        //
        //		Getter and Setter [属性的get和set方法]
        //
        //////////////////////////////////////////////////////////////////////////////

        @JSONField(serialize = false)
        @JsonIgnore
        public String getDimEntityName() {
            return dimEntityName;
        }

        public void setDimEntityName(String dimEntityName) {
            this.dimEntityName = dimEntityName;
        }

        @JSONField(serialize = false)
        @JsonIgnore
        public String getFieldMapped() {
            return fieldMapped;
        }

        public void setFieldMapped(String fieldMapped) {
            this.fieldMapped = fieldMapped;
        }

        @JSONField(serialize = false)
        @JsonIgnore
        public Map<String, List<OlapServerDimMemberMetaInfo>> getDimMembers() {
            return dimMembers;
        }

        public void setDimMembers(Map<String, List<OlapServerDimMemberMetaInfo>> dimMembers) {
            this.dimMembers = dimMembers;
        }

        @JSONField(serialize = false)
        @JsonIgnore
        public Set<String> getLimitedMembers() {
            return limitedMembers;
        }

        public void setLimitedMembers(Set<String> limitedMembers) {
            this.limitedMembers = limitedMembers;
        }
    }

}

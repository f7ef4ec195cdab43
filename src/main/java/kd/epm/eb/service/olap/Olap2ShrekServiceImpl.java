/*
 * Copies OLAP budget data into the shrek store, model by model and dataset by dataset. updateData
 * clears the cache, checks the datasource and loads one model or all of them. It then runs
 * updateModel on each. updateModel creates or updates each dataset's cube and, for models not
 * built by EB, streams every fact-table partition and the dataset's other table through
 * syncOlapData2Shrek. Along the way, member ids are turned into member numbers via buildFieldMeta
 * and getMemberMeta, and only rows whose members already exist in the cube are written. One
 * LogStats instance per model collects progress and skipped rows.
 */
package kd.epm.eb.service.olap;

import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.OlapConstant;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;
import kd.epm.eb.olap.impl.utils.check.CheckUtils;

/**
 * 交换数据
 */

public class Olap2ShrekServiceImpl {
    private static final Log log = LogFactory.getLog(Olap2ShrekServiceImpl.class);

    public Olap2ShrekServiceImpl() {
    }

    /**
     * 迁移Olap数据到shrek中
     * @param modelId 指定模型id，若为null，则所有模型都进行处理
     * @param datasetId 指定数据集id，若为null，则所有数据集都进行处理
     * @param datasourceId 数据源id
     */
    public void updateData(Long modelId, Long datasetId, Long datasourceId) {
        long begin = System.nanoTime();
        log.info("begin-update-shrekData.");
        // The early return comes before the cache clear and before any argument check, so on a
        // database without the cube manager table even a null datasourceId passes silently.
        if(!SqlBatchUtils.hasTable("t_eb_cubemanager")){
            // 非eb数据库，不处理
            return;
        }
        // begin
        beginUpdate();

        // This check runs after beginUpdate, so a missing or zero datasourceId still leaves the
        // cache cleared before the exception is thrown.
        if(datasourceId == null || datasourceId == 0){
            throw new KDBizException("model datasourceId is null.");
        }

        DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache(datasourceId, "epm_datasource");
        if(dataSource == null){
            throw new KDBizException("datasource is not exist.");
        }
        // With no model id (null or 0) the builder stays empty and every epm_model record is
        // loaded; otherwise only the record with that id is loaded.
        QFBuilder builder = new QFBuilder();
        if(modelId != null && modelId != 0){
            builder.add(new QFilter("id", QCP.equals, modelId));
        }
        Map<Object, DynamicObject> models = BusinessDataServiceHelper.loadFromCache("epm_model", builder.toArrays());
        // Models are handled one after another with no catch, so an exception from one model stops
        // the loop and later models are left untouched.
        if(models != null){
            for(DynamicObject model : models.values()){
                updateModel(model, datasetId, dataSource);
            }
        }

        log.info("end-update-shrekData. use=" + LogUtils.use(begin) + "ms.");
    }

    private void beginUpdate(){
        // 1、清理缓存
        CacheServiceHelper.clearCacheByScenVer();
    }

    /**
     * Moves one model into shrek and points it at the given datasource if it had none or a
     * different one. The cached model is changed at once, but the database record is saved only
     * after all of its datasets went through without an exception.
     */
    private void updateModel(DynamicObject modelObj, Long datasetId, DynamicObject dataSource){
        if(modelObj == null){
            log.info("model is null");
            return;
        }
        if(dataSource == null){
            log.info("dataSource is null");
            return;
        }

        LogStats stats = new LogStats("budget-update-log : ");

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelObj.getLong("id"));
        Model model = modelCacheHelper.getModelobj();
        stats.addInfo("begin-update-" + model.getNumber());
        boolean hasSaveSource = false;
        // Example: a cached datasource id of 0 or 5 with a given datasource 7 sets the flag and
        // changes the cached model to 7; equal ids leave both untouched.
        if(model.getDataSourceId() == null || model.getDataSourceId() == 0 ||
                model.getDataSourceId().compareTo(dataSource.getLong("id")) != 0){
            hasSaveSource = true;
            model.setDataSourceId(dataSource.getLong("id"));
        }

        // 2、迁移模型
        if(model.isModelByEB()){
            // EB-built models get a single cube whose dataset takes the model's own id and number;
            // this branch creates the cube only and copies no OLAP data.
            Dataset dataset = new Dataset(model.getId(), model.getNumber());
            ShrekConfig config = ShrekConfigServiceHelper.getEBConfig();
            ShrekOlapServiceHelper.createCube(model, dataset, modelCacheHelper, config);
        } else {
            // Without a datasetId every dataset of the model is read; with one, the query narrows
            // to that id but stays scoped to the model.
            String sql = "select fid, fnumber from t_eb_dataset where fmodel = ?";
            Object[] sqlParams = new Object[]{model.getId()};
            if(IDUtils.isNotNull(datasetId)){
                sql += " and fid = ?";
                sqlParams = new Object[]{model.getId(), datasetId};
            }
            List<Map<String, Object>> datasets;
            try(DataSet ds = DB.queryDataSet("queryDataset", BgBaseConstant.epm, sql, sqlParams)){
                datasets = CommonServiceHelper.transDataSet(ds);
            }

            ShrekConfig config = ShrekConfigServiceHelper.getBgMDConfig();
            // Each cube is created or updated before its data is synced; the sync then reads the
            // cube's existing members through ShrekOlapServiceHelper.getAllMembers.
            for(Map<String, Object> datasetObj : datasets){
                Dataset dataset = new Dataset((Long) datasetObj.get("fid"), (String) datasetObj.get("fnumber"));
                if(!ShrekOlapServiceHelper.existCube(model, dataset)){
                    // 不存在则创建
                    ShrekOlapServiceHelper.createCube(model, dataset, modelCacheHelper, config);
                } else {
                    ShrekOlapServiceHelper.updateCube(model, dataset, modelCacheHelper, config);
                }
                //3、迁移数据
                this.syncOlapData2Shrek(modelCacheHelper, dataset, stats);
            }
        }
        if(hasSaveSource){
            // Saves a partial model record carrying only id, datasource and a fresh global id as
            // version, through update instead of loading the full record.
            DynamicObject saveModel = new DynamicObject(EntityMetadataCache.getDataEntityType("epm_model"));
            saveModel.set("id", model.getId());
            saveModel.set("datasource", dataSource);
            saveModel.set("version", DBServiceHelper.genGlobalLongId());
            SaveServiceHelper.update(new DynamicObject[]{saveModel});
        }
        // end
        stats.addInfo("end-update.");

        log.info(stats.toString());
    }

    /**
     * Copies one dataset's numeric fact rows and string rows into its shrek cube and records
     * progress in stats. Any Throwable is logged, added to stats and rethrown, so the model update
     * above stops and its datasource change is not persisted.
     */
    private void syncOlapData2Shrek(IModelCacheHelper modelCacheHelper, Dataset dataset, LogStats stats){
        if(modelCacheHelper == null || dataset == null || stats == null){
            return;
        }

        stats.addInfo("begin-update-dataset. number=" + dataset.getNumber());
        IShrekSave shrekOlapSave = null;

        String routeKey = "epm";
        try{
            // 查询事实表信息
            String sql = "select ftable, fpartition, fkey from t_eb_cubemanager where fcubeid = ? and fkey like ?";
            // Fact tables are registered under the model id as cube id, with keys that start with
            // the dataset id and an underscore; dataset 42 gives the pattern 42_%.
            Object[] sqlParams = new Object[]{modelCacheHelper.getModelobj().getId(), dataset.getId() + "_" + '%'};
            List<CheckUtils.FactTableInfo> tables = Lists.newLinkedList();
            try(DataSet ds = DB.queryDataSet("queryCubeManager", BgBaseConstant.epm, sql, sqlParams)){
                for(Row row : ds){
                    tables.add(CheckUtils.FactTableInfo.of(row.getString("ftable"), row.getInteger("fpartition"), row.getString("fkey")));
                }
            }

            // 缓存member
            List<Dimension> dimensions = modelCacheHelper.getDimensionList(dataset.getId());
            // Maps each dimension number to the member numbers already present in the cube;
            // getMemberMeta drops rows whose members are missing here.
            Map<String, Set<String>> existMember = new HashMap<>(16);
            for(Dimension dimension : dimensions){
                Set<String> allMembers = ShrekOlapServiceHelper.getAllMembers(modelCacheHelper.getModelobj(), dataset, dimension.getNumber());
                existMember.put(dimension.getNumber(), allMembers);
            }

            Model model = modelCacheHelper.getModelobj();
            String[] dimensionNums = modelCacheHelper.getDimensionNums(dataset.getId());

            if(!tables.isEmpty()){
                stats.addInfo("begin-update-data.");
                // 事实数据处理
                DecimalFormat PDF = new DecimalFormat("000");
                List<String> fields = Lists.newArrayListWithCapacity(dimensions.size() + 2);
                List<Field> fieldMeta = Lists.newArrayListWithCapacity(dimensions.size() + 2);
                // Field order is fid, the value column, then one Long column per dimension in list
                // order; getMemberMeta depends on this and reads dimension i from field i + 2.
                fieldMeta.add(new Field("fid", DataType.LongType));
                fieldMeta.add(new Field("fvalue", DataType.BigDecimalType));
                buildFieldMeta(dimensions, fields, fieldMeta);

                RowMeta meta = new RowMeta(fieldMeta.toArray(new Field[0]));

                for (CheckUtils.FactTableInfo table : tables) {
                    // Each registered table spans getPartition physical tables whose suffix is the
                    // index padded to three digits by PDF (0 gives 000, 12 gives 012); tables
                    // without data are skipped.
                    for (int index = 0; index < table.getPartition(); index++) {
                        String tableName = OlapTableUtils.getFactTableName(table.getTableKey(), PDF.format(index));
                        if (SqlBatchUtils.hasData(tableName)) {
                            sql = "select fid, fvalue, " + String.join(",", fields) + " from " + tableName;
                            try(DataSet ds = DB.queryDataSet("queryData", BgBaseConstant.epm, sql)){
                                try{
                                    // A new writer is opened for each partition table and closed
                                    // in finally even if a row fails; rows whose members cannot
                                    // all be mapped are skipped rather than written.
                                    shrekOlapSave = ShrekOlapServiceHelper.saveData(model, dataset, dimensionNums, ShrekIdCodeUtils.getDefaultIdCodes(stats));
                                    if(shrekOlapSave != null){
                                        while(ds.hasNext()){
                                            Row row = ds.next();
                                            String[] memberMeta = this.getMemberMeta(row, meta, dimensions, existMember, stats);
                                            if(memberMeta != null){
                                                // 导入数据
                                                shrekOlapSave.add(memberMeta, row.getBigDecimal("fvalue"));
                                            }
                                        }
                                    }
                                } finally {
                                    if(shrekOlapSave != null){
                                        shrekOlapSave.close();
                                    }
                                }
                            }

                        }
                    }//end single table
                }//end for factTable
                stats.add("end-update-data.");
            }//end if
            // The dataset's other table holds string values in fdata and is copied through its own
            // writer even when no fact tables are registered.
            String tableName = OlapTableUtils.getOtherTableName(dataset.getId());
            if(SqlBatchUtils.hasData(tableName)){
                stats.addInfo("begin-update-otherData.");
                List<String> fields = Lists.newArrayListWithCapacity(dimensions.size() + 2);
                List<Field> fieldMeta = Lists.newArrayListWithCapacity(dimensions.size() + 2);
                fieldMeta.add(new Field("fid", DataType.LongType));
                fieldMeta.add(new Field("fdata", DataType.StringType));
                buildFieldMeta(dimensions, fields, fieldMeta);
                RowMeta meta = new RowMeta(fieldMeta.toArray(new Field[0]));

                sql = "select fid, fdata, " + String.join(",", fields) + " from " + tableName;
                try(DataSet ds = DB.queryDataSet("queryData", BgBaseConstant.epm, sql)){
                    try{
                        shrekOlapSave = ShrekOlapServiceHelper.saveData(model, dataset, dimensionNums, ShrekIdCodeUtils.getDefaultIdCodes(stats));
                        if(shrekOlapSave != null){
                            while(ds.hasNext()){
                                Row row = ds.next();
                                String[] memberMeta = this.getMemberMeta(row, meta, dimensions, existMember, stats);
                                if(memberMeta != null){
                                    // 导入数据
                                    shrekOlapSave.add(memberMeta, row.getString("fdata"));
                                }
                            }
                        }
                    } finally {
                        if(shrekOlapSave != null){
                            shrekOlapSave.close();
                        }
                    }
                }
                stats.add("end-update-otherData.");
            } //end if(otherData)
        } catch (Throwable ex){
            log.error("budget-update-log : ", ex);
            stats.addInfo(ex.getMessage());
            throw ex;
        } finally {
            stats.add("end-update-dataset.");
        }

    }

    /**
     * Appends one column name to fields and one Long field to fieldMeta per dimension, in
     * dimension order. User-defined dimensions use "f" plus their mapped field; others take the
     * column from OlapConstant's field map keyed by dimension number.
     */
    private void buildFieldMeta(List<Dimension> dimensions, List<String> fields, List<Field> fieldMeta){
        String column;
        for(Dimension dimension : dimensions){
            if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
                column = "f" + dimension.getFieldMapped();
            } else {
                column = (String) OlapConstant.getFieldMap().get(dimension.getNumber());
            }
            fields.add(column);
            fieldMeta.add(new Field(column, DataType.LongType));
        }
    }

    /**
     * Turns a row's member ids into member numbers, one per dimension in list order. Returns null
     * when an input is missing, the dimension list is empty, or any dimension, member or
     * cube-membership lookup fails.
     */
    private String[] getMemberMeta(Row row, RowMeta meta, List<Dimension> dimensions, Map<String, Set<String>> existMember, LogStats stats){
        if(row == null || meta == null || dimensions == null || dimensions.isEmpty() || stats == null){
            return null;
        }
        String[] memberMeta = new String[dimensions.size()];
        boolean error = false;
        // The first two fields, fid and the value, are skipped: with three dimensions the meta has
        // 5 fields, so fields 2 to 4 map to dimensions 0 to 2.
        int in = meta.getFieldCount() - 2;
        // The loop keeps going after an error, so the logged array shows every number that did
        // resolve, with null in the other slots.
        for(int i = 0; i < in; i++){
            Long memberId = row.getLong(meta.getFieldName(i + 2));
            Dimension dimension = dimensions.get(i);
            if(dimension == null){
                error = true;
            } else {
                Set<String> existMembers = existMember.get(dimension.getNumber());
                Member member = dimension.getMember(memberId);
                if(member != null){
                    String number = member.getNumber();
                    if(existMembers.contains(number)){
                        memberMeta[i] = number;
                    } else {
                        error = true;
                    }
                } else {
                    error = true;
                }
            }
        }
        if(error){
            stats.addInfo("error:" + Arrays.toString(memberMeta));
            return null;
        }
        return memberMeta;
    }
}

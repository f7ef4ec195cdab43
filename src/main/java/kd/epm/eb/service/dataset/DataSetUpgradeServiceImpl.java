/*
 * Upgrades budget-model metadata in the epm database so that each model whose t_eb_model row has
 * freporttype '7' gets default application scenarios, dimension base views, an AunnalBudget
 * business model with scenario and view entries, a dataset catalog tree, a default dataset,
 * dataset dimension entries and account links to that dataset. beforeExecuteSqlWithResult drives
 * everything in one new transaction. It first checks the tables, then loads a model-id to
 * creator-id map that every later step reads, and calls the steps in a fixed order. Each step
 * first queries what already exists, so a rerun only fills gaps. Later steps read rows written by
 * earlier ones, such as business model ids, the default catalog id and the default dataset.
 */
package kd.epm.eb.service.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.enums.BizModelEnum;
import kd.epm.eb.common.enums.DimensionViewEnum;

/**
 * 数据集元数据升级
 */
public class DataSetUpgradeServiceImpl implements IUpgradeService {

    /**
     * Number given to the root catalog row that preDataSetCatalog writes; createDatasetCatalog's
     * existence query matches the same literal.
     */
    private static final String CATALOG_ROOT = "datasetroot";
    /**
     * Number shared by the default catalog and the default dataset; createDataSet and
     * updateAccount find the default dataset by this literal value.
     */
    private static final String CATALOG_DEFAULT = "default";

    /**
     * check that all required tables exist
     *
     * @return name of the first missing table, or an empty string if all exist
     */
    private String checkTableExist() {
        // Tables are checked one at a time in this order on the epm route, and the caller aborts
        // on any non-empty name, so only the first gap is ever reported.
        if(!DB.exitsTable(DBRoute.of("epm"),"t_eb_applicationscenario")){
            return "t_eb_applicationscenario";
        }
        if(!DB.exitsTable(DBRoute.of("epm"),"t_eb_businessmodel")){
            return "t_eb_businessmodel";
        }
        if(!DB.exitsTable(DBRoute.of("epm"),"t_eb_datasetcatalog")){
            return "t_eb_datasetcatalog";
        }
        if(!DB.exitsTable(DBRoute.of("epm"),"t_eb_dataset")){
            return "t_eb_dataset";
        }
        if(!DB.exitsTable(DBRoute.of("epm"),"t_eb_structofaccount")){
            return "t_eb_structofaccount";
        }
        if(!DB.exitsTable(DBRoute.of("epm"),"t_eb_datasetdim")){
            return "t_eb_datasetdim";
        }
        if(!DB.exitsTable(DBRoute.of("epm"),"t_eb_dimensionview")){
            return "t_eb_dimensionview";
        }
        if(!DB.exitsTable(DBRoute.of("epm"),"t_eb_dimension")){
            return "t_eb_dimension";
        }
        if(!DB.exitsTable(DBRoute.of("epm"),"t_eb_scenarioentry")){
            return "t_eb_scenarioentry";
        }
        if(!DB.exitsTable(DBRoute.of("epm"),"t_eb_viewentry")){
            return "t_eb_viewentry";
        }
        return "";
    }

    /**
     * Maps each budget model id to its creator id; that creator becomes fcreatorid and fmodifierid
     * of every row the upgrade inserts for the model.
     */
    private Map<Long,Long> queryModelIds(){
        Map<Long,Long> modelIds=new HashMap<>(16);
        // A repeated fid would overwrite its earlier entry in the map, so each model appears once.
        try (DataSet ds= DB.queryDataSet("createbizModel_queryEpmBizModel", DBRoute.of("epm"), "select fid,fcreatorid from t_eb_model where freporttype='7'",null)){
            while(ds!=null && ds.hasNext()){
                Row row=ds.next();
                modelIds.put(row.getLong("fid"),row.getLong("fcreatorid"));
            }
        }
        return modelIds;
    }

    /**
     * Adds the preset application scenarios to models that have none numbered 001 or 002; a model
     * with either one is skipped completely.
     */
    private void createAppScenario(Map<Long,Long> modelIds){
        if(modelIds==null || modelIds.isEmpty()){
            return;
        }
        Set<Long> existModel=new HashSet<>(16);
        StringBuilder querysql=new StringBuilder();
        // The IN list is built by appending ids with a trailing comma, which the deleteCharAt call
        // below removes; this relies on the non-empty guard above.
        querysql.append("select fid,fnumber,fmodelid from t_eb_applicationscenario where fnumber in ('001','002') and fmodelid in (");
        for(Long aLong:modelIds.keySet()){
            querysql.append(aLong).append(",");
        }
        // Removes the last comma before closing the list, so for models 5 and 8 the clause ends in
        // "in (5,8)".
        querysql.deleteCharAt(querysql.length()-1).append(")");
        try(DataSet ds=DB.queryDataSet("createBizModel_queryBizModel",DBRoute.of("epm"),querysql.toString(),null)){
            while (ds!=null && ds.hasNext()){
                Row row = ds.next();
                existModel.add(row.getLong("fmodelid"));
            }
        }

        List<Object[]> paramsList=new ArrayList<>(16);
        for (Map.Entry<Long,Long> entry:modelIds.entrySet()){
            // Models already holding a 001 or 002 scenario are skipped here, which keeps a rerun
            // from inserting the presets twice.
            if(existModel.contains(entry.getKey())){
                continue;
            }
            // If a preset flag cannot be parsed as an int, packageAppScenario throws outside the
            // try below, and the whole upgrade rolls back.
            List<Object[]> list=packageAppScenario(entry.getKey(),entry.getValue());
            paramsList.addAll(list);
        }

        try {
            String fields = String.join(",",appScenarioFields());
            // The ten placeholders line up with the ten names from appScenarioFields. Any batch
            // failure is swallowed, so the upgrade carries on without scenarios, and
            // updateScenarioEntry then finds none for those models.
            String insertSql="insert into t_eb_applicationscenario("+fields + ") values(?,?,?,?,?,?,?,?,?,?)";
            if(paramsList!=null && paramsList.size()>0){
                DB.executeBatch(DBRoute.of("epm"), insertSql, paramsList);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds one insert row per ApplicationScenarioEnum value for one model, in the column order
     * of appScenarioFields.
     */
    private List<Object[]> packageAppScenario(Long modelId,Long creatorId){
        List<Object[]> ob=new ArrayList<>(16);
        List<ApplicationScenarioEnum> list = ApplicationScenarioEnum.getAll();
        // All ids come from a single call sized to the enum count, and i walks them in step with
        // the loop, so each row gets its own global id.
        long[] ids = DB.genGlobalLongIds(list.size());
        int i=0;
        for(ApplicationScenarioEnum applicationScenarioEnum:list){
            List<Object> ob1=new ArrayList<>(16);
            ob1.add(ids[i]);
            ob1.add(applicationScenarioEnum.getNumber());
            ob1.add(applicationScenarioEnum.getName());
            ob1.add("");
            ob1.add(TimeServiceHelper.now());
            ob1.add(creatorId);
            ob1.add(TimeServiceHelper.now());
            ob1.add(creatorId);
            ob1.add(modelId);
            // The enum keeps its preset flag as a string, but this column gets it as an int.
            ob1.add(Integer.parseInt(applicationScenarioEnum.getIsSysPreset()));
            ob.add(ob1.toArray(new Object[ob1.size()]));
            ++i;
        }
        return ob;
    }

    /**
     * Column order here must match the value order in packageAppScenario and the placeholder count
     * in createAppScenario's insert.
     */
    private List<String> appScenarioFields(){
        List<String> appScenarioFields=new ArrayList<>(16);
        appScenarioFields.add("fid");
        appScenarioFields.add("fnumber");
        appScenarioFields.add("fname");
        appScenarioFields.add("fdescription");
        appScenarioFields.add("fmodifytime");
        appScenarioFields.add("fmodifierid");
        appScenarioFields.add("fcreatetime");
        appScenarioFields.add("fcreatorid");
        appScenarioFields.add("fmodelid");
        appScenarioFields.add("fissyspreset");
        return appScenarioFields;
    }

    /**
     * 为尚无基准视图的模型创建维度基准视图
     */
    private void createDimensionView(Map<Long,Long> modelIds){
        // With an empty map the IN lists below would have nothing to trim, so the method returns
        // first.
        if(modelIds==null || modelIds.isEmpty()){
            return;
        }
        // Works on a copy because models that already have a view are removed from it; the
        // caller's map is reused by every later step.
        Map<Long,Long> allModelIds=new HashMap<>(modelIds);
        StringBuilder queryExistView=new StringBuilder();
        // A view with fsource '1' is what this method itself writes, so its presence marks a model
        // as already upgraded.
        queryExistView.append("select fid,fnumber,fmodelid from t_eb_dimensionview where fsource = '1' and  fmodelid in (");
        for(Long aLong:allModelIds.keySet()){
            queryExistView.append(aLong).append(',');
        }
        queryExistView.deleteCharAt(queryExistView.length()-1).append(')');

        //删除存在的模型
        try(DataSet ds=DB.queryDataSet("queryView", DBRoute.of("epm"),queryExistView.toString(), null)){
            while (ds!=null && ds.hasNext()){
                Row row=ds.next();
                // If this query throws, the error is swallowed and every model stays in the map,
                // so views are built for all of them.
                if(allModelIds.containsKey(row.getLong("fmodelid"))){
                    allModelIds.remove(row.getLong("fmodelid"));
                }
            }
        } catch (Exception e) {
        }


        // When every model already has a base view, no dimensions are queried and nothing is
        // inserted.
        if(allModelIds.size()==0){
            return;
        }

        //查询维度信息
        List<SimpleDimension> list=new ArrayList<>(16);


        List<String> numbers = DimensionViewEnum.getAllNumber();
        StringBuilder querysql=new StringBuilder();
        // Only rows with a zh_CN name survive the WHERE on dl.flocaleid, so the name that feeds
        // the view title is always the Chinese one.
        querysql.append("select d.fid,d.fnumber,dl.fname,d.fshortnumber,d.fmodelid,d.fissysdimension from t_eb_dimension d left join t_eb_dimension_l dl on d.fid=dl.fid where dl.flocaleid = 'zh_CN' and  fmodelid in (");
        for(Long aLong:allModelIds.keySet()){
            querysql.append(aLong).append(",");
        }
        querysql.deleteCharAt(querysql.length()-1).append(")");

        try (DataSet ds= DB.queryDataSet("queryDimension",DBRoute.of("epm"), querysql.toString(), null)){
            while (ds!=null && ds.hasNext()){
                Row row = ds.next();
                Long modelId = row.getLong("fmodelid");
                String number = row.getString("fnumber");
                String isSys = row.getString("fissysdimension");
                // A dimension is kept if its number is one of DimensionViewEnum's numbers or its
                // fissysdimension is "0"; a dimension that fails both tests gets no base view.
                if(!numbers.contains(number) && !"0".equals(isSys)){
                    continue;
                }
                SimpleDimension dimension = new SimpleDimension(row.getLong("fid"), number, row.getString("fname"),
                        row.getString("fshortnumber"), modelId,isSys);
                list.add(dimension);
            }
        } catch (Exception e) {
        }


        //添加基础维度数据到维度视图汇总
        //添加维度视图实体数据
        try{
            // The eighteen placeholders match the eighteen columns in dimensionViewField. Insert
            // failures are swallowed, and updateViewEntry then sees no views for those models and
            // skips them.
            String addViewSql = "insert into t_eb_dimensionview(" +dimensionViewField() +") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)" ;
            List<Object[]> paramList=packageDimensionView(list,allModelIds);
            if(paramList != null && paramList.size()>0) {
                DB.executeBatch(DBRoute.of("epm"), addViewSql, paramList);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Turns each kept dimension into one base-view insert row. Its values are listed in the same
     * order as dimensionViewField.
     */
    private List<Object[]> packageDimensionView(List<SimpleDimension> dimensions, Map<Long,Long> modelIds){
        List<DimensionViewEnum> enums = DimensionViewEnum.getAll();
        // Indexes the enum values by dimension number, so a preset dimension can take its fixed
        // view number and name.
        Map<String,DimensionViewEnum> map=new HashMap<>(enums.size());
        for(DimensionViewEnum anEnum:enums){
            map.put(anEnum.getDimensionNumber(),anEnum);
        }

        List<Object[]> obs=new ArrayList<>(16);
        // Ids are allocated in one call sized to the dimension list, and i indexes them in step
        // with the loop.
        long[] ids = DB.genGlobalLongIds(dimensions.size());
        int i=0;
        for (SimpleDimension dimension : dimensions) {
            List<Object> ob=new ArrayList<>(16);
            ob.add(ids[i]);
            // When a matching enum value has a non-empty number, that preset number and name are
            // used. Otherwise the view number is the dimension's short number plus "001", so short
            // number "E" gives "E001". The name comes from a localized pattern filled with the
            // dimension's name.
            if(map.get(dimension.getNumber())!=null && StringUtils.isNotEmpty(map.get(dimension.getNumber()).getNumber())){
                ob.add(map.get(dimension.getNumber()).getNumber());
                ob.add(map.get(dimension.getNumber()).getName());
            }else{
                ob.add(dimension.getShortNumber()+"001");
                ob.add(ResManager.loadResFormat("%1维度基准视图", "DataSetUpgradeServiceImpl_0", "epm-eb-mservice", dimension.getName()));
            }
            Long modelId = dimension.getModelId();

            ob.add(modelId);
            ob.add(dimension.getId());
            // flevel and fdseq are both 1, and the long number is "!" followed by the dimension
            // number, so dimension "Entity" gives "!Entity".
            ob.add(1);
            ob.add(1);
            ob.add("!" + dimension.getNumber());
            // fisleaf "1", and fsource "1" is the value createDimensionView and updateViewEntry
            // query for. After that come fparentid 0, fusage "0" and fbaseviewid 0.
            ob.add("1");
            ob.add("1");
            ob.add(0L);
            ob.add("0");
            ob.add(0L);
            // The model's creator from queryModelIds fills both creator and modifier. now() is
            // called once for each timestamp.
            ob.add(modelIds.get(modelId));
            ob.add(TimeServiceHelper.now());
            ob.add(modelIds.get(modelId));
            ob.add(TimeServiceHelper.now());
            ob.add("");

            obs.add(ob.toArray(new Object[ob.size()]));
            ++i;
        }
        return obs;
    }

    /**
     * Column list for the dimension view insert; its order defines the value order in
     * packageDimensionView.
     */
    private String dimensionViewField(){
        String field="fid,fnumber,fname,fmodelid,fdimensionid,flevel,fdseq,flongnumber,fisleaf,fsource,fparentid,fusage,fbaseviewid,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fdescription";
        return field;
    }

    /**
     * Creates missing business models, then rebuilds their scenario entries and adds view entries.
     * It returns a business-model-id to model-id map, which createDataSet and upgradeDataset read.
     */
    private Map<Long,Long> upgradeBusinessModel(Map<Long,Long> modelIds){
        Map<Long,Long> map=new HashMap<>(16);
        if(modelIds==null || modelIds.isEmpty()){
            return map;
        }
        // The scenario and view entry steps key their rows by business model id, so they must run
        // after the business models exist.
        Map<Long,Long> bizSuccess = updateBizModel(modelIds);
        updateScenarioEntry(bizSuccess);
        updateViewEntry(bizSuccess);
        return bizSuccess;
    }

    /**
     * 需要插入的模型和数据的映射关系
     */
    private Map<Long,Long> updateBizModel(Map<Long,Long> modelIds){
        // bizMap holds business models numbered AunnalBudget that already exist, keyed by their
        // own id, with the model id as value.
        Map<Long,Long> bizMap=new HashMap<>(16);
        List<Long> notExistBizList=new ArrayList<>(16);
        StringBuilder querysql=new StringBuilder();
        // This query sits outside any try, so a failure here propagates and rolls back the whole
        // upgrade.
        querysql.append("select fid,fnumber,fmodelid from t_eb_businessmodel where fnumber = 'AunnalBudget'and fmodelid in (");
        for(Long aLong:modelIds.keySet()){
            querysql.append(aLong).append(",");
        }
        querysql.deleteCharAt(querysql.length()-1).append(")");
        try(DataSet ds=DB.queryDataSet("queryBizModel",DBRoute.of("epm"),querysql.toString(),null)){
            while(ds!=null && ds.hasNext()){
                Row row=ds.next();
                Long modelId = row.getLong("fmodelid");
                if(modelIds.containsKey(modelId)) {
                    bizMap.put(row.getLong("fid"), modelId);
                }
            }
        }


        // A model with no AunnalBudget business model yet is queued for insert; containsValue
        // scans bizMap once per model.
        for (Map.Entry<Long,Long> entry:modelIds.entrySet()){
            if(!bizMap.containsValue(entry.getKey())){
                notExistBizList.add(entry.getKey());
            }
        }
        // packBizModel fills successMap with the new ids while it builds the rows, before the
        // insert has run.
        Map<Long,Long> successMap=new HashMap<>(16);
        String fields = getBizModelFields();
        try{
            String addViewSql = "insert into t_eb_businessmodel("+fields+") values(?,?,?,?,?,?,?,?,?)" ;
            List<Object[]> paramsList=packBizModel(notExistBizList,modelIds,successMap);
            if(paramsList != null && paramsList.size()>0) {
                DB.executeBatch(DBRoute.of("epm"), addViewSql, paramsList);
            }
        } catch (Exception e) {
            // If the batch insert fails, the new ids are dropped, so later steps only see business
            // models that are really stored.
            successMap.clear();
        }
        // The result merges new and existing rows. Models 1 and 2, with 1 already holding business
        // model 10 and 2 getting new id 20, yield {10=1, 20=2}.
        successMap.putAll(bizMap);
        return successMap;
    }

    /**
     * Builds one AunnalBudget insert row per model without one, and records each generated id
     * against its model in successMap.
     */
    private List<Object[]> packBizModel(List<Long> modelIds, Map<Long,Long> modelIdUserMap, Map<Long,Long> successMap){
        List<Object[]> objects=new ArrayList<>(16);
        BizModelEnum preset = BizModelEnum.AUNNALBUDGET;
        long[] ids = DB.genGlobalLongIds(modelIds.size());
        int i=0;
        for (Long modelId:modelIds){
            List<Object> objectList=new ArrayList<>(16);
            Long id = ids[i];
            objectList.add(id);
            objectList.add(preset.getNumber());
            objectList.add(preset.getName());
            objectList.add(modelId);
            // The preset flag is passed as the enum returns it. The creator from queryModelIds
            // fills both the creator and modifier columns.
            objectList.add(preset.getIsSysPreset());
            objectList.add(modelIdUserMap.get(modelId));
            objectList.add(modelIdUserMap.get(modelId));
            objectList.add(TimeServiceHelper.now());
            objectList.add(TimeServiceHelper.now());
            objects.add(objectList.toArray(new Object[objectList.size()]));
            successMap.put(id,modelId);
            ++i;
        }
        return objects;
    }

    /**
     * Column order here matches the nine values built in packBizModel.
     */
    private String getBizModelFields(){
        String fields="fid,fnumber,fname,fmodelid,fissyspreset,fcreatorid,fmodifierid,fcreatetime,fmodifytime";
        return fields;
    }

    /**
     * 添加场景实体数据
     */
    private void updateScenarioEntry(Map<Long,Long> bizIdMap){
        // Takes scenario ids 001 and 002 of each model and links them to the model's business
        // model as scenario entries, replacing any earlier links between them.
        Map<Long,Set<Long>> scenarioMap=new HashMap<>(16);
        Map<Long,Set<Long>> entryMap=new HashMap<>(16);

        StringBuilder querysql=new StringBuilder();
        // The IN list holds one model id per map entry and is trimmed like the others, so the map
        // is expected to be non-empty. A model with two business models appears twice, which SQL
        // accepts.
        querysql.append("select fid,fnumber,fmodelid from t_eb_applicationscenario where fnumber in ('001','002') and fmodelid in (");
        for(Map.Entry<Long,Long> entry:bizIdMap.entrySet()){
            querysql.append(entry.getValue()).append(",");
        }
        querysql.deleteCharAt(querysql.length()-1).append(")");
        try (DataSet ds= DB.queryDataSet("queryScenario",DBRoute.of("epm"),querysql.toString(),null)){
            while (ds!=null && ds.hasNext()){
                Row row=ds.next();
                Long modelId = row.getLong("fmodelid");
                if(scenarioMap.containsKey(modelId)){
                    scenarioMap.get(modelId).add(row.getLong("fid"));
                }else{
                    Set<Long> scenarioId=new HashSet<>(16);
                    scenarioId.add(row.getLong("fid"));
                    scenarioMap.put(modelId,scenarioId);
                }
            }
        }


        // Each business model receives the scenario id set of its own model; business models whose
        // model has no 001 or 002 scenario are left out.
        for(Map.Entry<Long,Long> entry:bizIdMap.entrySet()){
            if(scenarioMap.containsKey(entry.getValue())){
                entryMap.put(entry.getKey(),scenarioMap.get(entry.getValue()));
            }
        }

        // Nothing to link, so neither the delete nor the insert runs.
        if(entryMap.size()==0){
            return;
        }

        StringBuilder querysql2=new StringBuilder();
        // Existing entries for these business models and scenarios are deleted first, so a rerun
        // re-creates them instead of duplicating them.
        querysql2.append("delete from t_eb_scenarioentry where fid in (");
        for(Map.Entry<Long,Set<Long>> entry:entryMap.entrySet()){
            querysql2.append(entry.getKey()).append(",");
        }
        querysql2.deleteCharAt(querysql2.length()-1).append(")");
        querysql2.append(" and fappscenarioid in (");
        // flag records whether any scenario id was appended; without one, the trim below would cut
        // the opening bracket and the delete is not run.
        boolean flag=false;
        for(Map.Entry<Long,Set<Long>> entry:entryMap.entrySet()){
            if(entry.getValue()==null || entry.getValue().size()<=0){
                continue;
            }
            for(Long aLong:entry.getValue()){
                querysql2.append(aLong).append(",");
            }
            flag=true;
        }
        querysql2.deleteCharAt(querysql2.length()-1).append(")");
        if(flag){
            // A failed delete is swallowed, and the insert below still runs.
            try {
                DB.execute(DBRoute.of("epm"), querysql2.toString(), null);
            } catch (Exception ignored) {
            }
        }

        // Insert errors are rethrown as RuntimeException, so unlike the delete, a failure here
        // rolls back the whole upgrade.
        List<Object[]> paramsList=packageScenarioEntry(entryMap);
        try {

            String fields = getScenarioEntryFields();
            String insertSql="insert into t_eb_scenarioentry("+fields + ") values(?,?,?,?)";
            if(paramsList!=null && paramsList.size()>0){
                DB.executeBatch(DBRoute.of("epm"), insertSql, paramsList);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one scenario entry row per business model and scenario pair, with the business model
     * id in fid.
     */
    private List<Object[]> packageScenarioEntry(Map<Long,Set<Long>> entryMap){
        List<Object[]> ob=new ArrayList<>(16);
        for(Map.Entry<Long,Set<Long>> entry:entryMap.entrySet()){
            // fseq restarts at 0 for each business model and counts up across its scenarios in
            // HashSet order, so two scenarios get 0 and 1 in no fixed order.
            int i=0;
            for(Long aLong:entry.getValue()){
                List<Object> ob1=new ArrayList<>(16);
                ob1.add(entry.getKey());
                // Each entry row takes its own global id from getGlobalId, one database call per
                // row.
                ob1.add(getGlobalId());
                ob1.add(i);
                ob1.add(aLong);
                ++i;
                ob.add(ob1.toArray(new Object[ob1.size()]));
            }
        }
        return ob;
    }

    private long getGlobalId(){
        long id=DB.genGlobalLongId();
        return id;
    }

    private String getScenarioEntryFields(){
        String fields="fid,fentryid,fseq,fappscenarioid";
        return fields;
    }

    /**
     * Comma-joins the ids for an IN list; the trailing comma is removed, so an empty set would
     * throw when deleteCharAt gets index -1.
     */
    private String getModelString(Set<Long> modelIds){
        StringBuilder modelIdStr=new StringBuilder();
        for(Long modelId:modelIds){
            modelIdStr.append(modelId).append(",");
        }
        modelIdStr.deleteCharAt(modelIdStr.length()-1);
        return modelIdStr.toString();
    }

    /**
     * For business models that have no view entries yet, adds one entry per model dimension. Each
     * entry points at the dimension's base view where one exists, otherwise at view id 0.
     */
    private void updateViewEntry(Map<Long,Long> bizIdMap){
        Map<Long, Set<SimpleDimension>> viewMap=new HashMap<>(16);
        Map<Long,Set<SimpleDimension>> dimMap=new HashMap<>(16);

        // A set removes models that occur more than once among the values, for use in the view and
        // dimension queries.
        Set<Long> modelIdSet = new HashSet<>(bizIdMap.values());

        //不存在的实体数据的对应关系
        Map<Long,Long> bizNotExistMap=new HashMap<>(16);

        String modelString = getModelString(modelIdSet);

        StringBuilder querysql2=new StringBuilder();
        // This query takes every business model of the listed models that lacks view entries, not
        // only the keys of bizIdMap. Business models that already have entries are left alone on a
        // rerun.
        querysql2.append("select fid,fmodelid from t_eb_businessmodel a where not exists(select 1 from t_eb_viewentry b where a.fid=b.fid) and fmodelid in (");
        for(Map.Entry<Long,Long> entry:bizIdMap.entrySet()){
            querysql2.append(entry.getValue()).append(",");
        }
        querysql2.deleteCharAt(querysql2.length()-1).append(")");
        try(DataSet ds=DB.queryDataSet("queryViewExist",DBRoute.of("epm"),querysql2.toString(),null)){
            while (ds!=null && ds.hasNext()){
                Row row=ds.next();
                if(bizIdMap.containsValue(row.getLong("fmodelid"))){
                    bizNotExistMap.put(row.getLong("fid"),row.getLong("fmodelid"));
                }
            }
        }

        //查询模型下的维度视图
        //排除CTVIEW和TRAILVIEW两种维度视图
        StringBuilder queryViewsql=new StringBuilder();
        // Only views with fsource '1' are read, and the CTVIEW and TRAILVIEW numbers are left out,
        // so those two views are never linked here.
        queryViewsql.append("select fid,fdimensionid,fmodelid from t_eb_dimensionview where fsource = '1' and fnumber not in('");
        queryViewsql.append(DimensionViewEnum.CTVIEW.getNumber()).append("','");
        queryViewsql.append(DimensionViewEnum.TRAILVIEW.getNumber()).append("') and fmodelid in (");
        queryViewsql.append(modelString).append(")");
        try(DataSet ds=DB.queryDataSet("queryView",DBRoute.of("epm"),queryViewsql.toString(),null)){
            while(ds!=null && ds.hasNext()){
                Row row=ds.next();
                Long modelId = row.getLong("fmodelid");
                if(viewMap.containsKey(modelId)){
                    // Each view is stored as dimension id, view id and model id, grouped by model.
                    viewMap.get(modelId).add(new SimpleDimension(row.getLong("fdimensionid"),row.getLong("fid"),row.getLong("fmodelid")));
                }else {
                    Set<SimpleDimension> viewDimension = new HashSet<>(16);
                    viewDimension.add(new SimpleDimension(row.getLong("fdimensionid"), row.getLong("fid"),row.getLong("fmodelid")));
                    viewMap.put(modelId,viewDimension);
                }
            }
        }

        //查询模型下的维度
        StringBuilder queryDimsql=new StringBuilder();
        queryDimsql.append("select fid,fmodelid from t_eb_dimension where fmodelid in(").append(modelString).append(")");
        try(DataSet ds=DB.queryDataSet("queryDim",DBRoute.of("epm"),queryDimsql.toString(),null)){
            while (ds!=null && ds.hasNext()){
                Row row=ds.next();
                Long modelId = row.getLong("fmodelid");
                if(dimMap.containsKey(modelId)){
                    // Dimensions get view id 0, which is the value written when a dimension has no
                    // base view.
                    dimMap.get(modelId).add(new SimpleDimension(row.getLong("fid"),0L,row.getLong("fmodelid")));
                }else{
                    Set<SimpleDimension> dim=new HashSet<>(16);
                    dim.add(new SimpleDimension(row.getLong("fid"),0L,row.getLong("fmodelid")));
                    dimMap.put(modelId,dim);
                }
            }
        }

        // Insert failures are swallowed, so missing view entries can be filled on the next run,
        // since the not-exists query will find them again.
        List<Object[]> paramsList=packageViewEntry(viewMap,dimMap,bizNotExistMap);
        try {
            String fields = getViewEntryFields();
            String insertSql="insert into t_eb_viewentry("+fields + ") values(?,?,?,?,?)";
            if(paramsList!=null && paramsList.size()>0){
                DB.executeBatch(DBRoute.of("epm"), insertSql, paramsList);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds view entry rows, one set per business model, merging each model's dimensions with its
     * base views by matching ids.
     */
    private List<Object[]> packageViewEntry(Map<Long,Set<SimpleDimension>> viewMap,Map<Long,Set<SimpleDimension>> dimMap,Map<Long,Long> bizIdMap){
        List<Object[]> ob=new ArrayList<>(16);
        for(Map.Entry<Long,Long> entry:bizIdMap.entrySet()){
            //模型下没有维度视图时跳过
            if(viewMap.get(entry.getValue())==null){
                // A model with no base view is skipped outright, so none of its dimensions get
                // entries, not even with view id 0.
                continue;
            }
            Set<SimpleDimension> viewSet=viewMap.get(entry.getValue());
            Set<SimpleDimension> dimSet = dimMap.get(entry.getValue());
            Set<SimpleDimension> set=new HashSet<>(16);
            // For dimensions D1 and D2 with one view (D1, V9), this produces rows (D1, V9) and
            // (D2, 0).
            for(SimpleDimension dimension:dimSet){
                boolean isAddToSet=false;
                for(SimpleDimension simpleDimension:viewSet){
                    if(dimension.getId().equals(simpleDimension.getId())){
                        set.add(simpleDimension);
                        isAddToSet=true;
                        break;
                    }
                }
                if(!isAddToSet){
                    set.add(dimension);
                }
            }
            // Ids are allocated in one call per business model, sized to its merged set, and index
            // walks them in step.
            long[] ids = getIds(set.size());
            int index=0;
            for(SimpleDimension dimension:set){
                List<Object> list=new ArrayList<>(16);
                list.add(entry.getKey());
                list.add(ids[index]);
                // fseq is always 0 for view entries.
                list.add(0);
                list.add(dimension.getId());
                list.add(dimension.getViewId());
                ++index;
                ob.add(list.toArray(new Object[0]));
            }
        }
        return ob;
    }

    /**
     * Allocates size global ids in a single database call.
     */
    private long[] getIds(int size){
        long[] ids = DB.genGlobalLongIds(size);
        return ids;
    }

    /**
     * Column order here matches the five values built in packageViewEntry.
     */
    private String getViewEntryFields(){
        String fields="fid,fentryid,fseq,fdimensionid,fviewid";
        return fields;
    }

    /**
     * Gives models without a catalog a root catalog and a default catalog under it, and returns
     * model id to default catalog id for the new ones only.
     */
    private Map<Long,Object> createDatasetCatalog(Map<Long,Long> modelIds){
        Map<Long,Object> resultmap=new HashMap<>(16);
        if(modelIds==null || modelIds.isEmpty()){
            return resultmap;
        }
        Set<Long> existModel=new HashSet<>(16);
        StringBuilder querysql=new StringBuilder();
        // A model with either a default or a datasetroot catalog counts as done, and gets no new
        // rows even if the other one is missing.
        querysql.append("select fid,fnumber,fmodelid from t_eb_datasetcatalog where fnumber in ('default','datasetroot') and fmodelid in (");
        for(Long aLong:modelIds.keySet()){
            querysql.append(aLong).append(",");
        }
        querysql.deleteCharAt(querysql.length()-1).append(")");
        try (DataSet ds=DB.queryDataSet("createDataSetCatalog_queryDataSetCatalog",DBRoute.of("epm"),querysql.toString(),null)){
            while (ds!=null && ds.hasNext()){
                Row row=ds.next();
                existModel.add(row.getLong("fmodelid"));
            }
        }

        Map<Long,Object> map=new HashMap<>(16);
        List<Object[]> paramsList=new ArrayList<>(16);
        for(Map.Entry<Long,Long> entry:modelIds.entrySet()){
            if(existModel.contains(entry.getKey())){
                continue;
            }
            List<Object[]> params=preDataSetCatalog(entry.getKey(),entry.getValue());
            paramsList.addAll(params);
            // Index 1 is the default catalog row built second in preDataSetCatalog, and element 0
            // is its id; createDataSet puts the default dataset under it.
            map.put(entry.getKey(),params.get(1)[0]);
        }

        if(paramsList.size()>0){
            // This insert sits outside any try, so a failure rolls back the whole upgrade.
            String insertSql = "insert into t_eb_datasetcatalog(fid,fname,fnumber,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fmodelid,fparentid,flongname) values(?,?,?,?,?,?,?,?,?,?)";
            DB.executeBatch(DBRoute.of("epm"),insertSql,paramsList);
        }
        return map;
    }

    /**
     * Returns two rows in insert-column order: the root first, then the default catalog that
     * points at it.
     */
    private List<Object[]> preDataSetCatalog(Long modelId,Long creatorId){
        List<Object[]> ob=new ArrayList<>(16);
        List<Object> ob1=new ArrayList<>(16);
        Long rootId = DB.genGlobalLongId();
        ob1.add(rootId);
        // The root has parent 0 and an empty long name.
        ob1.add(ResManager.loadKDString("数据集", "DataSetUpgradeServiceImpl_1", "epm-eb-mservice", new Object[0]));
        ob1.add(CATALOG_ROOT);
        ob1.add(creatorId);
        ob1.add(TimeServiceHelper.now());
        ob1.add(creatorId);
        ob1.add(TimeServiceHelper.now());
        ob1.add(modelId);
        ob1.add(0L);
        ob1.add("");
        ob.add(ob1.toArray(new Object[0]));
        List<Object> ob2=new ArrayList<>(16);
        ob2.add(DB.genGlobalLongId());
        ob2.add(ResManager.loadKDString("默认分类", "DataSetUpgradeServiceImpl_2", "epm-eb-mservice", new Object[0]));
        ob2.add(CATALOG_DEFAULT);
        ob2.add(creatorId);
        ob2.add(TimeServiceHelper.now());
        ob2.add(creatorId);
        ob2.add(TimeServiceHelper.now());
        ob2.add(modelId);
        ob2.add(rootId);
        // The default catalog's long name is "." plus the root id, so root id 100 gives ".100".
        ob2.add("."+rootId.toString());
        ob.add(ob2.toArray(new Object[0]));
        return ob;
    }

    /**
     * Creates a default dataset for each model whose catalogs were just created, and links it to
     * that model's business model.
     */
    private Map<Long,Object> createDataSet(Map<Long,Long> modelIds,Map<Long,Object> map,Map<Long,Long> bizMap){
        Map<Long,Object> resultmap=new HashMap<>(16);
        // Any empty input means there is nothing to link, so no query runs.
        if(modelIds.size()==0 || map.size()==0 || bizMap.size()==0){
            return resultmap;
        }
        Map<Long,Object> datasetIds=new HashMap<>(16);
        Set<Long> existModel=new HashSet<>(16);
        StringBuilder querysql=new StringBuilder();
        // The dataset table names its model column fmodel, unlike the fmodelid used by the other
        // tables.
        querysql.append("select fid,fnumber,fmodel from t_eb_dataset where fnumber = 'default' and fmodel in (");
        for(Long aLong:modelIds.keySet()){
            querysql.append(aLong).append(",");
        }
        querysql.deleteCharAt(querysql.length()-1).append(")");
        try (DataSet ds=DB.queryDataSet("createDataSet_queryDataSet",DBRoute.of("epm"),querysql.toString(),null)){
            while(ds!=null && ds.hasNext()){
                Row row=ds.next();
                existModel.add(row.getLong("fmodel"));
            }
        }


        List<Object[]> paramList=new ArrayList<>(16);
        for(Map.Entry<Long,Long> modelEntry:modelIds.entrySet()){
            // Models that already have a default dataset are skipped, and so are models with no
            // new catalog in map. A model whose catalogs existed before this run is left to
            // upgradeDataset.
            if(existModel.contains(modelEntry.getKey()) || map.get(modelEntry.getKey())==null){
                continue;
            }
            // One row is built per business model of this model. If a model has several, each
            // becomes a default dataset, and datasetIds keeps the last id.
            for(Map.Entry<Long,Long> entry:bizMap.entrySet()){
                if(entry.getValue().equals(modelEntry.getKey())){
                    Object[] params=preDataSet(modelEntry.getKey(),modelEntry.getValue(),map.get(modelEntry.getKey()),entry.getKey());
                    paramList.add(params);
                    datasetIds.put(modelEntry.getKey(),params[0]);
                }
            }
        }
        try {
            // An empty batch returns early; insert failures are swallowed and the ids are returned
            // anyway.
            if(paramList==null || paramList.size()==0){
                return datasetIds;
            }
            String insertSql = "insert into t_eb_dataset(fid,fnumber,fname,fcatalog,fmodel,fcreator,fcreatedate,fmodifier,fmodifydate,fbizmodelid) values(?,?,?,?,?,?,?,?,?,?)";
            DB.executeBatch(DBRoute.of("epm"),insertSql,paramList);
        } catch (Exception ignored) {
        }
        return datasetIds;
    }

    /**
     * Builds one default dataset row in the insert's column order, under parentId, which is the
     * default catalog id, and with the given business model id.
     */
    private Object[] preDataSet(Long modelId,Long creatorId,Object parentId,Long bizmodelId){
        List<Object> ob1=new ArrayList<>(16);
        ob1.add(DB.genGlobalLongId());
        ob1.add(CATALOG_DEFAULT);
        ob1.add(ResManager.loadKDString("默认数据集", "DataSetUpgradeServiceImpl_3", "epm-eb-mservice", new Object[0]));
        ob1.add(parentId);
        ob1.add(modelId);
        ob1.add(creatorId);
        ob1.add(TimeServiceHelper.now());
        ob1.add(creatorId);
        ob1.add(TimeServiceHelper.now());
        ob1.add(bizmodelId);
        return ob1.toArray(new Object[0]);
    }

    /**
     * Datasets of these models that still have fbizmodelid 0 get their model's business model id;
     * datasets from createDataSet already have one and are not touched.
     */
    private void upgradeDataset(Map<Long,Long> modelIds,Map<Long,Long> bizMap){
        if(modelIds.size()==0 || bizMap.size()==0){
            return;
        }
        Map<Long,Set<Long>> needUpdate=new HashMap<>(16);
        StringBuilder querysql=new StringBuilder();
        // This query throws outside any try, so a failure here rolls back the upgrade.
        querysql.append("select fid,fnumber,fmodel from t_eb_dataset where fbizmodelid = 0 and fmodel in (");
        for(Long aLong:modelIds.keySet()){
            querysql.append(aLong).append(",");
        }
        querysql.deleteCharAt(querysql.length()-1).append(")");
        try (DataSet ds=DB.queryDataSet("createDataSet_queryDataSet",DBRoute.of("epm"),querysql.toString(),null)){
            while(ds!=null && ds.hasNext()){
                Row row=ds.next();
                Long modelId = row.getLong("fmodel");
                if(needUpdate.get(modelId)==null){
                    Set<Long> set=new HashSet<>(16);
                    set.add(row.getLong("fid"));
                    needUpdate.put(modelId,set);
                }else{
                    needUpdate.get(modelId).add(row.getLong("fid"));
                }
            }
        }
        if(needUpdate.size()==0){
            return;
        }
        // Runs one update per business model. If two business models share a model, both update
        // the same datasets and the last one wins.
        for(Map.Entry<Long,Long> entry:bizMap.entrySet() ){
            Long modelId = entry.getValue();
            Long bizModelId = entry.getKey();
            if(needUpdate.get(modelId)!=null && needUpdate.get(modelId).size()>0){
                StringBuilder idString = new StringBuilder();
                for(Long id:needUpdate.get(modelId)){
                    idString.append(id).append(",");
                }
                idString.deleteCharAt(idString.length()-1);
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("update t_eb_dataset set fbizmodelid = ?");
                insertSql.append(" where fid in (");
                insertSql.append(idString);
                insertSql.append(")");
                try {
                    // The business model id is bound as a parameter, while the dataset ids are
                    // inlined. A failure of one update is swallowed, and the others still run.
                    DB.execute(DBRoute.of("epm"),insertSql.toString(),new Object[]{bizModelId});
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 为没有维度分录的数据集补充所属模型下的全部维度
     */
    private void upgradeDataDimEntry(Map<Long,Long> modelIds){
        // Each dataset of these models that has no dimension entries gets one entry per dimension
        // of its model.
        if(modelIds.size()==0){
            return;
        }
        StringBuilder modelStr = new StringBuilder();
        for(Long aLong:modelIds.keySet()){
            modelStr.append(aLong).append(",");
        }
        // The trim relies on the non-empty guard above.
        modelStr.deleteCharAt(modelStr.length()-1);
        //查询维度信息
        Map<Long,Set<Long>> dimMap =new HashMap<>(16);
        StringBuilder queryDimSql=new StringBuilder();
        queryDimSql.append("select fid,fnumber,fmodelid from t_eb_dimension where fmodelid in (");
        queryDimSql.append(modelStr);
        queryDimSql.append(')');

        try (DataSet ds= DB.queryDataSet("queryDimension",DBRoute.of("epm"), queryDimSql.toString(), null)){
            while (ds!=null && ds.hasNext()){
                Row row = ds.next();
                Long modelId = row.getLong("fmodelid");
                if(dimMap.containsKey(modelId)){
                    dimMap.get(modelId).add(row.getLong("fid"));
                }else{
                    Set<Long> dimId=new HashSet<>(16);
                    dimId.add(row.getLong("fid"));
                    dimMap.put(modelId,dimId);
                }
            }
        }

        //查询数据集和模型的映射关系
        Map<Long,Set<Long>> datasetMap=new HashMap<>(16);

        StringBuilder sql=new StringBuilder();
        // Only datasets with no t_eb_datasetdim row at all are picked, so datasets that already
        // have some entries are not extended.
        sql.append("select fid,fmodel from t_eb_dataset a where not exists(select 1 from t_eb_datasetdim b where a.fid=b.fid) and fmodel in (");
        sql.append(modelStr);
        sql.append(')');

        try (DataSet ds= DB.queryDataSet("queryDimEntry",DBRoute.of("epm"), sql.toString(), null)){
            while (ds!=null && ds.hasNext()){
                Row row = ds.next();
                Long modelId = row.getLong("fmodel");
                if(datasetMap.containsKey(modelId)){
                    datasetMap.get(modelId).add(row.getLong("fid"));
                }else{
                    Set<Long> dataset=new HashSet<>(16);
                    dataset.add(row.getLong("fid"));
                    datasetMap.put(modelId,dataset);
                }
            }
        }

        //插入到维度实体
        List<Object[]> list=new ArrayList<>(16);
        // A dataset whose model has no dimensions gets an empty list from packageDimEntry and
        // stays without entries.
        for(Map.Entry<Long,Set<Long>> entry:datasetMap.entrySet()){
            Long modelId = entry.getKey();
            for(Long datasetid:entry.getValue()){
                list.addAll(packageDimEntry(datasetid,dimMap.get(modelId)));
            }
        }

        // Insert failures are swallowed, and the same datasets will be picked up again on a later
        // run.
        String insertSql = "insert into t_eb_datasetdim(fid,fentryid,fseq,fdatasetdim) values(?,?,?,?)";

        try{
            if(list != null && list.size()>0) {
                DB.executeBatch(DBRoute.of("epm"), insertSql, list);
            }
        } catch (Exception e) {
        }
    }

    /**
     * One row per dimension id, with the dataset id as fid and a fresh global entry id for each
     * row.
     */
    private List<Object[]> packageDimEntry(Long datasetId,Set<Long> dimsId){
        List<Object[]> ob=new ArrayList<>(16);
        // A model with no dimensions has no dimMap entry, so null yields no rows.
        if(dimsId==null){
            return ob;
        }
        for(Long aLong:dimsId){
            List<Object> ob1=new ArrayList<>(16);
            ob1.add(datasetId);
            ob1.add(getGlobalId());
            // fseq is always 0 for dataset dimension entries.
            ob1.add(0);
            ob1.add(aLong);
            ob.add(ob1.toArray(new Object[ob1.size()]));
        }
        return ob;
    }

    /**
     * 将未关联数据集的科目节点关联到模型的默认数据集
     */
    private void updateAccount(Map<Long,Long> modelIds){
        // Accounts with no dataset are pointed at their model's default dataset; the root numbered
        // Account is excluded by the query.
        if(modelIds.size()==0){
            return;
        }
        Map<Long,Set<Long>> accountMap=new HashMap<>(16);
        StringBuilder modelStr = new StringBuilder();
        for(Long aLong:modelIds.keySet()){
            modelStr.append(aLong).append(",");
        }
        modelStr.deleteCharAt(modelStr.length()-1);

        StringBuilder querysql=new StringBuilder();
        // fdataset = 0 selects accounts not yet linked, so accounts already linked keep their
        // dataset on a rerun.
        querysql.append("select fid,fnumber,fmodelid,fdataset from t_eb_structofaccount where fnumber != 'Account' and fdataset = 0 and fmodelid in (");
        querysql.append(modelStr).append(")");
        try (DataSet ds= DB.queryDataSet("queryAccount",DBRoute.of("epm"),querysql.toString(),null)){
            while (ds!=null && ds.hasNext()){
                Row row = ds.next();
                Long modelId = row.getLong("fmodelid");
                if(accountMap.containsKey(modelId)){
                    accountMap.get(modelId).add(row.getLong("fid"));
                }else{
                    Set<Long> accountId=new HashSet<>(16);
                    accountId.add(row.getLong("fid"));
                    accountMap.put(modelId,accountId);
                }
            }
        }

        Map<Long,Long> datasetMap=new HashMap<>(16);

        StringBuilder sql=new StringBuilder();
        sql.append("select fid,fmodel from t_eb_dataset where fnumber='default' and fmodel in (");
        sql.append(modelStr);
        sql.append(")");
        try (DataSet ds= DB.queryDataSet("queryDimEntry",DBRoute.of("epm"), sql.toString(), null)){
            while (ds!=null && ds.hasNext()){
                Row row = ds.next();
                Long modelId = row.getLong("fmodel");
                // If a model has more than one default dataset, the last row read wins.
                datasetMap.put(modelId,row.getLong("fid"));
            }
        }

        // Models with no unlinked accounts are skipped; one update is run per model that has them.
        for(Map.Entry<Long,Long> entry:datasetMap.entrySet()){
            if(!accountMap.containsKey(entry.getKey())){
                continue;
            }
            StringBuilder updateSql=new StringBuilder();
            updateSql.append("update t_eb_structofaccount set fdataset = ");
            updateSql.append(entry.getValue());
            updateSql.append(" where fid in (");
            for(Long aLong:accountMap.get(entry.getKey())){
                updateSql.append(aLong).append(",");
            }
            updateSql.deleteCharAt(updateSql.length()-1).append(")");
            // Unlike most writes here, this update is not wrapped in a try, so a failure rolls
            // back the whole upgrade.
            DB.execute(DBRoute.of("epm"),updateSql.toString(), null);
        }
    }

    /**
     * Entry point of the upgrade, which runs every step in a new transaction and reports the
     * outcome through UpgradeResult.
     */
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Every step shares this transaction, so markRollback below undoes all inserts and updates
        // made before a propagated exception.
        try (TXHandle tx = TX.requiresNew("BgmdDataSetUpgrade")) {
            try {
                // A missing table ends the run with success false and a log line naming it, before
                // any data is touched.
                String msg =checkTableExist();
                if (!StringUtils.isEmpty(msg)) {
                    result.setSuccess(false);
                    result.setLog("table " + msg + " does't exist, so don't need upgrade.");
                    return result;
                }

                //获取所有需要映射的模型ID
                Map<Long,Long> modelMap=queryModelIds();
                // With no matching models, the result is returned without setSuccess being called.
                if(modelMap == null || modelMap.size()==0){
                    return result;
                }

                //创建默认应用场景
                createAppScenario(modelMap);

                //升级维度基准视图
                createDimensionView(modelMap);

                //升级业务模型数据
                Map<Long,Long> bizMap = upgradeBusinessModel(modelMap);

                //添加数据集分组
                Map<Long,Object> catalogModelMap=createDatasetCatalog(modelMap);

                //升级数据集
                createDataSet(modelMap,catalogModelMap,bizMap);

                // Runs after createDataSet, so only datasets that existed before this run and
                // still lack a business model are updated.
                upgradeDataset(modelMap,bizMap);

                //升级数据集维度
                upgradeDataDimEntry(modelMap);

                //修改科目节点数据集
                updateAccount(modelMap);

                // Success is reported even when steps swallowed their own insert failures; only
                // exceptions that reach this level change the outcome.
                result.setSuccess(true);
            } catch (Exception e) {
                // The message goes to the log and the stack trace, one frame per line, goes to
                // errorInfo; then the transaction is marked for rollback.
                result.setSuccess(false);
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }
        return result;
    }
}

/*
 * Runs before the upgrade SQL and rebuilds cube databases for models whose report type is '7'. It
 * reads those models from t_eb_model, newest fid first and within the query's top clause, and
 * copies each row into a Model. It then calls updateByModel, which opens an OLAP connection for
 * each of the model's datasets and asks the cube service to alter that cube's database. An error
 * on one model is logged and the loop goes on. Only an error outside that per-model guard leaves
 * the result unsuccessful, with the stack trace as its log.
 */
package kd.epm.eb.service.rule;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;

public class KuaCubeUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(KuaCubeUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Starts as failed so that any throwable caught below returns an unsuccessful result;
        // success is set only after every model has been attempted.
        result.setSuccess(false);
        try {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select top 50,0 fid, fshownumber,fdatasource,freporttype from t_eb_model where freporttype = '7' order by fid desc");
            List<Map<String, Object>> models = null;
            // The DataSet is closed as soon as it has been turned into maps, before any cube work
            // begins.
            try(DataSet ds = DB.queryDataSet("queryModel", BgBaseConstant.epm, sql)) {
                models= CommonServiceHelper.transDataSet(ds);
            }
            for (Map<String, Object> model : models) {
               Model  model1 = new Model();
               // The casts expect fid and fdatasource to be Long and the other columns to be
               // String; any other type throws ClassCastException outside the per-model guard, so
               // it ends the loop and fails the whole upgrade.
               model1.setId((Long) model.get("fid"));
               model1.setNumber((String) model.get("fshownumber"));
                model1.setDataSourceId((Long) model.get("fdatasource"));
                model1.setReportType((String) model.get("freporttype"));
               try {
                   this.updateByModel(model1);
               }catch (Exception e){
                   log.error("KuaCubeUpgradeServiceImpl-error:",e);
               }
            }
            result.setSuccess(true);
     } catch (Throwable throwable) {
        result.setLog(CommonServiceHelper.getStackTraceStr(throwable));
       }
        return result;
    }

    /**
     * The cube number comes from the dataset and the database name from the model number. The
     * finally closes each connection even when the alter throws, but the exception still stops
     * this model's remaining datasets.
     */
    public void updateByModel( Model model) {
        List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(model.getId());
        for (Dataset dataset : datasets) {
            OlapConnection connection = ShrekCubeServiceHelper.getConnection(model, dataset);
            try {
                String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
                ShrekServiceFactory.SHREK_CUBE.alterCubeDatabase(connection, cubeNumber, model.getNumber());
            } finally {
                connection.Close();
            }
        }
    }
}

/*
 * Enum used both as a validator and as a static helper. Each constant's check methods throw
 * KDBizException with its scope in the message. The static methods turn a model into its list of
 * cubes, reading datasets from t_eb_dataset in fid order unless the model is an EB model.
 * KDCubeManager calls getModel, getCubes, getCubesByBusModel and getCube to choose the cubes it
 * opens.
 */
package kd.epm.eb.olap.impl.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 立方体管理的参数校验（CHECK_CUBE 校验体系立方体的操作，CHECK_DATASET 校验数据集的操作），
 * 以及立方体id（体系模型id）到模型、数据集立方体的换算。
 * EB 模型（报表类型 4）一个模型一个立方体，以伪数据集 (模型id, 模型编码) 命名；其它模型一个数据集一个立方体。
 */
public enum CubeManagerUtils {

    CHECK_CUBE("cube"),

    CHECK_DATASET("dataset");

    /**
     * Prefixes every message from the check methods; for CHECK_CUBE a null cubeId gives "cube
     * check error. cubeId is null.".
     */
    private final String scope;

    CubeManagerUtils(String scope) {
        this.scope = scope;
    }

    /** 立方体id（体系模型id）不能为空 */
    public void checkParam(Long cubeId) {
        check(cubeId, "cubeId");
    }

    /** 立方体id 与数据集id 不能为空 */
    public void checkParam(Long cubeId, Long datasetId) {
        check(cubeId, "cubeId");
        check(datasetId, "datasetId");
    }

    public void checkParamByDimension(Long dimensionId) {
        check(dimensionId, "dimensionId");
    }

    public void checkParamByView(Long viewId) {
        check(viewId, "viewId");
    }

    public void checkParamByBusModel(Long busModelId) {
        check(busModelId, "busModelId");
    }

    public void checkParamByMember(Long[] memberIds) {
        // A null or empty array is rejected before any element is looked at; each element then
        // goes through the same null or 0 test.
        if (memberIds == null || memberIds.length == 0) {
            throw new KDBizException(scope + " check error. memberIds is empty.");
        }
        for (Long memberId : memberIds) {
            check(memberId, "memberId");
        }
    }

    private void check(Long id, String name) {
        if (isNull(id)) {
            throw new KDBizException(scope + " check error. " + name + " is null.");
        }
    }

    /** id 为空或 0 */
    public static boolean isNull(Long id) {
        // 0 counts as absent, so ids of 0 fail the checks and select the all-cubes branches.
        return id == null || id == 0L;
    }

    /** 立方体 id 对应的模型 */
    public static Model getModel(IModelCacheHelper modelCacheHelper) {
        Model model = modelCacheHelper.getModelobj();
        if (model == null) {
            throw new KDBizException("model is not exist.");
        }
        return model;
    }

    /** EB 模型的立方体：以模型id、模型编码构成的伪数据集 */
    public static Dataset getModelCube(Model model) {
        // A new Dataset object is built on every call; the model's id and number stand in for the
        // dataset's.
        return new Dataset(model.getId(), model.getNumber());
    }

    /** 模型的全部立方体：EB 模型为模型立方体，其它为各数据集的立方体 */
    public static List<Dataset> getCubes(Model model) {
        // An EB model returns its one pseudo dataset without querying the database.
        if (model.isModelByEB()) {
            return modelCubes(model);
        }
        return queryCubes("CubeManagerUtils.getCubes", "select fid, fnumber from t_eb_dataset where fmodel = ? order by fid",
                model.getId());
    }

    /** 业务模型下各数据集的立方体（EB 模型为模型立方体） */
    public static List<Dataset> getCubesByBusModel(Model model, Long busModelId) {
        if (model.isModelByEB()) {
            return modelCubes(model);
        }
        return queryCubes("CubeManagerUtils.getCubesByBusModel",
                "select fid, fnumber from t_eb_dataset where fmodel = ? and fbizmodelid = ? order by fid", model.getId(), busModelId);
    }

    private static List<Dataset> modelCubes(Model model) {
        // Returns a mutable list holding one cube.
        List<Dataset> cubes = new ArrayList<>(8);
        cubes.add(getModelCube(model));
        return cubes;
    }

    /** 查询数据集（fid, fnumber）为立方体 */
    private static List<Dataset> queryCubes(String algoKey, String sql, Object... params) {
        List<Dataset> cubes = new ArrayList<>(8);
        try (DataSet ds = DB.queryDataSet(algoKey, BgBaseConstant.epm, sql, params)) {
            for (Row row : ds) {
                cubes.add(new Dataset(row.getLong("fid"), row.getString("fnumber")));
            }
        }
        return cubes;
    }

    /**
     * 一个请求所在的立方体：EB 模型为模型立方体；其它模型为数据集的立方体，
     * 未给数据集时取业务模型下唯一的数据集。
     */
    public static Dataset getCube(Model model, Long busModelId, Long datasetId) {
        // For an EB model, busModelId and datasetId are ignored.
        if (model.isModelByEB()) {
            return getModelCube(model);
        }
        if (!isNull(datasetId)) {
            // Filtering on fmodel as well rejects a dataset that belongs to another model.
            List<Dataset> cubes = queryCubes("CubeManagerUtils.getCube",
                    "select fid, fnumber from t_eb_dataset where fid = ? and fmodel = ?", datasetId, model.getId());
            if (!cubes.isEmpty()) {
                return cubes.get(0);
            }
            throw new KDBizException("dataset " + datasetId + " is not exist in model " + model.getNumber() + ".");
        }
        if (!isNull(busModelId)) {
            List<Dataset> cubes = getCubesByBusModel(model, busModelId);
            // The business model must have exactly one dataset; zero or several fall through to
            // the exception below.
            if (cubes.size() == 1) {
                return cubes.get(0);
            }
        }
        throw new KDBizException("datasetId is null. model=" + model.getNumber());
    }
}

/*
 * Exposes checks and deletions for cubes, dimensions, datasets, business models and views, and
 * handles each one the same way. It validates ids through a CubeManagerUtils checker, fetches the
 * server registered under KDOlapServer's class name from the KDServerManager singleton, and passes
 * the call to that server's cube manager. Validation runs before the lookup in every method, so
 * the id checks apply even when no server is registered. When the lookup returns null, every
 * method throws KDBizException instead of doing nothing. No state is kept between calls; each call
 * looks the server up again.
 */
package kd.epm.eb.service.olap;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.impl.dataSource.KDServerManager;
import kd.epm.eb.olap.impl.dataSource.kd.KDOlapServer;
import kd.epm.eb.olap.impl.utils.CubeManagerUtils;

/**
 *description: 校验底座引擎接口
 */
public class OlapCheckServiceImpl implements OlapCheckService {

    /**
     * Shorthand for the two-argument check with a null dataset id.
     */
    @Override
    public void checkCube(Long cubeId) {
        // 检查模型
        checkCube(cubeId,(Long)null);
    }

    /**
     * Only cubeId is validated here; datasetId may be null and is passed on as it is.
     */
    @Override
    public void checkCube(Long cubeId, Long datasetId) {
        // 检查模型
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);

        IKDOlapServer server = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (server!=null) {
            server.getCubeManager().checkCube(cubeId,datasetId);
            return;
        }
        throw new KDBizException("checkCube error. olapServer is null");
    }

    /**
     * Validates cubeId, then hands cubeId and the version ids to the cube manager's version-based
     * check.
     */
    @Override
    public void checkCube(Long cubeId, Long datasetId, Long[] versionIds) {
        // 检查模型
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);

        IKDOlapServer server = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (server!=null) {
            server.getCubeManager().checkCube(cubeId,versionIds);
            return;
        }
        throw new KDBizException("checkCube error. olapServer is null");
    }

    /**
     * Validates cubeId, then asks the cube manager whether the cube may be deleted.
     */
    @Override
    public void checkDeleteCube(Long cubeId) {
        // 检查模型
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);

        IKDOlapServer server = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (server!=null) {
            server.getCubeManager().checkDeleteCube(cubeId);
            return;
        }
        throw new KDBizException("checkCube error. olapServer is null");
    }

    /**
     * Both dimension checks without a dataset validate only cubeId; the dimension and view ids
     * reach the cube manager without a check here.
     */
    @Override
    public void checkDimension(Long cubeId, Long[] dimensionIds) {
        // 检查维度
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);

        IKDOlapServer server = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (server!=null) {
            server.getCubeManager().checkDimension(cubeId, dimensionIds);
            return;
        }
        throw new KDBizException("checkCube error. olapServer is null");
    }

    @Override
    public void checkDimension(Long cubeId, Long dimensionId, Long viewId) {
        // 检查维度
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);

        IKDOlapServer server = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (server!=null) {
            server.getCubeManager().checkDimension(cubeId, dimensionId,viewId);
            return;
        }
        throw new KDBizException("checkCube error. olapServer is null");
    }

    /**
     * Dataset-scoped form of the dimension check; datasetId, dimensionId and viewId are forwarded
     * without a check.
     */
    @Override
    public void checkDimension(Long cubeId, Long datasetId, Long dimensionId, Long viewId) {
        // 检查维度
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);

        IKDOlapServer server = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (server!=null) {
            server.getCubeManager().checkDimension(cubeId, datasetId, dimensionId,viewId);
            return;
        }
        throw new KDBizException("checkCube error. olapServer is null");
    }

    /**
     * Also validates dimensionId through checkParamByDimension before the lookup; datasetId is
     * forwarded without a check.
     */
    @Override
    public void checkDeleteDimension(Long cubeId, Long datasetId, Long dimensionId) {
        // 检查删除维度
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);
        CubeManagerUtils.CHECK_CUBE.checkParamByDimension(dimensionId);

        IKDOlapServer server = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (server!=null) {
            server.getCubeManager().checkDeleteDimension(cubeId, datasetId,dimensionId);
            return;
        }
        throw new KDBizException("checkCube error. olapServer is null");
    }

    /**
     * Hands the actual removal to the cube manager, after the same cubeId validation the checks
     * use.
     */
    @Override
    public void deleteCube(Long cubeId) {
        // 删除模型
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);

        IKDOlapServer server = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (server!=null) {
            server.getCubeManager().deleteCube(cubeId);
            return;
        }
        throw new KDBizException("checkCube error. olapServer is null");
    }

    /**
     * 检查业务模型
     * @param cubeId 系统模型id
     * @param busModelId 业务模型id
     */
    @Override
    public void checkBusModel(Long cubeId, Long busModelId) {
        // 检查业务模型
        CubeManagerUtils.CHECK_DATASET.checkParam(cubeId);
        // Both ids go through the CHECK_DATASET checker, while the cube-level methods use
        // CHECK_CUBE.
        CubeManagerUtils.CHECK_DATASET.checkParamByBusModel(busModelId);

        IKDOlapServer server = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (server!=null) {
            server.getCubeManager().checkBusModel(cubeId, busModelId);
            return;
        }
        throw new KDBizException("checkCube error. olapServer is null");
    }

    /**
     * Dataset methods validate cube and dataset ids together through CHECK_DATASET.checkParam
     * before the server lookup.
     */
    @Override
    public void checkDataset(Long cubeId, Long datasetId) {

        // 检查dataset
        CubeManagerUtils.CHECK_DATASET.checkParam(cubeId, datasetId);
        IKDOlapServer server = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (server!=null) {
            server.getCubeManager().checkDataset(cubeId, datasetId);
            return;
        }
        throw new KDBizException("checkDataset error. olapServer is null");
    }

    /**
     * Validates both ids, then asks the cube manager whether the dataset may be deleted.
     */
    @Override
    public void checkDeleteDataset(Long cubeId, Long datasetId) {
        // 检查删除dataset
        CubeManagerUtils.CHECK_DATASET.checkParam(cubeId, datasetId);
        IKDOlapServer server = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (server!=null) {
            server.getCubeManager().checkDeleteDataset(cubeId, datasetId);
            return;
        }
        throw new KDBizException("checkDeleteDataset error. olapServer is null");
    }

    /**
     * Hands the dataset removal to the cube manager after the same two-id validation.
     */
    @Override
    public void deleteDataset(Long cubeId, Long datasetId) {

        // 删除dataset
        CubeManagerUtils.CHECK_DATASET.checkParam(cubeId, datasetId);
        IKDOlapServer server = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (server!=null) {
            server.getCubeManager().deleteDataset(cubeId, datasetId);
            return;
        }
        throw new KDBizException("deleteDataset error. olapServer is null");
    }


    /**
     * View methods validate cube, dimension and view ids in that order, each through its own
     * CHECK_CUBE method.
     */
    @Override
    public void checkView(Long cubeId, Long dimensionId, Long viewId) {
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);
        CubeManagerUtils.CHECK_CUBE.checkParamByDimension(dimensionId);
        CubeManagerUtils.CHECK_CUBE.checkParamByView(viewId);


        IKDOlapServer server = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (server!=null) {
            server.getCubeManager().checkView(cubeId, dimensionId, viewId);
            return;
        }
        throw new KDBizException("check delete view error. olapServer is null");
    }

    /**
     * Validates all three ids, then asks the cube manager whether the view may be deleted.
     */
    @Override
    public void checkDeleteView(Long cubeId, Long dimensionId, Long viewId) {
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);
        CubeManagerUtils.CHECK_CUBE.checkParamByDimension(dimensionId);
        CubeManagerUtils.CHECK_CUBE.checkParamByView(viewId);


        IKDOlapServer server = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (server!=null) {
            server.getCubeManager().checkDeleteView(cubeId, dimensionId, viewId);
            return;
        }
        throw new KDBizException("check delete view error. olapServer is null");
    }

    /**
     * Hands the view removal to the cube manager after the same three-id validation.
     */
    @Override
    public void deleteView(Long cubeId, Long dimensionId, Long viewId) {
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);
        CubeManagerUtils.CHECK_CUBE.checkParamByDimension(dimensionId);
        CubeManagerUtils.CHECK_CUBE.checkParamByView(viewId);


        IKDOlapServer server = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (server!=null) {
            server.getCubeManager().deleteView(cubeId, dimensionId, viewId);
            return;
        }
        throw new KDBizException("check delete view error. olapServer is null");
    }
}

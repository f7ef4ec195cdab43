/*
 * Server entry that KDServerManager registers under this class's fully qualified name. It owns one
 * KDCubeManager, which every getCubeManager call returns.
 */
package kd.epm.eb.olap.impl.dataSource.kd;

import kd.epm.eb.olap.api.dataSource.IKDCubeManager;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;

/**
 * 金蝶 OLAP 服务器：立方体在立方体服务器（OlapConnection）上，经 shrek 服务打开
 */
public class KDOlapServer implements IKDOlapServer {

    private final IKDCubeManager cubeManager = new KDCubeManager();

    @Override
    public String getName() {
        return KDOlapServer.class.getName();
    }

    @Override
    public IKDCubeManager getCubeManager() {
        return cubeManager;
    }
}

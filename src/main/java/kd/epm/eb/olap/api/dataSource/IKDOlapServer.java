package kd.epm.eb.olap.api.dataSource;

/**
 * OLAP 服务器：名称及其立方体管理
 */
public interface IKDOlapServer {

    /** 服务器名称，注册到 KDServerManager 的键 */
    String getName();

    IKDCubeManager getCubeManager();
}

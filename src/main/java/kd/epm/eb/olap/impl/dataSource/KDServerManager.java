/*
 * Process-wide singleton registry of OLAP servers, keyed by each server's getName(). The private
 * constructor seeds it with a KDOlapServer, which registers under its class name. A
 * ConcurrentHashMap backs it, so register and getServer can be called from different threads.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.impl.dataSource.kd.KDOlapServer;

/**
 * OLAP 服务器注册表：按名称取服务器，默认注册 KDOlapServer
 */
public final class KDServerManager {

    private static final KDServerManager INSTANCE = new KDServerManager();

    private final Map<String, IKDOlapServer> servers = new ConcurrentHashMap<>(4);

    private KDServerManager() {
        register(new KDOlapServer());
    }

    public static KDServerManager getInstance() {
        return INSTANCE;
    }

    /** 注册（或替换）一个服务器 */
    public void register(IKDOlapServer server) {
        // A server whose getName() returns null makes ConcurrentHashMap throw
        // NullPointerException.
        servers.put(server.getName(), server);
    }

    /** 按名称取服务器，未注册时为 null */
    public IKDOlapServer getServer(String name) {
        // The null test is needed because ConcurrentHashMap.get(null) throws NullPointerException
        // instead of returning null.
        return name == null ? null : servers.get(name);
    }
}

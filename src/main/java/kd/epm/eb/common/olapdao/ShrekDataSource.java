/*
 * Immutable holder for an OLAP data source's id, code, host, port and credentials, as read from
 * the data source table.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * 模型的 OLAP 数据源（实体 epm_datasource）：服务器地址、端口、用户、密码
 */
public class ShrekDataSource implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private final String number;

    private final String ip;

    /**
     * The port is kept as the stored string and is not parsed.
     */
    private final String port;

    private final String username;

    private final String password;

    public ShrekDataSource(Long id, String number, String ip, String port, String username, String password) {
        this.id = id;
        this.number = number;
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // Prints only the code and host:port; the user name and password are left out of the
        // string.
        return "ShrekDataSource{" + number + ", " + ip + ":" + port + "}";
    }
}

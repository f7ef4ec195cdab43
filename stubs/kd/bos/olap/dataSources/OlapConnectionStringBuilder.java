/*
 * Stand-in for the Cosmic platform (kd.bos): the connection string of a cube server,
 * "Provider=...;Data Source=...;Initial Catalog=...;Timeout=..." (parts not set are left out).
 */
package kd.bos.olap.dataSources;

public class OlapConnectionStringBuilder {
    private String provider;
    private String dataSource;
    private String initialCatalog;
    private int timeout;

    public OlapConnectionStringBuilder() {
    }

    /** Reads a connection string as written by toString(). */
    public OlapConnectionStringBuilder(String connectionString) {
        if (connectionString == null) {
            return;
        }
        for (String part : connectionString.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            if ("Provider".equalsIgnoreCase(key)) {
                provider = value;
            } else if ("Data Source".equalsIgnoreCase(key)) {
                dataSource = value;
            } else if ("Initial Catalog".equalsIgnoreCase(key)) {
                initialCatalog = value;
            } else if ("Timeout".equalsIgnoreCase(key) && !value.isEmpty()) {
                timeout = Integer.parseInt(value);
            }
        }
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getInitialCatalog() {
        return initialCatalog;
    }

    public void setInitialCatalog(String initialCatalog) {
        this.initialCatalog = initialCatalog;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        append(sb, "Provider", provider);
        append(sb, "Data Source", dataSource);
        append(sb, "Initial Catalog", initialCatalog);
        append(sb, "Timeout", timeout > 0 ? Integer.toString(timeout) : null);
        return sb.toString();
    }

    private static void append(StringBuilder sb, String key, String value) {
        if (value == null) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(';');
        }
        sb.append(key).append('=').append(value);
    }
}

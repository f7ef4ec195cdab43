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

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public void setInitialCatalog(String initialCatalog) {
        this.initialCatalog = initialCatalog;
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

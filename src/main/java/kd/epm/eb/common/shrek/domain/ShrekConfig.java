package kd.epm.eb.common.shrek.domain;

/**
 * 立方体配置：哪一类立方体（EB 模型一个立方体，BGMD 每个数据集一个立方体）及立方体所在的库
 */
public class ShrekConfig {

    /** 立方体类别 */
    public enum Type {
        /** EB 模型：一个模型一个立方体，含模型全部维度 */
        EB,
        /** 数据中心模型：一个数据集一个立方体，含数据集的维度 */
        BGMD
    }

    private final Type type;

    /**
     * Null means the cube service's default database; buildCube calls setDatabase only when this
     * is non-null.
     */
    private final String database;

    /**
     * @param type 立方体类别
     * @param database 立方体所在的库，为 null 时为立方体服务的默认库（以立方体编码命名）
     */
    public ShrekConfig(Type type, String database) {
        this.type = type;
        this.database = database;
    }

    /** 是否 EB 模型的立方体 */
    public boolean isEB() {
        return type == Type.EB;
    }

    /** 立方体所在的库，null 表示立方体服务的默认库 */
    public String getDatabase() {
        return database;
    }
}

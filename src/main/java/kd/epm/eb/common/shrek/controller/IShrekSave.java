package kd.epm.eb.common.shrek.controller;

/**
 * 立方体数据保存：逐行加入数据，关闭时写入立方体
 */
public interface IShrekSave {

    /**
     * 加入一个单元格
     * @param members 各维度的成员编码（按打开时的维度顺序）
     * @param value 度量值（数值或文本）
     */
    void add(String[] members, Object value);

    /**
     * 加入一行：各维度的成员编码，之后为度量值
     */
    void addValues(Object[] row);

    /** 写入加入的数据并释放连接 */
    void close();
}

/*
 * Query and save calls take an untyped parameter map; query answers rows as Object arrays.
 */
package kd.epm.eb.service.olap;

import java.util.List;
import java.util.Map;

/**
 * 微服务：按体系、数据集查询与保存多维数据
 */
public interface ShrekService {

    List<Object[]> queryData(Map<String, Object> params);

    void saveData(Map<String, Object> params);

    /** 增量保存 */
    void saveIncrementData(Map<String, Object> params);
}

/*
 * Derives where a cube lives: the database is the model number, and the cube number is the model's
 * cube number for EB or the dataset number otherwise.
 */
package kd.epm.eb.common.shrek.util;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

/**
 * 立方体编码
 */
public final class ShrekOlapUtils {

    private ShrekOlapUtils() {
    }

    /** EB 模型的立方体：以模型编码命名 */
    public static String getCubeNumber(Model model) {
        return model.getCubeNumber();
    }

    /** 数据中心模型数据集的立方体：以数据集编码命名 */
    public static String getCubeNumber(Dataset dataset) {
        return dataset.getNumber();
    }

    /**
     * 立方体所在的库：模型的库，以模型编码命名（见 KuaCubeUpgradeServiceImpl）；立方体按库和编码定位，
     * 不同数据中心模型的同编码数据集各有其立方体。EB 模型的立方体以模型编码命名，即在其默认库中
     */
    public static String getDatabase(Model model) {
        return model.getNumber();
    }

    /** 按配置取立方体编码：EB 取模型的立方体，否则取数据集的立方体 */
    public static String getCubeNumber(Model model, Dataset dataset, ShrekConfig config) {
        // Example: BGMD with dataset DS01 gives cube DS01, while EB gives model.getCubeNumber()
        // whatever dataset is.
        return config.isEB() ? getCubeNumber(model) : getCubeNumber(dataset);
    }
}

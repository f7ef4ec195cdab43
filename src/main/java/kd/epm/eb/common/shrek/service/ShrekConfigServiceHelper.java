/*
 * Builds cube configurations. The EB and BGMD variants both leave the database null, so the cube
 * service's default database applies, and getDefaultConfig picks between them from the model's
 * type.
 */
package kd.epm.eb.common.shrek.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

/**
 * 立方体配置
 */
public final class ShrekConfigServiceHelper {

    private ShrekConfigServiceHelper() {
    }

    /** EB 模型立方体的配置，库为默认库 */
    public static ShrekConfig getEBConfig() {
        return new ShrekConfig(ShrekConfig.Type.EB, null);
    }

    /** 数据中心模型（数据集）立方体的配置，库为默认库 */
    public static ShrekConfig getBgMDConfig() {
        return new ShrekConfig(ShrekConfig.Type.BGMD, null);
    }

    /** 按模型类型取配置 */
    public static ShrekConfig getDefaultConfig(Model model) {
        // A model for which isModelByEB is true gets the EB config; every other model gets BGMD.
        return model.isModelByEB() ? getEBConfig() : getBgMDConfig();
    }

    /** 按模型行（epm_model）的类型取配置 */
    public static ShrekConfig getDefaultConfig(DynamicObject model) {
        return getDefaultConfig(Model.of(model));
    }
}

/*
 * Holds one shared ShrekCubeServiceHelper instance, needed for its instance method
 * alterCubeDatabase.
 */
package kd.epm.eb.common.shrek.service;

/**
 * 立方体服务入口
 */
public final class ShrekServiceFactory {

    /** 立方体管理：修改立方体所在的库等 */
    public static final ShrekCubeServiceHelper SHREK_CUBE = new ShrekCubeServiceHelper();

    private ShrekServiceFactory() {
    }
}

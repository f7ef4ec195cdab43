/*
 * Keeps its three arguments and passes them unchanged to ResManager.loadKDString each time
 * loadKDString is called; nothing is cached.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言文本：默认文本、资源编码与资源所属项目，取值时按当前语言加载
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceID;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}

package kd.epm.eb.service.sync;

/**
 * 成员同步微服务：外部系统把维度成员同步到体系（成员表与立方体）
 */
public interface SyncMemberMSService {

    /**
     * 同步维度成员
     * @param json {modelNumber, dimNumber, members: [{number, name, parent, aggoprt, storagetype, description}]}
     * @return MsResult 的 JSON
     */
    String syncMember(String json);
}

package kd.epm.eb.common.cache.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度缓存：维度属性及其成员（首次取成员时从成员表加载）
 */
public class Dimension extends BaseCache {

    private final Long modelId;

    private final String shortNumber;

    private final boolean preset;

    private final String memberModel;

    private Map<String, Member> membersByNumber;

    private Map<Long, Member> membersById;

    public Dimension(Long id, String number, Long modelId, String shortNumber, boolean preset, String memberModel) {
        super(id, number);
        this.modelId = modelId;
        this.shortNumber = shortNumber;
        this.preset = preset;
        this.memberModel = memberModel;
    }

    /** 是否系统预置维度 */
    public boolean isPreset() {
        return preset;
    }

    /** 成员树实体 */
    public String getMemberModel() {
        return memberModel;
    }

    /** 空成员编码：维度简码 + None */
    public String getNoneNumber() {
        return shortNumber + "None";
    }

    public Member getMember(String number) {
        loadMembers();
        return membersByNumber.get(number);
    }

    public Member getMember(Long id) {
        loadMembers();
        return membersById.get(id);
    }

    private synchronized void loadMembers() {
        if (membersById != null) {
            return;
        }
        Map<String, Member> byNumber = new HashMap<>(16);
        Map<Long, Member> byId = new HashMap<>(16);
        String sql = "select fid, fnumber from " + SysDimensionEnum.getMemberTableByNumber(getNumber())
                + " where fmodelid = ? and fdimensionid = ?";
        try (DataSet ds = DB.queryDataSet("Dimension.loadMembers", BgBaseConstant.epm, sql, new Object[]{modelId, getId()})) {
            for (Row row : ds) {
                Member member = new Member(row.getLong("fid"), row.getString("fnumber"));
                byNumber.put(member.getNumber(), member);
                byId.put(member.getId(), member);
            }
        }
        membersByNumber = byNumber;
        membersById = byId;
    }
}

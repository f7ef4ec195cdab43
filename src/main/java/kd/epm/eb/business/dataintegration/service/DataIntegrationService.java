/*
 * Turns a saved query record into the member map and item list that
 * DataIntegrationInService.syncData takes. Each queryjson item is stamped with the record's number
 * and delete flag. It is then checked for a known dimension, member and range, and expanded by
 * that range into members merged per dimension. The first invalid item aborts the whole call with
 * KDBizException.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 数据集成的查询规则
 */
public final class DataIntegrationService {

    private DataIntegrationService() {
    }

    /**
     * 执行查询（eb_integration_query）的维度成员：queryjson 为 [{dimNumber, memberNumber, range}]，
     * 按范围取出成员，同一维度的成员合并
     * @return 左为维度编码 -> 成员，右为查询规则的各项
     */
    public static Pair<Map<String, List<Member>>, List<DataIntegrationQuery>> getParamMapAndDataIntegrationQueryListPair(
            DynamicObject exeQuery, long modelId) {
        String queryJson = exeQuery.getString("queryjson");
        // A null or blank queryjson gives an empty list, so both results come back empty without
        // error.
        List<DataIntegrationQuery> queries = queryJson == null || queryJson.trim().isEmpty() ? new ArrayList<>(0)
                : JSON.parseArray(queryJson, DataIntegrationQuery.class);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, List<Member>> paramMap = new LinkedHashMap<>(16);
        for (DataIntegrationQuery query : queries) {
            query.setQueryNumber(exeQuery.getString("number"));
            // Every item gets the same flag from the record, so in syncData anyMatch equals that
            // flag when there is at least one item, and is false with none.
            query.setDeleteData(exeQuery.getBoolean("isdeletedata"));
            if (modelCache.getDimension(query.getDimNumber()) == null) {
                throw new KDBizException(ResManager.loadResFormat("invalid dimNumber:%1", "DataIntegrationService_0",
                        "epm-eb-business", query.getDimNumber()));
            }
            if (modelCache.getMember(query.getDimNumber(), query.getMemberNumber()) == null) {
                throw new KDBizException(ResManager.loadResFormat("invalid Member:%1", "DataIntegrationService_1",
                        "epm-eb-business", query.getMemberNumber()));
            }
            if (RangeEnum.getRangeByVal(query.getRange()) == null) {
                throw new KDBizException(ResManager.loadResFormat("invalid range:%1", "DataIntegrationService_2",
                        "epm-eb-business", query.getRange()));
            }
            // Items on the same dimension share one list, so overlapping ranges add each member
            // once, in first-seen order; this relies on Member's equality.
            List<Member> members = paramMap.computeIfAbsent(query.getDimNumber(), k -> new ArrayList<>());
            for (Member member : modelCache.getMember(query.getDimNumber(), query.getMemberNumber(), query.getRange())) {
                if (!members.contains(member)) {
                    members.add(member);
                }
            }
        }
        return Pair.of(paramMap, queries);
    }
}

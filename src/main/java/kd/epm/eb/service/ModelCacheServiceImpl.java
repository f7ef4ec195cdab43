/*
 * Returns the numbers of the members the model cache finds for a dimension number, a member number
 * and a range, as a set.
 */
package kd.epm.eb.service;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;

public class ModelCacheServiceImpl implements ModelCacheService {


    /**
     * 按维度编码、成员编码和范围取成员编码集合，没有成员时返回 null
     *
     * @param dimNum  维度编码
     * @param number  成员编码
     * @param range   范围
     * @param modelid 模型id
     */
    @Override
    public Set<String> getMemberByRange(String dimNum, String number, int range, long modelid) {
        IModelCacheHelper iModelCache = ModelCacheContext.getOrCreate(modelid);
        //根据范围和维度编码找到成员
        List<Member> members = iModelCache.getMember(dimNum, number, range);
        //成员编码去重,转化为编码
        if (members != null && !members.isEmpty()) {
            // Collecting into a set removes duplicate numbers. A null or empty member list gives
            // null rather than an empty set, so callers must check for null.
            return members.parallelStream().map(BaseCache::getNumber).collect(Collectors.toSet());
        }
        return null;
    }

}

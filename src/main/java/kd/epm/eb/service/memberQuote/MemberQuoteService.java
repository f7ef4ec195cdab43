/*
 * Saves MemberQuoteDao records and deletes them by an int resource and source ids. Also looks up
 * quoted ids by model, dimension and members, filters resource ids against variables and member
 * maps, reads quotes per resource or template, and clears quotes for given members.
 */
package kd.epm.eb.service.memberQuote;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * 成员引用的微服务
 */
public interface MemberQuoteService {

    void save(List<MemberQuoteDao> memberQuotes);

    boolean delete(int resource, Collection<Long> sourceIds);

    Set<Long> queryQuote(Long modelId, Long dimensionId, Set<Long> memberIds, int resource);

    Set<Long> filterQuote(Long modelId, Long busModelId, Set<Long> resourceIds, Map<Long, Long> variableMap,
                          List<Map<Long, Long>> members);

    Map<Long, Map<String, Set<Long>>> queryQuote(Long resourceId);

    Map<Long, Map<Long, List<Object[]>>> queryTemplateQuote(Set<Long> resourceIdSet);

    void clearQuote(Long modelId, Long dimensionId, Long... memberIds);
}

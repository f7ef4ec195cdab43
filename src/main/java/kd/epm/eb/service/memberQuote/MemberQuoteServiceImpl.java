/*
 * A thin service layer over member references. Each method passes its arguments unchanged to the
 * instance returned by get() and returns that call's result as is. save goes to QuoteSave, and
 * every other method goes to MemberQuote. The rules for saving, deleting, querying, filtering and
 * clearing references therefore live in those two classes.
 */
package kd.epm.eb.service.memberQuote;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

import org.jetbrains.annotations.NotNull;

/**
 * @see MemberQuote
 */
public class MemberQuoteServiceImpl implements MemberQuoteService {


    @Override
    public void save(List<MemberQuoteDao> memberQuotes) {
        QuoteSave.get().save(memberQuotes);
    }

    @Override
    public boolean delete(int resource, Collection<Long> sourceIds) {
        return MemberQuote.get().delete(resource, sourceIds);
    }

    @Override
    public java.util.Set<Long> queryQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull java.util.Set<Long> memberIds, int resource) {
        return MemberQuote.get().queryQuote(modelId, dimensionId, memberIds, resource);
    }

    @Override
    public java.util.Set<Long> filterQuote(@NotNull Long modelId, @NotNull Long busModelId, @NotNull Set<Long> resourceIds, Map<Long, Long> variableMap, @NotNull java.util.List<Map<Long, Long>> members) {
        return MemberQuote.get().filterQuote(modelId, busModelId, resourceIds, variableMap, members);
    }

    /**
     * This overload looks up by a single resource id, whereas the one above looks up by model,
     * dimension, member ids and resource type.
     */
    @Override
    public java.util.Map<Long, Map<String, Set<Long>>> queryQuote(@NotNull Long resourceId) {
        return MemberQuote.get().queryQuote(resourceId);
    }
    @Override
    public java.util.Map<Long, Map<Long, List<Object[]>>> queryTemplateQuote(@NotNull Set<Long> resourceIdSet) {
        return MemberQuote.get().queryTemplateQuote(resourceIdSet);
    }

    /**
     * memberIds is a varargs parameter, so a call with no ids passes an empty array to clearQuote.
     */
    @Override
    public void clearQuote(@NotNull Long modelId, @NotNull Long dimensionId, Long... memberIds) {
        MemberQuote.get().clearQuote(modelId, dimensionId, memberIds);
    }


}

/*
 * Splits the old dimension-range string into an ordered map from dimension number to (member
 * number, range) pairs, skipping malformed parts instead of failing.
 */
package kd.epm.eb.business.examine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.model.Pair;

/**
 * 审核（t_eb_examine）相关处理
 */
public final class ExamineServiceHelper {

    private ExamineServiceHelper() {
    }

    /**
     * 解析旧格式的维度范围字符串：维度之间以“;”分隔，维度编码与成员之间以“:”分隔，
     * 成员之间以“,”分隔，成员编码与范围之间以“|”分隔，如 {@code Entity:E01|10,E02|20;Account:A01|10}。
     *
     * @param dimRangeStr 维度范围字符串
     * @return key = 维度编码，value = （成员编码，范围）列表，按出现顺序
     */
    public static Map<String, List<Pair<String, String>>> parseDimRangeStr2Map(String dimRangeStr) {
        Map<String, List<Pair<String, String>>> result = new LinkedHashMap<>(16);
        if (dimRangeStr == null) {
            return result;
        }
        for (String dimPart : dimRangeStr.split(";")) {
            int colon = dimPart.indexOf(':');
            // A part without ':' or starting with it has no dimension number and is skipped.
            if (colon <= 0) {
                continue;
            }
            // Only the first ':' splits, and a repeated dimension appends to its existing list; a
            // dimension with no valid members still gets an empty list.
            List<Pair<String, String>> members = result.computeIfAbsent(dimPart.substring(0, colon).trim(), k -> new ArrayList<>(16));
            for (String member : dimPart.substring(colon + 1).split(",")) {
                int bar = member.indexOf('|');
                // Members with no '|' or starting with '|' are dropped; for example
                // "Entity:E01|10,E02" gives Entity -> [(E01, 10)].
                if (bar > 0) {
                    members.add(Pair.onePair(member.substring(0, bar).trim(), member.substring(bar + 1).trim()));
                }
            }
        }
        return result;
    }
}

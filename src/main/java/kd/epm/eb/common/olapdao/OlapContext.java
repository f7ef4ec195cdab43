/*
 * Keeps a per-thread map that is created on first access; clearSaveDataContext removes it, so the
 * next access on that thread starts with an empty map.
 */
package kd.epm.eb.common.olapdao;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前线程的 OLAP 保存上下文：一次批量保存中暂存的属性，保存结束时清除
 */
public final class OlapContext {

    private static final ThreadLocal<Map<String, Object>> SAVE_DATA_CONTEXT = ThreadLocal.withInitial(HashMap::new);

    private OlapContext() {
    }

    public static void clearSaveDataContext() {
        SAVE_DATA_CONTEXT.remove();
    }
}

/*
 * Stand-in for the Cosmic platform (kd.bos): the page cache of one page id. No session store keeps the page's caches
 * by page id here: each PageCache holds its own texts in memory.
 */
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    /**
     * Page id ignored; the platform shares caches by it.
     */
    public PageCache(String pageId) {
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}

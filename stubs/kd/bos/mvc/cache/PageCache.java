/* Stand-in for the Cosmic platform (kd.bos): the page cache of one page id, held in memory (no session store). */
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final String pageId;
    private final Map<String, String> values = new LinkedHashMap<>();

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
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
    public void put(Map<String, String> map) {
        map.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }
}

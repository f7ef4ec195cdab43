/* Stand-in for the Cosmic platform (kd.bos): the page cache of a form, texts kept under keys for the page's life. */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();
}

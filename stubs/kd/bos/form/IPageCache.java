/* Stand-in for the Cosmic platform (kd.bos): the page cache of a form, texts kept under keys for the page's life. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}

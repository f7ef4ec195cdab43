/* Stand-in for the Cosmic platform (kd.bos): a text in several languages, by locale id (zh_CN, en_US, ...). */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String localeId, String value) {
        put(localeId, value);
    }

    public void setItem(String localeId, String value) {
        put(localeId, value);
    }

    /** The text in the current language, else in any. */
    public String getLocaleValue() {
        String value = get(Lang.get().name());
        return value != null || isEmpty() ? value : values().iterator().next();
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}

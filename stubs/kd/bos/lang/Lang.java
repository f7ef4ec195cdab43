/* Stand-in for the Cosmic platform (kd.bos): the languages; the current one is the platform's default, zh_CN. */
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return zh_CN;
    }
}

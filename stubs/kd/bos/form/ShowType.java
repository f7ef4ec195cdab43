/* Stand-in for the Cosmic platform (kd.bos): where a shown form opens. */
package kd.bos.form;

public enum ShowType {
    /** In a container (the open style's target key) of the page that shows it. */
    InContainer
}

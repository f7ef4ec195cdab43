/* Stand-in for the Cosmic platform (kd.bos): the view of a form. */
package kd.bos.form;

public interface IFormView {
    void showTipNotification(String message);
}

/*
 * Stand-in for the Cosmic platform (kd.bos): the view of a form. A view that only shows tips (a plug-in's view without a
 * page) has no services and shows no forms; kd.bos.mvc.form.FormView is the view of an opened page.
 */
package kd.bos.form;

public interface IFormView {
    void showTipNotification(String message);

    /** The view's service of this type, or null. */
    default <T> T getService(Class<T> type) {
        return null;
    }

    /** Shows a form as the parameter says (its open style: the target container). */
    default void showForm(FormShowParameter parameter) {
        throw new UnsupportedOperationException("this view has no page to show a form in");
    }

    /** Sends the actions the other view has pending to the client with this view's answer. */
    default void sendFormAction(IFormView view) {
        throw new UnsupportedOperationException("this view has no page to send actions from");
    }
}

/* Stand-in for the Cosmic platform (kd.bos): a click on a toolbar item. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ItemClickEvent(Object source) {
        super(source);
    }
}

/* Stand-in for the Cosmic platform (kd.bos): a form plug-in; its view shows tips in the log. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AbstractFormPlugin implements IFormPlugin {
    private static final Log log = LogFactory.getLog(AbstractFormPlugin.class);
    private final List<String> itemClickKeys = new ArrayList<>();

    @Override
    public IFormView getView() {
        return log::info;
    }

    public void registerListener(EventObject e) {
    }

    public void addItemClickListeners(String... keys) {
        itemClickKeys.addAll(Arrays.asList(keys));
    }

    public void itemClick(ItemClickEvent evt) {
    }
}

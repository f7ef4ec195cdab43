/* Stand-in for the Cosmic platform (kd.bos): the plug-ins of a form view, in their order; a service of the view. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public void registerPlugIn(IFormPlugin plugIn) {
        plugIns.add(plugIn);
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}

/* Stand-in for the Cosmic platform (kd.bos): a form plug-in as the form sees it. */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    IFormView getView();
}

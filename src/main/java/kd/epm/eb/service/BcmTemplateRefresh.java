/*
 * Refreshes the list page named by listpageid from another page: every plugin of the list view
 * that implements IRefreshList reloads, then the list view is handed to sendFormAction on the
 * current view. Nothing happens if the list view is not found in the session.
 */
package kd.epm.eb.service;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.SessionManager;
import kd.epm.eb.spread.template.list.IRefreshList;

public class BcmTemplateRefresh implements IBcmTemplateRefresh{

    public void refresh(String listpageid,String currentpageid){
        IFormView listformView = SessionManager.getCurrent().getView(listpageid);
        IFormView currentformView = SessionManager.getCurrent().getView(currentpageid);
        if(listformView != null){
            FormViewPluginProxy pluginProxy = (FormViewPluginProxy) listformView.getService(FormViewPluginProxy.class);
            pluginProxy.getPlugIns().forEach(plugIn -> {
                if(IRefreshList.class.isAssignableFrom(plugIn.getClass())){
                    IRefreshList.class.cast(plugIn).refresh();
                }
            });
            currentformView.sendFormAction(listformView);
        }
    }


}

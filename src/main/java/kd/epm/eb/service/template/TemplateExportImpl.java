/*
 * Opens the export form eb_export_gm inside the container flexpanel4export of the page identified
 * by pageId. The map is passed to that form serialized to Base64 under the custom parameter
 * "temp". The two overloads differ only in that the second also passes isReportQuery as a custom
 * parameter.
 */
package kd.epm.eb.service.template;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;

public class TemplateExportImpl implements TemplateExport {
	public void exportReport(Map<String, Map<String, Long>> map,String pageId) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_export_gm");
        formShowParameter.setCustomParam("temp", SerializationUtils.serializeToBase64(map));
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("flexpanel4export");

		// The view is looked up in the current session by pageId, so the call must run where that
		// session holds the page.
		IFormView view = SessionManager.getCurrent().getView(pageId);
		view.showForm(formShowParameter);
	}

	public void exportReport(Map<String, Map<String, Long>> map,String pageId, String isReportQuery) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_export_gm");
		formShowParameter.setCustomParam("temp", SerializationUtils.serializeToBase64(map));
		formShowParameter.setCustomParam("isReportQuery", isReportQuery);
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("flexpanel4export");

		IFormView view = SessionManager.getCurrent().getView(pageId);
		view.showForm(formShowParameter);
	}

}

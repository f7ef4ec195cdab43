/* Stand-in for the Cosmic platform (kd.bos): the parameters a form is shown with (app, page, config, open style, custom parameters). */
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String appId;
    private String pageId;
    private String formId;
    private FormConfig formConfig;
    private OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFormId() {
        return formId != null ? formId : formConfig == null ? null : formConfig.getEntityTypeId();
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}

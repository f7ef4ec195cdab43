/*
 * Stand-in for the Cosmic platform (kd.bos): a form view without a screen. It holds its show parameter, its data model
 * (field values in memory), its services (e.g. the IPageCache, the FormViewPluginProxy), the forms it showed and the
 * views whose actions it sent; the tips it would show go to the log.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FormView implements IFormView {
    private static final Log log = LogFactory.getLog(FormView.class);
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<IFormView> sentActions = new ArrayList<>();
    private final IDataModel model = new IDataModel() {
        @Override
        public Object getValue(String key) {
            return values.get(key);
        }

        @Override
        public void setValue(String key, Object value) {
            values.put(key, value);
        }
    };
    private FormShowParameter formShowParameter;

    public void initialize(FormShowParameter parameter) {
        this.formShowParameter = parameter;
    }

    /** Keeps the show parameter in the page cache (key "FormShowParameter"), as the platform does for a shown form. */
    public void cacheFormShowParameter() {
        IPageCache pageCache = getPageCache();
        if (pageCache != null && formShowParameter != null) {
            pageCache.put("FormShowParameter", SerializationUtils.toJsonString(formShowParameter));
        }
    }

    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    public IPageCache getPageCache() {
        return getService(IPageCache.class);
    }

    public IDataModel getModel() {
        return model;
    }

    @Override
    public void showTipNotification(String message) {
        log.info(message);
    }

    /** Shows the form: kept in the order shown (no screen). */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        log.info("show form " + parameter.getFormId() + " in " + parameter.getOpenStyle().getTargetKey());
    }

    /** The forms shown so far. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Sends the other view's actions with this view's answer: kept in the order sent. */
    @Override
    public void sendFormAction(IFormView view) {
        sentActions.add(view);
    }

    /** The views whose actions this view sent so far. */
    public List<IFormView> getSentActions() {
        return sentActions;
    }
}

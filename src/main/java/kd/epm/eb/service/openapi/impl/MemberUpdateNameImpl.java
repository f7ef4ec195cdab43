/*
 * Renames members of a model's organization (Entity) dimension through the open API by running
 * MemberNameUpAction on a form view built in code. get creates the object bound to a LogStats.
 * updateName wraps doUpdateName and calls destory afterwards. doUpdateName verifies the
 * parameters, loads the Entity dimension, maps the requested type to a button key, runs the
 * action, and returns a map. In that map, updated member numbers go under "success" and failure
 * messages go under "errors", keyed by the model number.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.MemberNameUpAction;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

public class MemberUpdateNameImpl extends AbstractImpl{

    /**
     * The constructor is private, so this factory is the only way to get an instance, and each
     * call builds a new one.
     */
    public static MemberUpdateNameImpl get(@NotNull LogStats logStats){
        return new MemberUpdateNameImpl(logStats);
    }

    private MemberUpdateNameImpl(@NotNull LogStats logStats) {
        super(logStats);
    }

    /**
     * Returns whatever doUpdateName built, and destory runs in the finally block whether that
     * returns or throws. Exceptions from verify or the dimension lookup reach the caller instead
     * of landing in the errors map, because only the action block inside doUpdateName catches.
     */
    public Map<String, Object> updateName(Map<String, Object> params) {

        Map<String, Object> result;
        try {
            result = doUpdateName(params);
        } finally {
            destory();
        }
        return result;
    }

    /**
     * Keys that verify must find in the parameters. Only modelNumber is required here, and type is
     * optional.
     */
    private static final String[] compelKeys = {"modelNumber"};

    /**
     * Parameter key for the kind of organization to update. The three values below each select a
     * different button key for the action.
     */
    public static final String UPDATE_TYPE = "type";
    public static final String UPDATE_ADMIN = "adminOrg";
    public static final String UPDATE_BUSINESS = "busOrg";
    public static final String UPDATE_COST_CENTER = "costOrg";

    /**
     * type = {adminOrg, busOrg, costOrg}, defaults to adminOrg
     */
    private Map<String, Object> doUpdateName(Map<String, Object> params) {
        // object.model and object.modelNumber used below come from this verified ApiObject.
        ApiObject object = verify(params, compelKeys, Type.UPDATE, true);
        // Both collections are put in the result before any work, so every return path yields the
        // same two keys. The linked types keep numbers and errors in insertion order.
        Map<String, Object> result = new HashMap<>(16);
        Map<String, Object> error = new LinkedHashMap<>(16);
        Set<String> success = new LinkedHashSet<>();
        result.put("success", success);
        result.put("errors", error);

        long modelId = object.model.getLong("id");

        QFBuilder entityBuilder = new QFBuilder();
        entityBuilder.add("model", "=", modelId);
        entityBuilder.add("number", "=", SysDimensionEnum.Entity.getNumber());
        DynamicObject entityDim = BusinessDataServiceHelper.loadSingle(
                "epm_dimension", "id,number,name",
                entityBuilder.toArray());

        // Without an Entity dimension in this model, the action never runs: success stays empty
        // and one error is recorded under the model number.
        if(entityDim == null) {
            error.put(object.modelNumber, ResManager.loadKDString("\u7ec4\u7ec7\u7ef4\u5ea6\u4e0d\u5b58\u5728\u3002",
                "MemberUpdateNameImpl_0", "epm-eb-mservice", new Object[0]));
            return result;
        }

        String btnKey = "btn_adminorg";

        String type;

        // A missing type falls back to adminOrg.
        if(params.containsKey(UPDATE_TYPE) ) {
            type = (String) params.get(UPDATE_TYPE);
        } else {
            type = UPDATE_ADMIN;
        }

        // busOrg maps to btn_busorg and costOrg to btn_costorg. adminOrg maps to btn_adminorg, and
        // so does any other string, because the default branch keeps the initial value: type "xyz"
        // ends as btn_adminorg.
        switch(type){
            case UPDATE_BUSINESS:
                btnKey = "btn_busorg";
                break;
            case UPDATE_COST_CENTER:
                btnKey = "btn_costorg";
                break;
            case UPDATE_ADMIN:
                btnKey = "btn_adminorg";
                break;
            default:
                break;
        }

        try{
            // run the member name update action on a stand-in form view
            FormView view = new FormView();
            // The same cache object is registered on the view and later passed to the action, so
            // both see one page cache.
            IPageCache iPageCache = new PageCache("openapi") ;
            view.addService(IPageCache.class,iPageCache);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setAppId(ApplicationTypeEnum.BGMD.getAppnum());
            formShowParameter.setPageId("openapi");
            FormConfig formConfig = new FormConfig() ;
            formConfig.setEntityTypeId("openapi");
            formShowParameter.setFormConfig(formConfig);
            // The view is initialized with the show parameter before that parameter is cached.
            view.initialize(formShowParameter);
            view.cacheFormShowParameter();
            IFormPlugin iFormPlugin = new AbstractFormPlugin();
            // Tells the action which model and which dimension (the Entity dimension id loaded
            // above) to work on.
            DimManagerInfo dimManagerInfo = new DimManagerInfo();
            dimManagerInfo.setModel(modelId);
            dimManagerInfo.setDimension(entityDim.getLong("id"));
            MemberNameUpAction memberNameUpAction =
                    new MemberNameUpAction(view, iFormPlugin, view.getModel(), iPageCache
                    ,dimManagerInfo,btnKey);
            // The chosen button key doubles as the action key, and the EDIT permission key is what
            // the action runs under.
            memberNameUpAction.setActionKey(btnKey);
            memberNameUpAction.setPermKey(DimMembActionEnum.EDIT.getKey());
            // After the action finishes, the member numbers it reports as updated become the
            // success list.
            executeAction(memberNameUpAction, true);
            success.addAll(memberNameUpAction.getUpdateNumber());
        } catch (Exception e) {
            log.error("updateName-error:", e);
            error.put(object.modelNumber, e.getMessage());
        }
        return result;
    }
}

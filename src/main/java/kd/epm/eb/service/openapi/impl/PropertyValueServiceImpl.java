/*
 * Adds and renames values of a custom property that belongs to a dimension of a model. add and
 * update both run checkParams and then getProperty, which resolves the model, dimension and
 * property in turn and throws KDBizException at the first one not found. add validates the
 * number's format, requires the number and name to be unused within the property, assigns the next
 * display sequence and saves a new record. update finds a value by number and saves a new name for
 * it once no other value of the property uses that name. Each method records begin and end in a
 * LogStats and logs it in a finally block, so the log is written even when an exception is thrown.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.openapi.member.PropertyValueService;

public class PropertyValueServiceImpl implements PropertyValueService {

    /**
     * Entity holding the property values; every query on it here is scoped by a property id.
     */
    private final static String PROPERTITYVALUE_FORM = "eb_custompropertyvalue";
    public static final Log log = LogFactory.getLog(AbstractImpl.class);

    /**
     * Only null values are rejected, so empty strings pass this check. The first missing key
     * found, in the order below, determines the message.
     */
    private void checkParams(Map<String, Object> params) {
        if (params.get("modelNumber") == null) {
            throw new KDBizException("param modelId is null");
        }
        if (params.get("dimensionNumber") == null) {
            throw new KDBizException("param dimensionNumber is null");
        }
        if (params.get("propertyNumber") == null) {
            throw new KDBizException("param propertyNumber is null");
        }
        if (params.get("number") == null) {
            throw new KDBizException("param number is null");
        }
        if (params.get("name") == null) {
            throw new KDBizException("param name is null");
        }
    }

    /**
     * Resolves the property in three steps, each scoped by the result of the previous one: the
     * model by show number, the dimension within that model, then the property within that model
     * and dimension.
     */
    private DynamicObject getProperty(Map<String, Object> params) {
        String modelNumber = (String) params.get("modelNumber");
        // The model is matched on its shownumber field, not its number field, using the caller's
        // modelNumber.
        DynamicObject model = BusinessDataServiceHelper.loadSingle("epm_model", "id,number", new QFilter[]{
                new QFilter("shownumber", "=", modelNumber)});
        if (model == null) {
            throw new KDBizException("model is not exists");
        }
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle("epm_dimension", "id,number,issysdimension",
                new QFilter[]{new QFilter("model", "=", model.getLong("id")), new QFilter("number", "=", params.get("dimensionNumber"))});
        if (dimension == null) {
            throw new KDBizException("dimension is not exists");
        }
        // system dimensions other than Entity have no custom properties
        if (!SysDimensionEnum.Entity.getNumber().equals(dimension.getString("number")) && dimension.getBoolean("issysdimension")) {
            throw new KDBizException("this dimension not support property");
        }
        // Filtering by model and dimension as well as number keeps a same-numbered property of
        // another dimension from matching.
        QFilter qf = new QFilter("model", "=", model.getLong("id"));
        qf.and(new QFilter("dimension", "=", dimension.getLong("id")));
        qf.and(new QFilter("number", "=", params.get("propertyNumber")));
        DynamicObject property = BusinessDataServiceHelper
                .loadSingle("eb_customproperty", "id", qf.toArray());
        if (property == null) {
            throw new KDBizException("property is not exists");
        }
        return property;
    }

    /**
     * Returns a fixed success string; every rejection reaches the caller as a KDBizException.
     */
    @Override
    public String add(Map<String, Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-PropertyService-add.");
        try {
            checkParams(params);
            DynamicObject property = getProperty(params);

            long propertyId = property.getLong("id");

            String number = (String) params.get("number");
            // The format check runs before any duplicate lookup, so a badly formed number fails
            // here without touching the database.
            if (!CheckStringsUtil.checkAllowNumStartForCustonProperty(number)) {
                throw new KDBizException(ResManager.loadKDString("\u5c5e\u6027\u503c\u7f16\u7801\u53ea\u53ef\u5305\u542b\u534a\u89d2\u6570\u5b57\u548c\u534a\u89d2\u5b57\u6bcd\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u8bd5",
                        "CustomPropertySetPlugin_13", "epm-eb-formplugin", new Object[0]));
            }

            // Uniqueness is scoped to this property, so the same number may exist under a
            // different property.
            if (QueryServiceHelper.exists(PROPERTITYVALUE_FORM,
                    new QFilter[]{new QFilter("property", "=", propertyId),
                            new QFilter("number", "=", number)})) {
                throw new KDBizException("number is already exists");
            }

            String name = (String) params.get("name");
            // Names are likewise unique only within the property.
            if (QueryServiceHelper.exists(PROPERTITYVALUE_FORM,
                    new QFilter[]{new QFilter("property", "=", propertyId),
                            new QFilter("name", "=", name)})) {
                throw new KDBizException("name is already exists");
            }

            // The query returns the single highest dseq for the property, and the new record gets
            // that plus one: with an existing maximum of 5, the new value is saved with 6.
            int dseq = 1;
            DynamicObjectCollection list = QueryServiceHelper.query(PROPERTITYVALUE_FORM,
                    "dseq", new QFilter[]{new QFilter("property", "=", propertyId)},
                    "dseq desc", 1);
            if (list != null && !list.isEmpty()) {
                dseq = list.get(0).getInt("dseq");
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(PROPERTITYVALUE_FORM);
            // The id is generated here, before save. The record is stamped with source "0".
            dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
            dynamicObject.set("number", number);
            dynamicObject.set("name", name);
            dynamicObject.set("source", "0");
            dynamicObject.set("property", propertyId);
            // Creator and modifier are both the current user, and both dates share one timestamp.
            Long userId = UserUtils.getUserId();
            dynamicObject.set("creater", userId);
            dynamicObject.set("modifier", userId);
            Date now = TimeServiceHelper.now();
            dynamicObject.set("createdate", now);
            dynamicObject.set("modifydate", now);
            dynamicObject.set("dseq", dseq + 1);

            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            return "add success";
        } finally {
            stats.addInfo("end-PropertyService-add.");
            log.info(stats.toString());
        }
    }

    /**
     * The number identifies which value to change and is never altered; only the name is
     * rewritten.
     */
    @Override
    public String update(Map<String, Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-PropertyService-update.");
        try {
            checkParams(params);
            DynamicObject property = getProperty(params);

            long propertyId = property.getLong("id");

            String number = (String) params.get("number");
            QFilter qf = new QFilter("property", "=", propertyId);
            qf.and(new QFilter("number", "=", number));
            // Only the name field is loaded, which is the one field set and saved below.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(PROPERTITYVALUE_FORM, "name", qf.toArray());
            if (dynamicObject == null) {
                throw new KDBizException("number is not exists");
            }

            String name = (String) params.get("name");
            // The record with this number is excluded, so keeping a value's current name passes.
            // Example: if A01 is named "X" and A02 "Y", renaming A01 to "X" succeeds, while
            // renaming it to "Y" fails.
            if (QueryServiceHelper.exists(PROPERTITYVALUE_FORM,
                    new QFilter[]{new QFilter("property", "=", propertyId),
                            new QFilter("name", "=", name),
                            new QFilter("number", "!=", number)})) {
                throw new KDBizException("name is already exists");
            }

            dynamicObject.set("name", name);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            return "update success";
        } finally {
            stats.addInfo("end-PropertyService-update.");
            log.info(stats.toString());
        }
    }
}

/*
 * Builds the descriptions used to copy a model's data from t_bcm_ tables into t_eb_ tables with
 * the same suffix: the model header, its dimensions, each member structure table, their language
 * tables and the model visibility tables. Each getter builds new EbModelMapping objects on every
 * call and gives each one a source table, a target table and a comma-separated source column list.
 * Getters that cover several tables return them in a list whose order is set by the add calls. The
 * last getter builds its map from the SysDimensionEnum constants instead of from string literals.
 * The class keeps no state, so the getters may be called in any order and any number of times.
 */
package kd.epm.eb.service.modelUpgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;

/**
 * Has no fields and no instance members, so every getter stands alone and one call cannot affect
 * another.
 */
public class EbModelMappingPrepareUtils {

    /**
     * 获取模型表映射
     */
    public static EbModelMapping getModelMapping() {
        // 模型
        EbModelMapping ebModelMapping = new EbModelMapping();
        // The header is returned as a single object rather than a list because it covers one table
        // pair; later getters cover several pairs.
        ebModelMapping.setSourceTable("t_bcm_model");
        ebModelMapping.setTargetTable("t_eb_model");
        // The column list is one concatenated string, so each continuation literal must begin with
        // a comma; without it two names fuse, e.g. "fmasterid" + "fdisablerid" would become the
        // single name "fmasteridfdisablerid".
        ebModelMapping.setSourceFields(
                "fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid" +
                        ",fdisablerid,fdisabledate,fisdetailtomonth,fmincludeyear,fmincludeqrt,fstartfy,fpresetyear" +
                        ",fbeginperiod,forgid,fmodeltype,fbeginyearofmonth,fbeginperiodtxt,fdefineddim,freporttype,fcurrency,fisdetailtoqrt" +
                        ",fqrtincludeyear,fisdetailtohalfyear,fmonthinclude13,fshownumber,fisspptproject,fversion,fdatasource,fpermcontrol");
        return ebModelMapping;
    }

    /**
     * 维度表映射
     */
    public static EbModelMapping getDimensionMapping() {
        //维度
        EbModelMapping ebDimensionMapping = new EbModelMapping();
        // Follows the same pattern as the model header: one object, one table pair, and a list
        // whose second literal starts with a comma to keep fdisablerid apart from fmasterid.
        ebDimensionMapping.setSourceTable("t_bcm_dimension");
        ebDimensionMapping.setTargetTable("t_eb_dimension");
        ebDimensionMapping.setSourceFields(
                "fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid" +
                        ",fdisablerid,fdisabledate,fmodelid,fshortnumber,fdseq,fissysdimension,fmembermodel,fmembertable,ffieldmapped,fversion");
        return ebDimensionMapping;
    }

    /**
     * 获取多语言表映射
     */
    public static List<EbModelMapping> getMultiLanguageMapping() {
        // Fills fifteen mappings in a fixed order: the model and dimension language tables first,
        // then one for each member structure table from ent to defined; each source table ends in
        // _l and pairs with the t_eb_ table of the same suffix.
        List<EbModelMapping> mappings = new ArrayList<>();

        // 模型多语言处理
        EbModelMapping modelMapping = new EbModelMapping();
        modelMapping.setSourceTable("t_bcm_model_l");
        modelMapping.setTargetTable("t_eb_model_l");
        // The model and dimension language lists have five columns; every structure language list
        // below adds fsimplename as a sixth column.
        modelMapping.setSourceFields("fpkid,fid,flocaleid,fname,fdescription");
        mappings.add(modelMapping);

        //维度多语言处理
        EbModelMapping dimensionMapping = new EbModelMapping();
        dimensionMapping.setSourceTable("t_bcm_dimension_l");
        dimensionMapping.setTargetTable("t_eb_dimension_l");
        dimensionMapping.setSourceFields("fpkid,fid,flocaleid,fname,fdescription");
        mappings.add(dimensionMapping);

        //组织多语言处理
        EbModelMapping ebEntMapping = new EbModelMapping();
        ebEntMapping.setSourceTable("t_bcm_structofent_l");
        ebEntMapping.setTargetTable("t_eb_structofent_l");
        ebEntMapping.setSourceFields("fpkid,fid,flocaleid,fname,fdescription,fsimplename");
        mappings.add(ebEntMapping);

        //科目多语言处理
        EbModelMapping ebAccountMapping = new EbModelMapping();
        ebAccountMapping.setSourceTable("t_bcm_structofaccount_l");
        ebAccountMapping.setTargetTable("t_eb_structofaccount_l");
        ebAccountMapping.setSourceFields("fpkid,fid,flocaleid,fname,fdescription,fsimplename");
        mappings.add(ebAccountMapping);

        //财年多语言处理
        EbModelMapping ebFYMapping = new EbModelMapping();
        // From here on the target table is set before the source table, while the column list is
        // still set last, as in the mappings above.
        ebFYMapping.setTargetTable("t_eb_structoffy_l");
        ebFYMapping.setSourceTable("t_bcm_structoffy_l");
        ebFYMapping.setSourceFields("fpkid,fid,flocaleid,fname,fdescription,fsimplename");
        mappings.add(ebFYMapping);

        //期间多语言处理
        EbModelMapping ebPeriodMapping = new EbModelMapping();
        ebPeriodMapping.setTargetTable("t_eb_structofperiod_l");
        ebPeriodMapping.setSourceTable("t_bcm_structofperiod_l");
        ebPeriodMapping.setSourceFields("fpkid,fid,flocaleid,fname,fdescription,fsimplename");
        mappings.add(ebPeriodMapping);

        //版本多语言处理
        EbModelMapping ebVersionMapping = new EbModelMapping();
        ebVersionMapping.setTargetTable("t_eb_structofversion_l");
        ebVersionMapping.setSourceTable("t_bcm_structofversion_l");
        ebVersionMapping.setSourceFields("fpkid,fid,flocaleid,fname,fdescription,fsimplename");
        mappings.add(ebVersionMapping);

        //币种多语言处理
        EbModelMapping ebCurrencyMapping = new EbModelMapping();
        ebCurrencyMapping.setTargetTable("t_eb_structofcurrency_l");
        ebCurrencyMapping.setSourceTable("t_bcm_structofcurrency_l");
        ebCurrencyMapping.setSourceFields("fpkid,fid,flocaleid,fname,fdescription,fsimplename");
        mappings.add(ebCurrencyMapping);

        //审计多语言处理
        EbModelMapping ebAuditTrialMapping = new EbModelMapping();
        ebAuditTrialMapping.setTargetTable("t_eb_structofaudittrial_l");
        ebAuditTrialMapping.setSourceTable("t_bcm_structofaudittrial_l");
        ebAuditTrialMapping.setSourceFields("fpkid,fid,flocaleid,fname,fdescription,fsimplename");
        mappings.add(ebAuditTrialMapping);

        //变动类型多语言处理
        EbModelMapping ebChangetypeMapping = new EbModelMapping();
        ebChangetypeMapping.setTargetTable("t_eb_structofchangetype_l");
        ebChangetypeMapping.setSourceTable("t_bcm_structofchangetype_l");
        ebChangetypeMapping.setSourceFields("fpkid,fid,flocaleid,fname,fdescription,fsimplename");
        mappings.add(ebChangetypeMapping);

        //往来单位多语言处理
        EbModelMapping ebIcEntityMapping = new EbModelMapping();
        ebIcEntityMapping.setTargetTable("t_eb_structoficentity_l");
        ebIcEntityMapping.setSourceTable("t_bcm_structoficentity_l");
        ebIcEntityMapping.setSourceFields("fpkid,fid,flocaleid,fname,fdescription,fsimplename");
        mappings.add(ebIcEntityMapping);

        //日期维多语言处理
        EbModelMapping ebDatetypeMapping = new EbModelMapping();
        ebDatetypeMapping.setTargetTable("t_eb_structofdatetype_l");
        ebDatetypeMapping.setSourceTable("t_bcm_structofdatetype_l");
        ebDatetypeMapping.setSourceFields("fpkid,fid,flocaleid,fname,fdescription,fsimplename");
        mappings.add(ebDatetypeMapping);

        //流程多语言处理
        EbModelMapping ebProcessMapping = new EbModelMapping();
        ebProcessMapping.setTargetTable("t_eb_structofprocess_l");
        ebProcessMapping.setSourceTable("t_bcm_structofprocess_l");
        ebProcessMapping.setSourceFields("fpkid,fid,flocaleid,fname,fdescription,fsimplename");
        mappings.add(ebProcessMapping);

        //场景多语言处理
        EbModelMapping ebSceneMapping = new EbModelMapping();
        ebSceneMapping.setTargetTable("t_eb_structofscene_l");
        ebSceneMapping.setSourceTable("t_bcm_structofscene_l");
        ebSceneMapping.setSourceFields("fpkid,fid,flocaleid,fname,fdescription,fsimplename");
        mappings.add(ebSceneMapping);

        //自定义多语言处理
        EbModelMapping ebDefinedMapping = new EbModelMapping();
        ebDefinedMapping.setTargetTable("t_eb_structofdefined_l");
        ebDefinedMapping.setSourceTable("t_bcm_structofdefined_l");
        ebDefinedMapping.setSourceFields("fpkid,fid,flocaleid,fname,fdescription,fsimplename");
        mappings.add(ebDefinedMapping);

        // The caller receives a new ArrayList built on this call, so adding to or reordering it
        // does not change what any other call returns.
        return mappings;
    }

    /**
     * 获取成员表映射
     */
    public static List<EbModelMapping> getMemberMapping() {
        // Thirteen mappings are added below, so the list never grows past its initial capacity of
        // 16.
        List<EbModelMapping> membMappings = new ArrayList<>(16);

        // 组织
        EbModelMapping ebEntMapping = new EbModelMapping();
        ebEntMapping.setSourceTable("t_bcm_structofent");
        ebEntMapping.setTargetTable("t_eb_structofent");
        // The ent list has ent-only columns such as forgcode, fowner, fexecutor, fisinnerorg,
        // fcurrencyid, feffdate and fexpdate, and it is the only member list that ends with
        // fcopyfrom rather than having its own columns after it.
        ebEntMapping.setSourceFields("fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime" +
                ",fmodifytime,fmasterid,flongnumber,flevel,fisleaf,fparentid" +
                ",fdisabledate,faggoprt,fdimensionid,fmodelid,fseq,fisexchangerate,fexpdate" +
                ",feffdate,forgcode,fowner,fexecutor,fisinnerorg,fcurrencyid,fshownumber,fstoragetype,fcopyfrom");
        // One replace map holding the single pair fissysmember to fmembersource is built here, and
        // this same map object is handed to all thirteen member mappings, so they share one rename
        // rule.
        Map<String, String> ebReplaceMap = new HashMap<>(1);
        ebReplaceMap.put("fissysmember", "fmembersource");
        ebEntMapping.setReplaceField(ebReplaceMap);
        // Only the ent mapping gets a part table: the Pair links fentitypart with
        // t_bcm_structofentpart, and setPartField names the two columns fisoffsetentry and
        // fmergernode; no other member mapping sets either property.
        ebEntMapping.setPartTable(new Pair<>("fentitypart", "t_bcm_structofentpart"));
        ebEntMapping.setPartField("fisoffsetentry,fmergernode");
        membMappings.add(ebEntMapping);

        //科目
        EbModelMapping ebAccountMapping = new EbModelMapping();
        // From here on each member list starts with the same hierarchy columns (flongnumber,
        // flevel, fisleaf, fparentid, fdisablerid, fdisabledate, faggoprt, fdimensionid, fmodelid,
        // fseq) and only the tail changes, e.g. faccounttype, fdrcrdirect and fdatatype here,
        // feffmonth through fexpdate for period, and ftype with fisactual for version.
        ebAccountMapping.setTargetTable("t_eb_structofaccount");
        ebAccountMapping.setSourceTable("t_bcm_structofaccount");
        ebAccountMapping.setSourceFields(
                "fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime" +
                        ",fmasterid,flongnumber,flevel,fisleaf,fparentid,fdisablerid,fdisabledate" +
                        ",faggoprt,fdimensionid,fmodelid,fseq,faccounttype,fdrcrdirect"
                        + ",fstoragetype,fcopyfrom,fdatatype");
        ebAccountMapping.setReplaceField(ebReplaceMap);
        membMappings.add(ebAccountMapping);

        //财年
        EbModelMapping ebFYMapping = new EbModelMapping();
        ebFYMapping.setTargetTable("t_eb_structoffy");
        ebFYMapping.setSourceTable("t_bcm_structoffy");
        ebFYMapping.setSourceFields("fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,flongnumber" +
                ",flevel,fisleaf,fparentid,fdisablerid,fdisabledate,faggoprt,fdimensionid,fmodelid,fseq,fstoragetype,fcopyfrom");
        ebFYMapping.setReplaceField(ebReplaceMap);
        membMappings.add(ebFYMapping);

        //期间
        EbModelMapping ebPeriodMapping = new EbModelMapping();
        ebPeriodMapping.setTargetTable("t_eb_structofperiod");
        ebPeriodMapping.setSourceTable("t_bcm_structofperiod");
        ebPeriodMapping.setSourceFields("fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid" +
                ",flongnumber,flevel,fisleaf,fparentid,fdisablerid,fdisabledate,faggoprt,fdimensionid,fmodelid,fseq,feffmonth" +
                ",feffday,fexpmonth,fexpday,feffdate,fexpdate,fstoragetype,fcopyfrom");
        ebPeriodMapping.setReplaceField(ebReplaceMap);
        membMappings.add(ebPeriodMapping);

        //版本
        EbModelMapping ebVersionMapping = new EbModelMapping();
        ebVersionMapping.setTargetTable("t_eb_structofversion");
        ebVersionMapping.setSourceTable("t_bcm_structofversion");
        ebVersionMapping.setSourceFields(
                "fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid" +
                        ",flongnumber,flevel,fisleaf,fparentid,fdisablerid,fdisabledate,faggoprt,fdimensionid,fmodelid" +
                        ",fseq,ftype,fisactual,fstoragetype,fcopyfrom");
        ebVersionMapping.setReplaceField(ebReplaceMap);
        membMappings.add(ebVersionMapping);

        //币种
        EbModelMapping ebCurrencyMapping = new EbModelMapping();
        ebCurrencyMapping.setTargetTable("t_eb_structofcurrency");
        ebCurrencyMapping.setSourceTable("t_bcm_structofcurrency");
        ebCurrencyMapping.setSourceFields("fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid" +
                ",flongnumber,flevel,fisleaf,fparentid,fdisablerid,fdisabledate,faggoprt,fdimensionid,fmodelid,fseq" +
                ",fstoragetype,fcopyfrom");
        ebCurrencyMapping.setReplaceField(ebReplaceMap);
        membMappings.add(ebCurrencyMapping);

        //审计
        EbModelMapping ebAuditTrialMapping = new EbModelMapping();
        ebAuditTrialMapping.setTargetTable("t_eb_structofaudittrial");
        ebAuditTrialMapping.setSourceTable("t_bcm_structofaudittrial");
        // Audittrial adds fisdatacollect and fuse after the shared fstoragetype and fcopyfrom
        // columns.
        ebAuditTrialMapping.setSourceFields("fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid" +
                ",flongnumber,flevel,fisleaf,fparentid,fdisablerid,fdisabledate,faggoprt,fdimensionid,fmodelid,fseq" +
                ",fstoragetype,fcopyfrom,fisdatacollect,fuse");
        ebAuditTrialMapping.setReplaceField(ebReplaceMap);
        membMappings.add(ebAuditTrialMapping);

        //变动类型
        EbModelMapping ebChangetypeMapping = new EbModelMapping();
        ebChangetypeMapping.setTargetTable("t_eb_structofchangetype");
        ebChangetypeMapping.setSourceTable("t_bcm_structofchangetype");
        // Changetype adds fchangeway and fdatatype; datetype below adds fedittype, and scene and
        // defined add fdatatype.
        ebChangetypeMapping.setSourceFields("fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid" +
                ",flongnumber,flevel,fisleaf,fparentid,fdisablerid,fdisabledate,faggoprt,fdimensionid,fmodelid,fseq" +
                ",fstoragetype,fcopyfrom,fchangeway,fdatatype");
        ebChangetypeMapping.setReplaceField(ebReplaceMap);
        membMappings.add(ebChangetypeMapping);

        //往来单位
        EbModelMapping ebIcEntityMapping = new EbModelMapping();
        ebIcEntityMapping.setTargetTable("t_eb_structoficentity");
        ebIcEntityMapping.setSourceTable("t_bcm_structoficentity");
        ebIcEntityMapping.setSourceFields("fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid" +
                ",flongnumber,flevel,fisleaf,fparentid,fdisablerid,fdisabledate,faggoprt,fdimensionid,fmodelid,fseq" +
                ",fstoragetype,fcopyfrom");
        ebIcEntityMapping.setReplaceField(ebReplaceMap);
        membMappings.add(ebIcEntityMapping);

        //日期维
        EbModelMapping ebDatetypeMapping = new EbModelMapping();
        ebDatetypeMapping.setTargetTable("t_eb_structofdatetype");
        ebDatetypeMapping.setSourceTable("t_bcm_structofdatetype");
        ebDatetypeMapping.setSourceFields("fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid" +
                ",flongnumber,flevel,fisleaf,fparentid,fdisablerid,fdisabledate,faggoprt,fdimensionid,fmodelid,fseq" +
                ",fstoragetype,fcopyfrom,fedittype");
        ebDatetypeMapping.setReplaceField(ebReplaceMap);
        membMappings.add(ebDatetypeMapping);

        //场景
        EbModelMapping ebSceneMapping = new EbModelMapping();
        ebSceneMapping.setTargetTable("t_eb_structofscene");
        ebSceneMapping.setSourceTable("t_bcm_structofscene");
        ebSceneMapping.setSourceFields("fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid" +
                ",flongnumber,flevel,fisleaf,fparentid,fdisablerid,fdisabledate,faggoprt,fdimensionid"
                + ",fmodelid,fseq,fstoragetype,fcopyfrom,fdatatype");
        ebSceneMapping.setReplaceField(ebReplaceMap);
        membMappings.add(ebSceneMapping);

        //流程
        EbModelMapping ebProcessMapping = new EbModelMapping();
        // The process mapping is fully set up here, but it is only added after defined, so its
        // place in the list comes from the later add call, not from this block.
        ebProcessMapping.setTargetTable("t_eb_structofprocess");
        ebProcessMapping.setSourceTable("t_bcm_structofprocess");
        ebProcessMapping.setSourceFields("fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid" +
                ",flongnumber,flevel,fisleaf,fparentid,fdisablerid,fdisabledate,faggoprt,fdimensionid,fmodelid,fseq" +
                ",fstoragetype,fcopyfrom");
        ebProcessMapping.setReplaceField(ebReplaceMap);

        //自定义
        EbModelMapping ebDefinedMapping = new EbModelMapping();
        ebDefinedMapping.setTargetTable("t_eb_structofdefined");
        ebDefinedMapping.setSourceTable("t_bcm_structofdefined");
        ebDefinedMapping.setSourceFields(
                "fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid" +
                        ",flongnumber,flevel,fisleaf,fparentid,fdisablerid,fdisabledate,faggoprt,fdimensionid,fmodelid" +
                        ",fseq,fstoragetype,fcopyfrom,fdatatype");
        ebDefinedMapping.setReplaceField(ebReplaceMap);
        membMappings.add(ebDefinedMapping);

        // Adding process here makes the returned order ent, account, fy, period, version,
        // currency, audittrial, changetype, icentity, datetype, scene, defined, process; in the
        // language-table list, process comes before scene.
        membMappings.add(ebProcessMapping);
        return membMappings;
    }


    /**
     * 权限
     */
    public static List<EbModelMapping> getPermMapping() {
        // Three visibility mappings are built first and added to the list only at the end of the
        // method, so the add calls, not the build order, set the list order.
        List<EbModelMapping> permMapping = new ArrayList<>();

        // t_bcm_modelperm	模型可见性设置
        EbModelMapping ebPermMapping = new EbModelMapping();
        ebPermMapping.setTargetTable("t_eb_modelperm");
        ebPermMapping.setSourceTable("t_bcm_modelperm");
        // The header list uses fcreater, fmodifier, fcreatedate and fmodifydate instead of the
        // fcreatorid, fmodifierid, fcreatetime and fmodifytime columns used by the model,
        // dimension and member lists.
        ebPermMapping.setSourceFields("fid,fmodelid,fcreater,fmodifier,fcreatedate,fmodifydate");


        // t_bcm_modelperm_l	模型可见性表设置多语言
        EbModelMapping ebPermMapping_l = new EbModelMapping();
        ebPermMapping_l.setTargetTable("t_eb_modelperm_l");
        ebPermMapping_l.setSourceTable("t_bcm_modelperm_l");
        // This language list has four columns, with fusername in place of the fname and
        // fdescription columns used by the other _l lists in this class.
        ebPermMapping_l.setSourceFields("fpkid,fid,flocaleid,fusername");


        // t_bcm_modelpermentry	可见性模型分录
        EbModelMapping ebPermEntryMapping = new EbModelMapping();
        ebPermEntryMapping.setTargetTable("t_eb_modelpermentry");
        ebPermEntryMapping.setSourceTable("t_bcm_modelpermentry");
        // The entry list starts with fentryid, followed by fid, the column that begins the header
        // list, plus fseq, fetype and fusers.
        ebPermEntryMapping.setSourceFields("fentryid,fid,fseq,fetype,fusers");

        // The list order is header, language table, entry table.
        permMapping.add(ebPermMapping);
        permMapping.add(ebPermMapping_l);
        permMapping.add(ebPermEntryMapping);
        return permMapping;
    }


    /**
     * 获取树型中，有业务模型和无业务模型对应关系
     */
    public static Map<String, String> getTableMapping() {

        // The capacity is taken from the number of enum constants, since the loop below puts at
        // most one key for each constant.
        final Map<String, String> mapping = new HashMap<>(SysDimensionEnum.values().length);

        // Each constant adds its getBcmMembermodel value as the key and its getMemberTreemodel
        // value as the value; if two constants give the same key, put keeps the later constant's
        // value, so the map can end up with fewer entries than there are constants, e.g. constants
        // A then B that both return "x" leave the single entry x to B's tree model.
        for (final SysDimensionEnum value : SysDimensionEnum.values()) {
            mapping.put(value.getBcmMembermodel(), value.getMemberTreemodel());
        }

        // A new HashMap is built on every call; its iteration order follows hashing, not the order
        // of the enum constants.
        return mapping;
    }

}

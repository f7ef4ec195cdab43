/*
 * Serves formula definitions and formula evaluation. getFormulaDef loads two JSON resources from
 * the classpath and swaps each FormulaFile_ placeholder for its text in the current language. It
 * then packs both resources into one JSON map. executeFormula parses a JSON request and builds a
 * FormulaParam from the fiscal year, org and period in commParam. It hands the per-formula
 * parameter lists to AcctFormulaExecutor.executeBatch and returns the results as JSON. Failures in
 * executeFormula come back as localized message strings instead of exceptions.
 */
package kd.epm.eb.service.formula;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.formula.AcctFormulaExecutor;
import kd.epm.eb.common.formula.FormulaParam;
import kd.epm.eb.common.formula.FormulaResult;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.LogSignHelper;

public class BgFormula4BcmServiceImpl implements BgFormula4BcmService {


    private static final Log log = LogFactory.getLog(BgFormula4BcmServiceImpl.class);

    @Override
    public String getFormulaDef() throws IOException {
        // The definitions file must parse as a JSON array and the catalog as a JSON object,
        // matching the isList flag passed for each.
        String formula_def = readFile("bcmrpt_formulas_list.json",true);
        String formula_catalog = readFile("bcmrpt_formulas_catalog_list.json",false);
        Map<String, String> configMap = new HashMap<>();
        // Both keys are added only when both resources give non-empty JSON; otherwise an empty map
        // is serialized.
        if(StringUtils.isNotEmpty(formula_def) && StringUtils.isNotEmpty(formula_catalog)) {
            configMap.put("formula_catalog_list", formula_catalog);
            configMap.put("formula_def_list", formula_def);
        }
        return  JSONUtils.toString(configMap);
    }

    /**
     * 读取公式配置文件并按当前语言转换
     */
    private String  readFile(String fileName,boolean isList) throws IOException {
        InputStream fileStream = null;
        try {
            // getResourceAsStream returns null when the resource is not on the class path. Any
            // exception from parsing is logged and rethrown to getFormulaDef's caller.
            fileStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
            ObjectMapper om = new ObjectMapper();
            Object values;
            if(isList){
                values = om.readValue(fileStream, List.class);
            }
            else{
                values = om.readValue(fileStream, Map.class);
            }
            // Localization edits the parsed tree in place, so the string serialized next already
            // holds the translated values.
            switchLanguage(values);
            return SerializationUtils.toJsonString(values);
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            if(fileStream != null)
                fileStream.close();
        }

    }

    /**
     * Walks the parsed JSON recursively. Only a value held in a map entry can be replaced: a
     * string that starts with FormulaFile_ returns its localized text, and the enclosing map loop
     * stores it if it is non-empty. Strings held directly in a list are visited but never
     * replaced, and every other case returns null. Example: FormulaFile_k1=Amount splits at the
     * first '=' into the resource key FormulaFile_k1 and the default text Amount.
     */
    private String switchLanguage(Object values){
        if(values instanceof List){
            List<Object> list = (List<Object>)values;
            for(int index=0; index<list.size(); index++){
                switchLanguage(list.get(index));
            }
        }
        else if(values instanceof Map){
            Map<String,Object> map = (Map<String,Object>)values;
            // Setting a value through the entry while iterating does not change the map's
            // structure, so the loop can rewrite values in place.
            for(Map.Entry<String,Object> entry : map.entrySet()){
                String val = switchLanguage(entry.getValue());
                if(StringUtils.isNotEmpty(val))
                    entry.setValue(val);
            }
        }
        else if(values instanceof String){
            String valStr = (String)values;
            if(valStr.startsWith("FormulaFile_")){
                int signIndex = valStr.indexOf("=");
                String preKey = valStr.substring(0, signIndex);
                String name = valStr.substring(signIndex+1);
                return ResManager.loadKDString(name, preKey, "epm-eb-mservice");
            }

        }

        return null;
    }

    /**
     * 取数公式执行
     * @param formulaName 公式名称
     * @param paramJson 公式参数
     * @return 公式结果JSON，失败时返回提示信息
     */

    @Override
    public String executeFormula(String formulaName,String paramJson) {
        // A null or empty request gets a message back instead of a JSON result.
        if (StringUtils.isEmpty(paramJson)) {
            return ResManager.loadKDString("公式参数为空","BgFormula4BcmServiceImpl_1","epm-eb-mservice");
        }
        try {
            long time1 = System.currentTimeMillis();
            Map<String, Object> acctMap = (Map<String, Object>) JSONUtils.cast(paramJson, Map.class);
            long time2 = System.currentTimeMillis();
            log.info("execAcctFormula-paramStr2Json:"+(time2-time1));

            // param maps formula keys to their argument lists and reaches the executor unchanged;
            // commParam carries the context shared by all formulas.
            Map<String, List<String>> formulaParams = (Map<String, List<String>>) acctMap.get("param");
            Map<String, Object> commonParam = (Map<String, Object>)acctMap.get("commParam");
            if (commonParam == null){
                return ResManager.loadKDString("公式公共参数为空","BgFormula4BcmServiceImpl_2","epm-eb-mservice");
            }

            // fy and period must be JSON integers and org a string. A missing or differently typed
            // value throws, and the catch below reports it as a parameter conversion failure.
            int yearNum = (int)commonParam.get("fy");
            String entityNum = (String)commonParam.get("org");
            int periodNum = (int)commonParam.get("period");
            // The period is zero-padded to two digits: fy 5 with period 3 gives FY5.M03, and
            // period 12 gives FY5.M12.
            String budgetPeriod = String.format("FY%s.M%s", yearNum, periodNum < 10 ? "0" + periodNum : periodNum);
            FormulaParam param = new FormulaParam(entityNum,budgetPeriod,formulaName);
            Map<String, FormulaResult> formulaResult = AcctFormulaExecutor.executeBatch(formulaParams,param);

            long time3 = System.currentTimeMillis();
            String result = SerializationUtils.toJsonString(formulaResult);
            long time4 = System.currentTimeMillis();
            log.info("execAcctFormula-result2Str:"+(time4-time3));

            // The full request and response are written to the log only when the switch for this
            // class and execAcctFormula is on; the timing lines are logged on every call that
            // reaches them.
            if(LogSignHelper.needLog(BgFormula4BcmServiceImpl.class.getSimpleName(), "execAcctFormula")){
                CommonServiceHelper.handleLog(log, "execAcctFormula-paramStr", paramJson);
                CommonServiceHelper.handleLog(log, "execAcctFormula-resultStr", result);
            }

            return result;
        }catch (Exception e){
            log.error(e);
            return ResManager.loadKDString("取数参数转换失败，请检查参数","BgFormula4BcmServiceImpl_3","epm-eb-mservice");
        }
    }
}

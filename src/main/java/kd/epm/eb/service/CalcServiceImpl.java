/*
 * Runs model calculations against the model's OLAP cube by collecting IExpress objects and
 * executing each through a ScriptCommand opened on the cube connection. Account formulas are
 * loaded through ExprServiceHelper, and the aggregate variants add an AggregateExpr built from the
 * given member map. Invalid input returns silently. calcFormula and calcAggrageAndFormula log
 * execution failures and rethrow them as KDBizException.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.expr.business.AccountExpr;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.utils.ExprServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Description: 公式计算服务
 */
public class CalcServiceImpl implements CalcService {


	/**
	 * Used only in the catch blocks of calcFormula and calcAggrageAndFormula.
	 */
	private static Log log = LogFactory.getLog(CalcServiceImpl.class);

	@Override
	public void calcFormula(Long modelId, List<Long> bizruleId, Map<String, Set<String>> calcRange) {

		// A null or zero model id, or no rule ids, ends the call without doing anything.
		if(modelId == null || modelId == 0L
				|| bizruleId == null || bizruleId.isEmpty()){
			return;
		}
		List<IExpress> exprs = new ArrayList<>();
		// 账户公式
		AccountExpr accountExpr = ExprServiceHelper.loadFromReportAccExpr(bizruleId, calcRange);

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		String cubeNumber = modelCacheHelper.getModelobj().getCubeNumber();

		// Account formulas are added only when at least one formula was loaded; otherwise the list
		// stays empty and nothing runs.
		if(accountExpr != null
				&& accountExpr.getFormulas() != null && accountExpr.getFormulas().size() > 0){
			exprs.add(accountExpr);
		}
		ScriptCommand command = null;
		if(!exprs.isEmpty()){
			try {
				for(IExpress expr:exprs){
					// A new command and cube connection are obtained for each expression.
					command = ScriptCommand.getIntance(ScriptCommand.getOlapConnection(cubeNumber));
					command.execute(modelCacheHelper, expr);
				}
			}catch (Exception ex){
				log.error("calcFormula", ex);
				throw new KDBizException(ex.getMessage());
			}
		}

	}


	@Override
	public void calcAggrageAndFormula(Long modelId, String cubeNumber, Long templateId, boolean isSave, Map<String, Set<String>> calcParams) {

		if(modelId == null || modelId == 0L
				|| StringUtils.isEmpty(cubeNumber)
				|| calcParams == null || calcParams.isEmpty()){
			return;
		}
		List<IExpress> exprs = new ArrayList<>();
		// 账户公式
		QFilter qFilter = new QFilter("executetype", "=", "2");
		if(isSave)
			qFilter.or(new QFilter("executetype", "=", "1"));
		else
			qFilter.or(new QFilter("executetype", "=", "0"));

		AccountExpr accountExpr = ExprServiceHelper.loadFromReportAccExpr(templateId, calcParams, qFilter);

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

		if(accountExpr != null
				&& accountExpr.getFormulas() != null && accountExpr.getFormulas().size() > 0){
			exprs.add(accountExpr);
		}
		// 聚合表达式
		AggregateExpr agg = new AggregateExpr();
		// The aggregate is always appended after the account formulas, so the list is never empty
		// and the formulas run before aggregation.
		agg.addMembers(calcParams);

		exprs.add(agg);
		ScriptCommand command = null;
		if(!exprs.isEmpty()){
			try {
				for(IExpress expr:exprs){
					command = ScriptCommand.getIntance(ScriptCommand.getOlapConnection(cubeNumber));
					command.execute(modelCacheHelper, expr);
				}
			}catch (Exception ex){
				log.error("calcAggrageAndFormula", ex);
				throw new KDBizException(ex.getMessage());
			}
		}

	}

	@Override
	public void calcAggrage(Long modelId, String cubeNumber, Map<String, Set<String>> calcParams) {

		if(modelId == null || modelId == 0L
				|| StringUtils.isEmpty(cubeNumber)
				|| calcParams == null || calcParams.isEmpty()){
			return;
		}
		AggregateExpr expr = new AggregateExpr();
		expr.addMembers(calcParams);

		ScriptCommand command = ScriptCommand.getIntance(ScriptCommand.getOlapConnection(cubeNumber));
		// This variant passes the model id instead of a cache helper and has no try/catch, so its
		// errors propagate unlogged and unwrapped.
		command.execute(modelId, expr);
	}
}

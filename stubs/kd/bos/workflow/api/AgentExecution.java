/*
 * Stand-in for the Cosmic platform (kd.bos): the execution of a workflow as a plug-in sees it. Read from JSON (e.g. the
 * argument of a micro-service) it is an ExecutionEntityImpl.
 */
package kd.bos.workflow.api;

import com.alibaba.fastjson.annotation.JSONType;

import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;

@JSONType(mappingTo = ExecutionEntityImpl.class)
public interface AgentExecution {
    /** The id of the bill the process runs for. */
    String getBusinessKey();

    /** The result of the current task of the execution, or null. */
    Object getCurrentTaskResult(WFTaskResultEnum key);
}

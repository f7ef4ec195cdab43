/*
 * Passes a member-sync JSON request to SyncMemberService and returns a JSON MsResult, logging any
 * exception and returning it as a failure with its message.
 */
package kd.epm.eb.service.sync;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.apiservice.SyncMemberService;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.service.entity.MsResult;

public class SyncMemberMSServiceImpl implements SyncMemberMSService {
	
	private static final Log log = LogFactory.getLog(SyncMemberMSServiceImpl.class);
	
	@Override
	public String syncMember(String json) {
        try {
            // No value comes back from the service, so success means only that no exception was
            // thrown.
            SyncMemberService.getInstance().syncMember(json);
            return JSONUtils.toString(new MsResult());
        } catch (Exception e) {
            log.error(e);
            return JSONUtils.toString(new MsResult(false, e.getMessage()));
        }
	}
}

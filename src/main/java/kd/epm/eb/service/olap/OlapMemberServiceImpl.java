/*
 * Checks and deletes cube members by validating the ids, looking up the KD OLAP server by its
 * class name, and delegating to that server's cube manager. Each method throws a KDBizException
 * when no server is found. Each also records begin and end markers in one LogStats entry, which is
 * logged only after the delegated call returns.
 */
package kd.epm.eb.service.olap;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.impl.dataSource.KDServerManager;
import kd.epm.eb.olap.impl.dataSource.kd.KDOlapServer;
import kd.epm.eb.olap.impl.utils.CubeManagerUtils;

public class OlapMemberServiceImpl implements OlapMemberService {


    private static final Log log = LogFactory.getLog(OlapMemberServiceImpl.class);

    /**
     * 检查成员是否可以删除
     * @param dimensionId
     * @param memberIds
     */
    @Override
    public void checkMember(Long cubeId,Long dimensionId, Long viewId, Long[] memberIds){
        // Only the cube id is validated here; the dimension and member ids are passed on
        // unchecked, unlike in deleteMember and checkDeleteMember.
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);
        LogStats logStats = new LogStats("budget-data-log : ");
        logStats.addInfo("begin checkMember.");
        // The server is looked up from the manager on every call rather than held in a field.
        IKDOlapServer olapServer = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (olapServer == null) {
            throw new KDBizException("checkCube error. olapServer is null");
        }
        olapServer.getCubeManager().checkMember(cubeId, dimensionId, viewId, memberIds);

        logStats.addInfo("end checkMember.");
        log.info(logStats.toString());
    }

    /**
     * 删除成员
     * @param cubeId
     * @param dimensionId
     * @param memberIds
     */
    @Override
    public void deleteMember(Long cubeId,Long dimensionId, Long viewId,Long[] memberIds) {
        // All three ids are validated before the server lookup, so a bad argument fails before the
        // cube is touched.
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);
        CubeManagerUtils.CHECK_CUBE.checkParamByDimension(dimensionId);
        CubeManagerUtils.CHECK_CUBE.checkParamByMember(memberIds);

        LogStats logStats = new LogStats("budget-data-log : ");
        logStats.addInfo("begin deleteMember.");
        IKDOlapServer olapServer = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (olapServer == null) {
            throw new KDBizException("deleteMember error. olapServer is null");
        }
        // If the delete throws, the end marker and the log line are skipped.
        olapServer.getCubeManager().deleteMember(cubeId, dimensionId, viewId, memberIds);
        logStats.addInfo("end deleteMember.");
        log.info(logStats.toString());

    }

    /**
     * 检查成员是否可以删除
     * @param dimensionId
     * @param memberIds
     */
    @Override
    public  void checkDeleteMember(Long cubeId,Long dimensionId, Long viewId,Long[] memberIds){
        CubeManagerUtils.CHECK_CUBE.checkParam(cubeId);
        CubeManagerUtils.CHECK_CUBE.checkParamByDimension(dimensionId);
        CubeManagerUtils.CHECK_CUBE.checkParamByMember(memberIds);

        LogStats logStats = new LogStats("budget-data-log : ");
        logStats.addInfo("begin checkDeleteMember.");
        IKDOlapServer olapServer = KDServerManager.getInstance().getServer(KDOlapServer.class.getName());
        if (olapServer == null) {
            throw new KDBizException("deleteMember error. olapServer is null");
        }
        // Same validation and lookup as deleteMember, but it only asks the cube manager to check
        // the deletion.
        olapServer.getCubeManager().checkDeleteMember(cubeId, dimensionId, viewId, memberIds);

        logStats.addInfo("end checkDeleteMember.");
        log.info(logStats.toString());

    }
}

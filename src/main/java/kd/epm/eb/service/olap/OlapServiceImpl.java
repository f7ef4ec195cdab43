/*
 * Thin facade over OlapServiceCaller. Each save, query, get and execute call creates a new caller
 * and passes its arguments straight through, so no state is kept between calls. queryByRead is the
 * only method that changes the request first, and drill returns null.
 */
package kd.epm.eb.service.olap;

import java.util.List;
import java.util.Map;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.CubeDataResult;

import org.jetbrains.annotations.NotNull;

public class OlapServiceImpl implements OlapService {

    @Override
    public CubeDataResult save(@NotNull IKDOlapRequest request) {
        IOlapServiceCaller caller = new OlapServiceCaller();
        return caller.save(request);
    }

    @Override
    public CubeDataResult save(Long cubeId, SaveCommandInfo saveInfo, CellSet cellSets, Long modifierId, Long busModelId, Long datasetId) {
        IOlapServiceCaller caller = new OlapServiceCaller();
        return caller.save(cubeId, saveInfo, cellSets, modifierId, busModelId, datasetId);
    }

    @Override
    public void saveByAdd(@NotNull IKDOlapRequest request) {
        IOlapServiceCaller caller = new OlapServiceCaller();
        caller.saveByAdd(request);
    }

    @Override
    public List<IKDCell> query(@NotNull IKDOlapRequest request) {
        IOlapServiceCaller caller = new OlapServiceCaller();
        return caller.query(request);
    }

    @Override
    public List<IKDCell> queryByRead(@NotNull IKDOlapRequest request) {
        // Sets IGNORE_SAVE to the true string before the normal query; the property stays on the
        // caller's request object afterwards.
        request.getProperties().setPropertyValue("IGNORE_SAVE", KDValue.valueOf(BgConstant.TRUE_STR));
        return query(request);
    }

    @Override
    public Map<String, Object> query(Long cubeId, Long busModelId, Long datasetId, SelectCommandInfo queryInfo) {
        IOlapServiceCaller caller = new OlapServiceCaller();
        return caller.query(cubeId, busModelId, datasetId, queryInfo);
    }

    @Override
    public List<IKDCell> get(IKDOlapRequest request) {
        IOlapServiceCaller caller = new OlapServiceCaller();
        return caller.get(request);
    }

    @Override
    public void execute(IKDOlapRequest request) {
        IOlapServiceCaller caller = new OlapServiceCaller();
        caller.execute(request);
    }

    @Deprecated
    @Override
    public Map<MembersKey, Object[]> drill(IKDOlapRequest request) {
        // Does no work; callers always get null.
        return null;
    }

}

package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.Dimension;

/**
 * 数据集服务
 */
public final class DatasetServiceHelper {

    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    private DatasetServiceHelper() {
    }

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    /** 数据集的维度（按维度顺序） */
    public List<Dimension> listDimensionByDatasetId(Long datasetId) {
        List<Dimension> dimensions = new ArrayList<>(16);
        String sql = "select a.fid, a.fnumber, a.fshortnumber, a.fmembermodel, a.fmodelid, a.fdseq, l.fname from t_eb_dimension a"
                + " inner join t_eb_datasetdim b on a.fid = b.fdatasetdim"
                + " left join t_eb_dimension_l l on a.fid = l.fid and l.flocaleid = ?"
                + " where b.fid = ? order by a.fdseq";
        try (DataSet ds = DB.queryDataSet("listDimensionByDatasetId", BgBaseConstant.epm, sql, new Object[]{Lang.get().name(), datasetId})) {
            for (Row row : ds) {
                Dimension dimension = new Dimension(row.getLong("fid"));
                dimension.setModelId(row.getLong("fmodelid"));
                dimension.setName(row.getString("fname"));
                dimension.setNumber(row.getString("fnumber"));
                dimension.setShortNumber(row.getString("fshortnumber"));
                dimension.setMemberModel(row.getString("fmembermodel"));
                dimension.setSeq(row.getInteger("fdseq"));
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }
}

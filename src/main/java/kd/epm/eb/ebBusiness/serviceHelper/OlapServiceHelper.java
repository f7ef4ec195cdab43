/*
 * Opens connections to the cube whose number is the model number, and adds a member to it under
 * its parent in the model's member table. The parent is looked up with one SQL join before the
 * connection is opened, and the connection is closed after the add.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;

/**
 * EB 模型立方体（立方体编码 = 模型编码）的连接与成员
 */
public final class OlapServiceHelper {

    private OlapServiceHelper() {
    }

    /** 打开立方体（不存在时按以其为编码的模型建立）；用完须 Close */
    public static OlapConnection getOlapConnection(String cubeNumber) {
        return EbShrekOlapServiceHelper.getConnection(cubeNumber);
    }

    /**
     * 把成员加入立方体，放在其在模型成员表中的上级之下（已在立方体中时调整到该上级下）；
     * 成员尚未存入成员表时放在维度根成员（编码同维度）之下
     * @param cubeNumber 立方体编码（模型编码）
     * @param dimNumber 维度编码
     * @param memberNumber 成员编码
     */
    public static void createMember(String cubeNumber, String dimNumber, String memberNumber) {
        String memberTable = SysDimensionEnum.getMemberTableByNumber(dimNumber);
        String sql = "select p.fnumber parentnumber from t_eb_model m"
                + " inner join t_eb_dimension d on d.fmodelid = m.fid and d.fnumber = ?"
                + " inner join " + memberTable + " a on a.fmodelid = m.fid and a.fdimensionid = d.fid and a.fnumber = ?"
                + " left join " + memberTable + " p on p.fid = a.fparentid and p.fmodelid = m.fid"
                + " where m.fnumber = ?";
        // Stays the dimension number when the query returns no row, that is, when the member is
        // not yet stored for this model and dimension.
        String parentNumber = dimNumber;
        try (DataSet ds = DB.queryDataSet("OlapServiceHelper.createMember", BgBaseConstant.epm, sql,
                new Object[]{dimNumber, memberNumber, cubeNumber})) {
            if (ds.hasNext()) {
                parentNumber = ds.next().getString("parentnumber");
            }
        }
        OlapConnection connection = getOlapConnection(cubeNumber);
        try {
            connection.addMember(dimNumber, memberNumber, parentNumber);
        } finally {
            connection.Close();
        }
    }
}

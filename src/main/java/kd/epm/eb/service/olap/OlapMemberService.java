/*
 * Three void operations on a batch of member ids within one cube, dimension and view.
 */
package kd.epm.eb.service.olap;

/**
 * 微服务：底座引擎中的维度成员校验与删除
 */
public interface OlapMemberService {

    void checkMember(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds);

    void deleteMember(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds);

    void checkDeleteMember(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds);
}

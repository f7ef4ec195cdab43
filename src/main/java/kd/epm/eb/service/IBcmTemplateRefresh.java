package kd.epm.eb.service;

/**
 * 合并报表模板页面保存后刷新模板列表页面
 */
public interface IBcmTemplateRefresh {

    /**
     * 刷新列表页面（其可刷新列表的插件），并随当前页面的应答发送列表页面的指令
     *
     * @param listpageid    列表页面 id
     * @param currentpageid 当前页面 id
     */
    void refresh(String listpageid, String currentpageid);
}

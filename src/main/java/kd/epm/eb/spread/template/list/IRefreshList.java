package kd.epm.eb.spread.template.list;

/**
 * 可刷新的列表：列表页面的插件实现，模板保存后由模板页面通知列表刷新
 */
public interface IRefreshList {

    /** 刷新列表 */
    void refresh();
}

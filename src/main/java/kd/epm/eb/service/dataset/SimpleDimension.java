/*
 * Package-private value with two constructors. The full constructor fills number, name, short
 * number and the system flag and leaves viewId at 0. The short constructor sets only the id, view
 * id and model id and leaves the text fields null.
 */
package kd.epm.eb.service.dataset;

/**
 * 数据集升级用的维度信息：维度 id、编码、名称、简码、模型、是否系统维度，以及维度所用视图
 */
class SimpleDimension {

    private final Long id;

    private String number;

    private String name;

    private String shortNumber;

    private final Long modelId;

    private String isSys;

    /**
     * Defaults to 0, so a dimension built with the full constructor reports view 0 rather than
     * null.
     */
    private Long viewId = 0L;

    SimpleDimension(Long id, String number, String name, String shortNumber, Long modelId, String isSys) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.shortNumber = shortNumber;
        this.modelId = modelId;
        this.isSys = isSys;
    }

    SimpleDimension(Long id, Long viewId, Long modelId) {
        this.id = id;
        this.viewId = viewId;
        this.modelId = modelId;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getViewId() {
        return viewId;
    }
}

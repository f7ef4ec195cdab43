/*
 * A serializable class with no fields, used as the saved spreadsheet model.
 */
package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;

/**
 * 电子表格（模板、报表）的模型，随模板与报表以 Java 序列化保存；
 * 由 bcm（kd.fi.bcm.spread.domain.view.SpreadManager）迁移而来，序列化版本号与之保持一致。
 */
public class SpreadManager implements Serializable {

    private static final long serialVersionUID = 1L;
}

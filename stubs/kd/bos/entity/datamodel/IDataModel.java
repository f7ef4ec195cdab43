/* Stand-in for the Cosmic platform (kd.bos): the data model of a form, field values by key. */
package kd.bos.entity.datamodel;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);
}

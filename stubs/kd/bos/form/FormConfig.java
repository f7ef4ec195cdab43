/* Stand-in for the Cosmic platform (kd.bos): the configuration of a form, here only its entity type. */
package kd.bos.form;

import java.io.Serializable;

public class FormConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private String entityTypeId;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}

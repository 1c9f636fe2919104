// Stand-in for the host platform: opens one bill (form id, primary key, caption).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private String formId;

    private Object pkId;

    private String caption;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}

// Stand-in for the host platform: opens the list of a bill.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}

// Stand-in for the host platform: names the plug-in and the callback id a confirm box answers to.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;

    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    @Override
    public String toString() {
        return callBackId + "@" + plugin;
    }
}

// Stand-in for the host platform: the HR base's extension proxy, a PluginProxy of the platform (no extensions are registered here).
package kd.hr.hbp.business.service.diff;

import kd.bos.extplugin.PluginProxy;

public class HRPluginProxy<T> extends PluginProxy<T> {

    HRPluginProxy(T defaultPlugin) {
        super(defaultPlugin);
    }
}

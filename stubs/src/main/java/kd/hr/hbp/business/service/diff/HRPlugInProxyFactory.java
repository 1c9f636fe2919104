// Stand-in for the host platform: builds the extension proxy of an extension point.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {

    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        return new HRPluginProxy<>(defaultPlugin);
    }
}

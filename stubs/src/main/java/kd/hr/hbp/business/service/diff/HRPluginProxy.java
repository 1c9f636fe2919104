// Stand-in for the HR base platform: the extensions registered for an extension point (none are registered here).
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultPlugin;

    private final List<T> plugins = new ArrayList<>();

    HRPluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    /** calls fn on every registered extension, or on the default when there is none; a null default does nothing */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<T> targets = plugins.isEmpty() ? Collections.singletonList(defaultPlugin) : plugins;
        List<R> results = new ArrayList<>();
        for (T target : targets) {
            if (target != null) {
                results.add(call.apply(target));
            }
        }
        return results;
    }
}

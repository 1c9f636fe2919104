// Stand-in for the host platform: the extensions registered for an extension point (none are registered here).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private final T defaultImpl;

    private final List<T> plugins = new ArrayList<>();

    protected PluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName) {
        return new PluginProxy<>(defaultImpl);
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** calls fn on every registered extension, or on the default implementation when there is none; a null default does nothing */
    public <R> List<R> callReplace(Function<T, R> fn) {
        List<T> targets = plugins.isEmpty() ? Collections.singletonList(defaultImpl) : plugins;
        List<R> results = new ArrayList<>();
        for (T target : targets) {
            if (target != null) {
                results.add(fn.apply(target));
            }
        }
        return results;
    }
}

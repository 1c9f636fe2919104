/*
 * Fans each AsyncEffectingEvent out to the registered consumers one after another on the caller's
 * thread. Only RuntimeException is caught and logged, so a failing listener does not stop later
 * listeners, while an Error still propagates.
 */
package kd.hr.homs.business.service.orgfast.async;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.homs.business.service.orgfast.async.event.AsyncEffectingEvent;

/**
 * 异步生效事件广播：按注册顺序同步通知监听者，监听者异常只记日志不影响生效
 */
public class AsyncEffectingMultiCaster {

    private static final Log LOG = LogFactory.getLog(AsyncEffectingMultiCaster.class);

    /**
     * Copy-on-write, so addListener may run during a dispatch; a loop already running keeps
     * iterating over the list as it was when the loop began.
     */
    private final List<Consumer<AsyncEffectingEvent>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<AsyncEffectingEvent> listener) {
        listeners.add(listener);
    }

    public void dispatchEvent(AsyncEffectingEvent event) {
        for (Consumer<AsyncEffectingEvent> listener : listeners) {
            try {
                listener.accept(event);
            } catch (RuntimeException e) {
                LOG.error("async effecting listener error", e);
            }
        }
    }
}

/*
 * Event types for the steps of asynchronous effecting, each carrying the AsyncEffectingContext of
 * that run as its EventObject source. Listeners tell the steps apart by concrete subclass and
 * reach shared state through getContext.
 */
package kd.hr.homs.business.service.orgfast.async.event;

import java.util.EventObject;

import kd.hr.homs.business.service.orgfast.async.AsyncEffectingContext;

/**
 * 异步生效事件，事件源为当时的生效上下文
 */
public abstract class AsyncEffectingEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * A null context makes EventObject throw IllegalArgumentException, so every event has a
     * source.
     */
    protected AsyncEffectingEvent(AsyncEffectingContext context) {
        super(context);
    }

    /**
     * The cast holds because the only constructor accepts nothing but an AsyncEffectingContext as
     * the source.
     */
    public AsyncEffectingContext getContext() {
        return (AsyncEffectingContext) getSource();
    }

    /**
     * 步骤1：创建生效服务、计算级联
     */
    public static class AsyncEffectingHandleCascadeEvent extends AsyncEffectingEvent {

        private static final long serialVersionUID = 1L;

        public AsyncEffectingHandleCascadeEvent(AsyncEffectingContext context) {
            super(context);
        }
    }

    /**
     * 步骤2：保存行政组织
     */
    public static class AsyncEffectingSaveAdminEvent extends AsyncEffectingEvent {

        private static final long serialVersionUID = 1L;

        public AsyncEffectingSaveAdminEvent(AsyncEffectingContext context) {
            super(context);
        }
    }
}

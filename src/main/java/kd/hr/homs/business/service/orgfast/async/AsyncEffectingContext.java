/*
 * Tracks which step of an asynchronous effect is running and whether that step has started or
 * ended: step 1 handles the cascade, step 2 saves the organisations. Each reset method updates the
 * context and returns a copy, so a value handed on with an event keeps the step it had at that
 * moment.
 */
package kd.hr.homs.business.service.orgfast.async;

/**
 * 异步生效上下文：记录当前执行到的步骤及其开始/结束阶段
 * 步骤1 创建生效服务（级联计算），步骤2 保存行政组织
 */
public class AsyncEffectingContext {

    private static final int STEP_HANDLE_CASCADE = 1;
    private static final int STEP_SAVE_ADMIN = 2;

    private int step;
    private boolean end;

    /**
     * Before any reset, step is 0 and end is false, which matches neither step.
     */
    public AsyncEffectingContext() {
    }

    /**
     * Copies both fields; used only by reset to make the snapshot.
     */
    private AsyncEffectingContext(AsyncEffectingContext from) {
        this.step = from.step;
        this.end = from.end;
    }

    public AsyncEffectingContext resetToStartFirstStep() {
        return reset(STEP_HANDLE_CASCADE, false);
    }

    public AsyncEffectingContext resetToEndFirstStep() {
        return reset(STEP_HANDLE_CASCADE, true);
    }

    public AsyncEffectingContext resetToStartSecondStep() {
        return reset(STEP_SAVE_ADMIN, false);
    }

    public AsyncEffectingContext resetToEndSecondStep() {
        return reset(STEP_SAVE_ADMIN, true);
    }

    /**
     * 返回快照，事件携带的状态不随上下文后续变化
     */
    private AsyncEffectingContext reset(int step, boolean end) {
        this.step = step;
        this.end = end;
        // Example: resetToEndFirstStep sets step 1 and end true and returns a copy; a later
        // resetToStartSecondStep changes this object to step 2, while the copy still reads step 1,
        // ended.
        return new AsyncEffectingContext(this);
    }

    public int getStep() {
        return step;
    }

    public boolean isEnd() {
        return end;
    }
}

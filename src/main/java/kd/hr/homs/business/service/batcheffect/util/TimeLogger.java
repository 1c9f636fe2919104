/*
 * Logs elapsed time at info level. create starts the clock, each check logs the time since the
 * previous checkpoint and since start and then moves the checkpoint, and end logs the total
 * without resetting anything.
 */
package kd.hr.homs.business.service.batcheffect.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 耗时日志：start 开始计时，check 记录距上一个检查点及开始的耗时，end 记录总耗时
 */
public class TimeLogger {

    private static final Log LOGGER = LogFactory.getLog(TimeLogger.class);

    private long startTime;

    private long lastTime;

    public static TimeLogger create() {
        TimeLogger timeLogger = new TimeLogger();
        timeLogger.start();
        return timeLogger;
    }

    /**
     * Calling start again resets both marks, so later checks measure from the new start.
     */
    public synchronized void start() {
        startTime = System.currentTimeMillis();
        lastTime = startTime;
    }

    public synchronized void check(String label) {
        long now = System.currentTimeMillis();
        // Example: started at 1000 ms, a check at 1300 logs "cost 300ms, total 300ms"; a second
        // check at 1500 logs "cost 200ms, total 500ms".
        LOGGER.info(label + " cost " + (now - lastTime) + "ms, total " + (now - startTime) + "ms");
        lastTime = now;
    }

    public synchronized void end() {
        LOGGER.info("total cost " + (System.currentTimeMillis() - startTime) + "ms");
    }
}

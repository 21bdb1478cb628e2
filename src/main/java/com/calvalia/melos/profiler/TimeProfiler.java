package com.calvalia.melos.profiler;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Times nested tasks of the current thread and logs each one's name and duration. Enabled when
 * this class's logger is at debug level.
 */
public class TimeProfiler {

    private static final Log log = LogFactory.getLog(TimeProfiler.class);

    private static final ThreadLocal<Deque<Object[]>> TASKS = new ThreadLocal<Deque<Object[]>>() {

        @Override
        protected Deque<Object[]> initialValue() {
            return new ArrayDeque<Object[]>();
        }
    };

    public static boolean isProfileEnable() {
        return log.isDebugEnabled();
    }

    public static void beginTask(String name) {
        TASKS.get().push(new Object[] { name, System.currentTimeMillis() });
    }

    public static void endTask() {
        Object[] task = TASKS.get().poll();
        if (task != null) {
            log.debug(task[0] + " took " + (System.currentTimeMillis() - (Long) task[1]) + "ms");
        }
    }
}

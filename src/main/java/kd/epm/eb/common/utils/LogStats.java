/*
 * Builds a one-line log text in which each step is followed by the milliseconds since the previous
 * step.
 */
package kd.epm.eb.common.utils;

/**
 * 日志收集：按步骤累加信息及耗时
 */
public class LogStats {

    private final StringBuilder info = new StringBuilder();

    private long last = System.currentTimeMillis();

    public LogStats(String prefix) {
        info.append(prefix);
    }

    public void addInfo(String message) {
        long now = System.currentTimeMillis();
        // With prefix "load:", a step "query" added 120 ms after construction appends
        // "query(120ms);".
        info.append(message).append('(').append(now - last).append("ms);");
        // Resetting here makes each figure the time of its own step, not a running total.
        last = now;
    }

    public void add(String message) {
        addInfo(message);
    }

    @Override
    public String toString() {
        return info.toString();
    }
}

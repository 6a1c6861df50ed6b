// Stand-in for the server's utility library (gears): a point in time on the monotonic clock.
package com.e1c.chassis.gears.time;

import java.util.concurrent.TimeUnit;

public final class Deadline {

    private final long deadlineNanos;

    private Deadline(long deadlineNanos) {
        this.deadlineNanos = deadlineNanos;
    }

    public static Deadline newTimeoutInstance(long timeout, TimeUnit unit) {
        return new Deadline(System.nanoTime() + unit.toNanos(timeout));
    }

    public boolean isMissed() {
        return System.nanoTime() - deadlineNanos >= 0;
    }
}

// Stand-in for the server's utility library (gears): a factory of named threads.
package com.e1c.chassis.gears.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultThreadFactory
        implements ThreadFactory {

    private final AtomicInteger threadNumber = new AtomicInteger();
    private final String name;
    private final boolean daemon;

    public DefaultThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, name + "-" + threadNumber.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }
}

/*
 * Supplies threads named from a fixed prefix plus a counter, each marked daemon or not as chosen
 * when the factory is made.
 */
package org.lordelio.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads "name-1", "name-2", ...
 */
public final class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final boolean daemon;
    private final AtomicInteger counter = new AtomicInteger();

    private NamedThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    public static NamedThreadFactory getInstance(String name, boolean daemon) {
        return new NamedThreadFactory(name, daemon);
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet runs before the name is built, so the first thread is "name-1", and
        // concurrent calls still get distinct numbers.
        Thread t = new Thread(r, name + "-" + counter.incrementAndGet());
        t.setDaemon(daemon);
        return t;
    }
}

package com.bravilor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Runs the main looper the way the device would while the engine's thread works.
 */
final class MainThread {
    private MainThread() {
    }

    /** Runs the call on an engine thread, serving the main looper until it returns. */
    static void runFromEngine(Runnable call) {
        Thread engine = new Thread(call, "engine");
        engine.start();
        while (engine.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        settle();
    }

    /** Serves the main looper for a while, so that answers from other threads arrive. */
    static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}

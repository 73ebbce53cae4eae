package com.bravilor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the main looper the way the device would while the engine's thread works, and reads the
 * screen.
 */
final class OnDevice {
    private OnDevice() {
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

    /** The alert shown last, progress dialogs aside, or null. */
    static AlertDialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Presses a button of that alert and lets its listeners run. */
    static void press(int button) {
        latestAlert().getButton(button).performClick();
        settle();
    }

    /** The message of that alert, or null. */
    static String latestAlertMessage() {
        AlertDialog alert = latestAlert();
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }
}

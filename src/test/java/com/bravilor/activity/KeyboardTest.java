/*
 * Checks the soft keyboard as SBMainActivity drives it through its SBView: showing and hiding it,
 * the result receiver that tracks whether it is up, text and deletes arriving at the activity as
 * key events, and the back key closing it.
 */
package com.bravilor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private SBMainActivity activity;
    private InputMethodManager imm;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(SBMainActivity.class).setup().get();
        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard-active flag is static, so it is set to false here to start each test from
        // the same state.
        SBMainActivity.m_IsKeyboardActive = false;
    }

    @Test
    public void showThenHideKeyboardOnTheView() {
        SBMainActivity.ShowKeyboard();
        OnDevice.settle();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertTrue(SBMainActivity.m_View.isEnabled());
        // Showing enables and focuses the view, and hiding below disables it and makes it
        // unfocusable.
        assertTrue(SBMainActivity.m_View.isFocused());

        SBMainActivity.HideKeyboard();
        OnDevice.settle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(SBMainActivity.m_View.isEnabled());
        assertFalse(SBMainActivity.m_View.isFocusable());
    }

    @Test
    public void receiverCodesSetAndClearKeyboardActive() {
        // RESULT_SHOWN marks the keyboard active and RESULT_HIDDEN clears it; a null bundle is
        // enough for both.
        SBMainActivity.m_SoftKeyboardStateResultReceiver.send(InputMethodManager.RESULT_SHOWN, null);
        OnDevice.settle();
        assertTrue(SBMainActivity.IsKeyboardActive());

        SBMainActivity.m_SoftKeyboardStateResultReceiver.send(InputMethodManager.RESULT_HIDDEN, null);
        OnDevice.settle();
        assertFalse(SBMainActivity.IsKeyboardActive());
    }

    @Test
    public void typedTextAndDeleteReachTheActivityAsKeyEvents() {
        final List<Integer> keysDown = new ArrayList<Integer>();
        final Window.Callback activityCallback = activity.getWindow().getCallback();
        // Wraps the window callback in a proxy that records the key code of each ACTION_DOWN key
        // event and hands every call on to the activity's own callback, so the activity still
        // handles the keys. Up events are left out so each key counts once.
        activity.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class<?>[] {Window.Callback.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("dispatchKeyEvent")
                                && ((KeyEvent) args[0]).getAction() == KeyEvent.ACTION_DOWN) {
                            keysDown.add(((KeyEvent) args[0]).getKeyCode());
                        }
                        return method.invoke(activityCallback, args);
                    }
                }));
        SBMainActivity.ShowKeyboard();
        OnDevice.settle();
        // Key events reach only a focused window.
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(true);
        OnDevice.settle();

        // Each committed letter reaches the window as its own key, and deleting one character
        // before the cursor as one KEYCODE_DEL, giving A, B, DEL.
        InputConnection connection = SBMainActivity.m_View.onCreateInputConnection(new EditorInfo());
        connection.commitText("a", 1);
        connection.commitText("b", 1);
        connection.deleteSurroundingText(1, 0);
        OnDevice.settle();

        List<Integer> expected = new ArrayList<Integer>();
        expected.add(KeyEvent.KEYCODE_A);
        expected.add(KeyEvent.KEYCODE_B);
        expected.add(KeyEvent.KEYCODE_DEL);
        assertEquals(expected, keysDown);
    }

    @Test
    public void backWithTheKeyboardUpHidesItAndIsConsumed() {
        SBMainActivity.ShowKeyboard();
        OnDevice.settle();
        // Set by hand to the state a RESULT_SHOWN answer would leave; with it the back key returns
        // true, and the keyboard and view go down.
        SBMainActivity.m_IsKeyboardActive = true;

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        OnDevice.settle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(SBMainActivity.m_View.isEnabled());
    }
}

/*
 * Routes touchscreen input for an SDL surface through a TouchGestures state machine and carries
 * out the effect bitmask it returns. Those effects can press or release left Ctrl toward SDL,
 * replay or cancel the touch's initial down event, forward the current event, or toggle an overlay
 * menu. touch() feeds each event's pointer positions into the gesture state and then calls
 * apply(). A main-looper Handler timer calls tick() at the deadline from nextDeadline(), so
 * gestures can change state without new input. The stored down copy, the tracked position of its
 * first pointer and the Ctrl state are shared by the touch path, the timer and cancel().
 */
package org.wa2.port;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

final class GameTouchControls {
    interface Menu {
        boolean contains(float x, float y);

        void toggle();
    }

    interface Forwarder {
        boolean forward(MotionEvent event);
    }

    private final TouchGestures gestures;
    /**
     * Tracks Ctrl state for both touch and physical keys; each of its calls returns a transition
     * that key() turns into a press (positive), a release (negative) or nothing (zero).
     */
    private final TouchGestures.ControlKey control = new TouchGestures.ControlKey();
    private final Menu menu;
    private final Forwarder forwarder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timer;
    private boolean longPress;
    /**
     * Private copy of the ACTION_DOWN that started the current gesture, kept so it can be replayed
     * or cancelled later; apply() recycles it once no gesture is active.
     */
    private MotionEvent down;
    /**
     * Last known position of the pointer that started the gesture, used as the location of
     * synthesized cancel events.
     */
    private float lastX;
    private float lastY;
    /**
     * Uptime deadline currently posted to handler, or -1 when none is posted, so schedule() can
     * skip re-posting an unchanged deadline.
     */
    private long scheduled = -1L;

    GameTouchControls(SDLSurface surface, boolean longPress,
                      Forwarder forwarder, Menu menu) {
        if (surface == null) {
            throw new IllegalStateException("SDL input surface unavailable");
        }
        if (forwarder == null || menu == null) {
            throw new IllegalArgumentException("Missing touch presentation adapter");
        }
        this.forwarder = forwarder;
        this.menu = menu;
        this.longPress = longPress;
        // The timeout is clamped to at least 1 ms, and the shorter of it and 300 ms is passed
        // first: a 500 ms system timeout gives 300 and 500, while a 200 ms timeout gives 200 and
        // 200.
        long timeout = Math.max(1, ViewConfiguration.getLongPressTimeout());
        gestures = new TouchGestures(longPress, Math.min(300L, timeout),
                timeout, ViewConfiguration.get(surface.getContext()).getScaledTouchSlop());
        // Runs on the main looper at the posted deadline. scheduled is cleared first because the
        // posted callback has been consumed, so schedule() must post the next deadline even if it
        // equals the old value.
        timer = () -> {
            scheduled = -1L;
            apply(gestures.tick(SystemClock.uptimeMillis()), null);
            schedule();
        };
    }

    private void key(int transition) {
        if (transition > 0) {
            SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_CTRL_LEFT);
        } else if (transition < 0) {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_CTRL_LEFT);
        }
    }

    /**
     * Carries out the effect bits in a fixed order regardless of bit order: release touch Ctrl
     * (0x10), cancel the replayed down at the tracked position (4), replay the stored down (2),
     * press Ctrl (8), forward the current event as a move (0x40), forward it unchanged (1), then
     * toggle the menu (0x20). Effects that need the stored down or a current event are skipped
     * when that is null, as happens for timer calls.
     */
    private void apply(int effects, MotionEvent event) {
        if ((effects & 0x10) != 0) key(control.touch(false));
        if ((effects & 4) != 0 && down != null) {
            // Synthesized events are obtained copies, so neither the stored down nor the caller's
            // event is altered; each copy is recycled in finally even if forwarding throws.
            MotionEvent cancel = MotionEvent.obtain(down);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            cancel.setLocation(lastX, lastY);
            try {
                forwarder.forward(cancel);
            } finally {
                cancel.recycle();
            }
        }
        if ((effects & 2) != 0 && down != null) {
            forwarder.forward(down);
        }
        if ((effects & 8) != 0) key(control.touch(true));
        if ((effects & 0x40) != 0 && event != null) {
            MotionEvent move = MotionEvent.obtain(event);
            move.setAction(MotionEvent.ACTION_MOVE);
            try {
                forwarder.forward(move);
            } finally {
                move.recycle();
            }
        }
        if ((effects & 1) != 0 && event != null) {
            forwarder.forward(event);
        }
        if ((effects & 0x20) != 0) menu.toggle();
        // The stored down is released once the gesture state reports no active gesture, so each
        // new ACTION_DOWN starts from a fresh copy.
        if (!gestures.active() && down != null) {
            down.recycle();
            down = null;
        }
    }

    /**
     * Re-arms the timer to the next gesture deadline, in uptime milliseconds to match the clock
     * tick() receives; a negative deadline leaves no callback posted.
     */
    private void schedule() {
        long next = gestures.nextDeadline();
        if (next == scheduled) return;
        handler.removeCallbacks(timer);
        scheduled = next;
        if (next >= 0L) handler.postAtTime(timer, next);
    }

    /**
     * Applies at once to any gesture in progress and is remembered for the next ACTION_DOWN.
     */
    void longPressEnabled(boolean enabled) {
        longPress = enabled;
        apply(gestures.enabled(enabled), null);
        schedule();
    }

    /**
     * Drops any pending timer before resetting the gesture state, so a stale tick cannot act on
     * the reset state; the Ctrl state is not touched here.
     */
    private void cancelTouch() {
        handler.removeCallbacks(timer);
        scheduled = -1L;
        apply(gestures.cancel(), null);
    }

    void cancel() {
        cancelTouch();
        // Unlike cancelTouch(), which ACTION_DOWN uses, this also releases Ctrl when clear()
        // reports a transition.
        key(control.clear());
    }

    void detach() {
        cancel();
    }

    /**
     * Consumes only down and up events of either Ctrl key, reporting both to SDL as left Ctrl
     * through ControlKey; other keys and actions return false so they are handled elsewhere.
     */
    boolean physicalKey(KeyEvent event) {
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_CTRL_LEFT && code != KeyEvent.KEYCODE_CTRL_RIGHT) return false;
        int action = event.getAction();
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return false;
        key(control.physical(code == KeyEvent.KEYCODE_CTRL_RIGHT, action == KeyEvent.ACTION_DOWN));
        return true;
    }

    boolean touch(MotionEvent event) {
        int source = event.getSource();
        // Only non-mouse touchscreen input goes through gestures; any other source is handed
        // straight to the forwarder.
        if ((source & InputDevice.SOURCE_TOUCHSCREEN) != InputDevice.SOURCE_TOUCHSCREEN ||
            (source & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            return forwarder.forward(event);
        }
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch ends any previous gesture, and long-press handling is turned off when
            // the touch lands on the menu.
            cancelTouch();
            apply(gestures.enabled(longPress && !menu.contains(event.getX(), event.getY())), null);
            down = MotionEvent.obtain(event);
            lastX = event.getX();
            lastY = event.getY();
        }
        // Every pointer's position is updated before the action itself is processed.
        for (int i = 0; i < event.getPointerCount(); i++) {
            gestures.pointer(event.getPointerId(i), event.getX(i), event.getY(i));
        }
        if (down != null) {
            // findPointerIndex returns -1 once the original pointer has gone, in which case the
            // last tracked position is kept.
            int originalIndex = event.findPointerIndex(down.getPointerId(0));
            if (originalIndex >= 0) {
                lastX = event.getX(originalIndex);
                lastY = event.getY(originalIndex);
            }
        }
        // The acting pointer and the total pointer count drive the gesture state; the event is
        // passed along so that effects can forward it.
        apply(gestures.event(action, event.getPointerId(actionIndex),
                event.getX(actionIndex), event.getY(actionIndex),
                event.getPointerCount(), event.getEventTime()), event);
        schedule();
        // Touchscreen events are reported handled even when no effect forwards them.
        return true;
    }
}

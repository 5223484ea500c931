package org.wa2.port;

import android.view.MotionEvent;

import java.util.HashMap;

/**
 * Decides what the game sees of a touch gesture. Each call returns the effect bits that
 * GameTouchControls.apply acts on: 1 forward the event, 2 replay the held-back down, 4 cancel the
 * down that the game already has, 8 Ctrl down, 0x10 Ctrl up, 0x20 toggle the menu button, 0x40
 * forward a MOVE copy of the event.
 */
final class TouchGestures {
    /** Ctrl as the game sees it: down while a touch long press or either physical Ctrl key holds it. */
    static final class ControlKey {
        private boolean touch;
        private boolean left;
        private boolean right;

        private boolean down() {
            return touch || left || right;
        }

        /** +1 when Ctrl went down, -1 when it went up, 0 otherwise. */
        private int since(boolean before) {
            return before == down() ? 0 : before ? -1 : 1;
        }

        int touch(boolean down) {
            boolean before = down();
            touch = down;
            return since(before);
        }

        int physical(boolean right, boolean down) {
            boolean before = down();
            if (right) this.right = down;
            else left = down;
            return since(before);
        }

        int clear() {
            boolean before = down();
            touch = left = right = false;
            return since(before);
        }
    }

    private enum Phase {
        /** No gesture. */
        IDLE,
        /** The first finger's down is held back until something decides it. */
        HELD,
        /** The game has the down and sees the gesture. */
        GAME,
        /** A long press holds Ctrl; nothing reaches the game. */
        CONTROL,
        /** Two or more fingers before the game got the down; the game never sees them. */
        FINGERS,
        /** The rest of a gesture that the game no longer sees. */
        IGNORED
    }

    private final long pressDelay;
    private final long longPressTimeout;
    private final float touchSlop;
    private final HashMap<Integer, float[]> starts = new HashMap<>();
    private boolean longPress;
    private Phase phase = Phase.IDLE;
    private long downTime;
    /** Set once a finger moved past touchSlop or a second finger joined the game's gesture. */
    private boolean moved;

    TouchGestures(boolean longPress, long pressDelay, long longPressTimeout, float touchSlop) {
        this.longPress = longPress;
        this.pressDelay = pressDelay;
        this.longPressTimeout = longPressTimeout;
        this.touchSlop = touchSlop;
    }

    /** Tracks each pointer's position; a pointer that strays past touchSlop from its start moves. */
    void pointer(int id, float x, float y) {
        float[] start = starts.get(id);
        if (start == null) {
            starts.put(id, new float[] {x, y});
        } else if ((x - start[0]) * (x - start[0]) + (y - start[1]) * (y - start[1]) > touchSlop * touchSlop) {
            moved = true;
        }
    }

    private void end() {
        phase = Phase.IDLE;
        starts.clear();
        moved = false;
    }

    int event(int action, int pointerId, float x, float y, int pointerCount, long eventTime) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                phase = Phase.HELD;
                downTime = eventTime;
                moved = false;
                starts.clear();
                pointer(pointerId, x, y);
                return 0;
            case MotionEvent.ACTION_MOVE:
                if (phase == Phase.HELD && moved) {
                    phase = Phase.GAME;
                    return 2 | 1;
                }
                return phase == Phase.GAME ? 1 : 0;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (phase == Phase.HELD) phase = Phase.FINGERS;
                if (phase != Phase.GAME) return 0;
                moved = true;
                return 0x40;
            case MotionEvent.ACTION_POINTER_UP:
                return phase == Phase.GAME ? 0x40 : 0;
            case MotionEvent.ACTION_UP: {
                int effects = phase == Phase.HELD ? 2 | 1 : phase == Phase.GAME ? 1
                        : phase == Phase.CONTROL ? 0x10
                        : phase == Phase.FINGERS && !moved && eventTime - downTime <= longPressTimeout ? 0x20 : 0;
                end();
                return effects;
            }
            case MotionEvent.ACTION_CANCEL:
                return cancel();
            default:
                return 0;
        }
    }

    /** Acts on the deadlines that have passed by now. */
    int tick(long now) {
        if (longPress && !moved && (phase == Phase.HELD || phase == Phase.GAME)
                && now >= downTime + longPressTimeout) {
            // Checked before the press delay, so where both fall together the game never gets the
            // down, and a down that it has is cancelled so that the press never becomes a click.
            int effects = phase == Phase.GAME ? 8 | 4 : 8;
            phase = Phase.CONTROL;
            return effects;
        }
        if (phase == Phase.HELD && now >= downTime + pressDelay) {
            phase = Phase.GAME;
            return 2;
        }
        return 0;
    }

    int enabled(boolean value) {
        longPress = value;
        if (value || phase != Phase.CONTROL) return 0;
        phase = Phase.IGNORED;
        return 0x10;
    }

    int cancel() {
        int effects = phase == Phase.GAME ? 4 : phase == Phase.CONTROL ? 0x10 : 0;
        end();
        return effects;
    }

    boolean active() {
        return phase != Phase.IDLE;
    }

    /** The uptime of tick's next work, or -1 when there is none. */
    long nextDeadline() {
        if (phase == Phase.HELD) return downTime + pressDelay;
        if (phase == Phase.GAME && longPress && !moved) return downTime + longPressTimeout;
        return -1L;
    }
}

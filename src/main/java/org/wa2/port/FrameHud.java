/*
 * Draws an FPS and frame-time overlay on top of the activity content. report may be called from
 * any thread: it stores the newest sample atomically and posts at most one APPLY to the main
 * looper at a time. APPLY shows that sample, or a placeholder when the sample is older than 1.5 s.
 * While the activity is resumed, STALE re-runs APPLY every second, so stalled rendering shows as
 * the placeholder. install must run first; setResumed tracks the lifecycle, and detach stops
 * everything.
 */
package org.wa2.port;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * On-screen FPS and frame time counter.
 */
public final class FrameHud {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * True while an APPLY is posted but has not yet run; this coalesces bursts of reports.
     */
    private static final AtomicBoolean QUEUED = new AtomicBoolean();
    private static final AtomicReference<Sample> LATEST = new AtomicReference<>();

    private static volatile boolean enabled;
    private static volatile boolean resumed;
    /**
     * Weak, so the HUD does not keep the view hierarchy alive; detach clears it.
     */
    private static WeakReference<TextView> label = new WeakReference<>(null);

    private static final class Sample {
        final float fps;
        final float milliseconds;
        /**
         * Timestamp taken at construction, used by APPLY to detect stale samples.
         */
        final long updated = SystemClock.uptimeMillis();
        Sample(float fps, float milliseconds) { this.fps = fps; this.milliseconds = milliseconds; }
    }

    private FrameHud() {}

    static void install(Activity activity) {
        // When disabled, no view is added and report ignores every sample.
        enabled = LaunchSettings.showFps(activity);
        if (!enabled) return;

        FrameLayout root = activity.findViewById(android.R.id.content);
        TextView view = new TextView(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        // 6 dp in pixels, for example 12 px at density 2.0; the vertical padding uses half of it.
        int inset = Math.round(6f * density);
        view.setText("FPS --  |  -- ms");
        view.setTextColor(0xffffffff);
        view.setBackgroundColor(0x99000000);
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextSize(13f);
        view.setPadding(inset, inset / 2, inset, inset / 2);
        // The HUD takes no input and is hidden from screen readers.
        view.setClickable(false);
        view.setFocusable(false);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        params.leftMargin = params.topMargin = inset;
        root.addView(view, params);

        // Keeps the label clear of system bars and display cutouts: margin = max(system inset,
        // cutout safe inset) + inset, for example a 48 px top inset gives 48 + 12 = 60 px.
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            int leftInset = insets.getSystemWindowInsetLeft();
            int topInset = insets.getSystemWindowInsetTop();
            if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                leftInset = Math.max(leftInset, insets.getDisplayCutout().getSafeInsetLeft());
                topInset = Math.max(topInset, insets.getDisplayCutout().getSafeInsetTop());
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            lp.leftMargin = leftInset + inset;
            lp.topMargin = topInset + inset;
            v.setLayoutParams(lp);
            return insets;
        });
        view.requestApplyInsets();
        label = new WeakReference<>(view);
    }

    /**
     * Each transition drops the old sample and shows the placeholder; resuming starts the
     * once-per-second stale check.
     */
    static void setResumed(boolean value) {
        resumed = value;
        LATEST.set(null);
        // Removing the callback before reposting keeps only one stale ticker running.
        MAIN.removeCallbacks(STALE);
        TextView view = label.get();
        if (view != null) view.setText("FPS --  |  -- ms");
        if (value) MAIN.postDelayed(STALE, 1000L);
    }

    static void detach() {
        enabled = false;
        setResumed(false);
        MAIN.removeCallbacks(APPLY);
        QUEUED.set(false);
        label.clear();
    }

    /** Only one UI message is posted at a time. */
    public static void report(float fps, float milliseconds) {
        // Non-finite values, such as an infinite FPS from a zero frame time, are dropped.
        if (!enabled || !resumed || !Float.isFinite(fps) || !Float.isFinite(milliseconds)) return;
        LATEST.set(new Sample(fps, milliseconds));
        // Only the report that flips the flag posts; later reports just replace LATEST and are
        // picked up by that same run.
        if (QUEUED.compareAndSet(false, true)) MAIN.post(APPLY);
    }

    private static final Runnable APPLY = () -> {
        // Cleared first, so a report that arrives during this run posts a fresh APPLY.
        QUEUED.set(false);
        TextView view = label.get();
        if (view == null || !resumed) return;
        Sample sample = LATEST.get();
        // Locale.ROOT keeps '.' as the decimal point; for example, 59.94 and 16.683 display as
        // "FPS 59.9  |  16.68 ms".
        if (sample == null || SystemClock.uptimeMillis() - sample.updated > 1500L)
            view.setText("FPS --  |  -- ms");
        else view.setText(String.format(Locale.ROOT, "FPS %.1f  |  %.2f ms",
                sample.fps, sample.milliseconds));
    };

    private static final Runnable STALE = new Runnable() {
        @Override public void run() {
            // Stops rescheduling once the activity is paused or the view is gone.
            if (!resumed || label.get() == null) return;
            APPLY.run();
            MAIN.postDelayed(this, 1000L);
        }
    };
}

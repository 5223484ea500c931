/*
 * Builds the launcher screen in code and uses it to pick the game's resource folder and an
 * optional subtitle file through the system document pickers, edit launch settings, and start
 * Wa2Activity. Folder checks and subtitle checks run on background threads and report back on the
 * UI thread. The flags busy and profileReady, together with the generation counter, decide which
 * controls refresh enables and whether a finished result is still applied. A folder must go
 * through prepare before the settings controls and Start are enabled. Picker results that arrive
 * during an operation are held in pendingPick and replayed when prepare finishes.
 */
package org.wa2.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;

public final class LauncherActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell the folder picker's result from the
     * subtitle picker's.
     */
    private static final int PICK_DIRECTORY = 0x5742;
    private static final int PICK_SUBTITLE = 0x5743;
    /**
     * ARGB colours: TEXT for labels and buttons, MUTED for the folder, path and status lines, and
     * ACCENT as the Start button's tint.
     */
    private static final int TEXT = 0xffedf4f3;
    private static final int MUTED = 0xffa4b7b6;
    private static final int ACCENT = 0xff76d6c4;
    private ScrollView root;
    private TextView directory;
    private TextView status;
    private Button uiLanguage;
    private Button choose;
    private Switch fps;
    private Switch longPress;
    private Switch testMode;
    private Switch chineseSubtitles;
    private Switch showMenu;
    private Button language;
    private TextView languagePaths;
    private Button subtitle;
    private Button diagnostics;
    private Button start;
    /**
     * True while prepare or validateSubtitle is running and after the game has been launched;
     * refresh disables most controls while it is set, and picker results are deferred.
     */
    private boolean busy;
    /**
     * Cleared at the start of each prepare and set only if LaunchSettings.prepare returned; it
     * gates Start, the toggles, and the language and subtitle buttons.
     */
    private boolean profileReady;
    /**
     * Set while refresh writes the stored values into the switches, so their listeners do not save
     * those values back.
     */
    private boolean refreshing;
    /**
     * Set just before the game activity starts; onResume uses it to clear busy and prepare the
     * folder again.
     */
    private boolean launching;
    // Incremented per background operation so stale results are ignored.
    private int generation;
    // A picker's result that arrived while busy (after a recreation, onCreate is already preparing
    // the saved folder). prepare runs it once that operation ends.
    private Runnable pendingPick;
    private LauncherText ui;

    private String t(LauncherText.Key key, Object... args) {
        return ui.text(key, args);
    }

    /**
     * The layout direction is set before show(), so it is the window's direction from the start and
     * the dialog is laid out in the interface language's direction.
     */
    private void showDialog(android.app.AlertDialog dialog) {
        dialog.getWindow().getDecorView().setLayoutDirection(
            ui.rtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        dialog.show();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(48) = round(132.0) = 132.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Full-width, wrap-height parameters for a column child, with the given top margin in dp.
     */
    private LinearLayout.LayoutParams row(int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        return params;
    }

    /**
     * Buttons are at least 48dp tall and have no minimum width; their labels wrap over several
     * lines rather than being ellipsized.
     */
    private Button button(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(TEXT);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(12), dp(4), dp(12), dp(4));
        button.setSingleLine(false);
        button.setEllipsize(null);
        button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xff30474b));
        return button;
    }

    private Switch toggle(String label) {
        Switch view = new Switch(this);
        view.setText(label);
        view.setTextColor(TEXT);
        view.setTextSize(16f);
        view.setMinHeight(dp(48));
        view.setPadding(0, dp(4), 0, dp(4));
        view.setSwitchPadding(dp(8));
        return view;
    }

    /**
     * Width = root width minus its horizontal padding minus 32dp, capped at 560dp. At density 2
     * with a 1080px root and no padding, available = 1080 - 64 = 1016, which is under the 1120
     * cap, so the width is 1016. It returns early before the first measure, while the width is 0,
     * and only sets new parameters when the width changes, since it also runs from the
     * layout-change listener.
     */
    private void fitContent(LinearLayout content) {
        if (root.getWidth() == 0) return;
        int available = Math.max(0, root.getWidth() - root.getPaddingLeft() - root.getPaddingRight() - dp(32));
        int width = Math.min(available, dp(560));
        ViewGroup.LayoutParams params = content.getLayoutParams();
        if (params.width != width) {
            params.width = width;
            content.setLayoutParams(params);
        }
    }

    private void installSafeArea(LinearLayout content) {
        // Lets content draw behind the system bars: API 30+ turns off decor fitting, and older
        // releases set the layout-fullscreen flags.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            @SuppressWarnings("deprecation")
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility() | flags);
        }
        // Allows the window into short-edge cutout areas, so the cutout insets below are the ones
        // that have to be padded.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams mode = getWindow().getAttributes();
            mode.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(mode);
        }
        root.setClipToPadding(true);
        // Pads the scroll view by the system-bar and cutout insets, then sizes the column again
        // for the new padding.
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            int left;
            int top;
            int right;
            int bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safeArea = windowInsets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = safeArea.left;
                top = safeArea.top;
                right = safeArea.right;
                bottom = safeArea.bottom;
            } else {
                @SuppressWarnings("deprecation")
                WindowInsets legacy = windowInsets;
                left = legacy.getSystemWindowInsetLeft();
                top = legacy.getSystemWindowInsetTop();
                right = legacy.getSystemWindowInsetRight();
                bottom = legacy.getSystemWindowInsetBottom();
                // On API 28–29 the cutout is read separately, and the larger value on each side is
                // used.
                if (Build.VERSION.SDK_INT >= 28 && legacy.getDisplayCutout() != null) {
                    android.view.DisplayCutout cutout = legacy.getDisplayCutout();
                    left = Math.max(left, cutout.getSafeInsetLeft());
                    top = Math.max(top, cutout.getSafeInsetTop());
                    right = Math.max(right, cutout.getSafeInsetRight());
                    bottom = Math.max(bottom, cutout.getSafeInsetBottom());
                }
            }
            // Padding is only reset when it differs, which avoids a layout pass on every insets
            // dispatch.
            if (root.getPaddingLeft() != left || root.getPaddingTop() != top
                || root.getPaddingRight() != right || root.getPaddingBottom() != bottom) {
                root.setPadding(left, top, right, bottom);
            }
            fitContent(content);
            // The insets are returned unconsumed.
            return windowInsets;
        });
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                                         oldLeft, oldTop, oldRight, oldBottom) ->
            fitContent(content));
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // The view asks for insets again each time it is attached, because they may not be
            // dispatched before then.
            @Override public void onViewAttachedToWindow(View view) { view.requestApplyInsets(); }
            @Override public void onViewDetachedFromWindow(View view) {}
        });
        root.requestApplyInsets();
    }

    @Override
    public void onCreate(Bundle state) {
        // Builds the whole view tree, then calls refresh, which needs every control to exist, and
        // finally checks any folder saved earlier.
        super.onCreate(state);
        ui = LauncherLocale.load(this);
        getWindow().setStatusBarColor(0xff10191c);
        getWindow().setNavigationBarColor(0xff10191c);

        root = new ScrollView(this);
        root.setFillViewport(true);
        root.setBackgroundColor(0xff10191c);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        page.setPadding(dp(16), dp(4), dp(16), dp(8));
        root.addView(page, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        page.addView(column, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = text("WHITE ALBUM2", 22, TEXT);
        title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // The fixed title stays left-to-right even when the interface language is right-to-left.
        title.setTextDirection(View.TEXT_DIRECTION_LTR);
        column.addView(title);
        uiLanguage = button(t(LauncherText.Key.UI_LANGUAGE));
        uiLanguage.setOnClickListener(view -> chooseInterfaceLanguage());
        column.addView(uiLanguage, row(4));

        LinearLayout directoryBox = new LinearLayout(this);
        directoryBox.setOrientation(LinearLayout.VERTICAL);
        directoryBox.setPadding(dp(12), dp(8), dp(12), dp(8));
        android.graphics.drawable.GradientDrawable panel =
            new android.graphics.drawable.GradientDrawable();
        panel.setColor(0xff1b292d);
        panel.setCornerRadius(dp(12));
        directoryBox.setBackground(panel);
        column.addView(directoryBox, row(8));

        directory = text("", 14, MUTED);
        directory.setTextIsSelectable(true);
        directory.setMaxLines(2);
        directory.setEllipsize(android.text.TextUtils.TruncateAt.END);
        directoryBox.addView(directory, row(0));
        choose = button(t(LauncherText.Key.PICK_FOLDER));
        directoryBox.addView(choose, row(4));
        choose.setOnClickListener(view -> pickDirectory());
        language = button("");
        language.setOnClickListener(view -> chooseLanguage());
        column.addView(language, row(8));
        languagePaths = text("", 13, MUTED);
        languagePaths.setTextIsSelectable(true);
        column.addView(languagePaths, row(4));

        subtitle = button("");
        subtitle.setOnClickListener(view -> chooseSubtitle());
        column.addView(subtitle, row(4));

        chineseSubtitles = toggle(t(LauncherText.Key.CAPTIONS));
        // Each toggle shows its stored value and saves changes asynchronously, with saved
        // reporting the outcome; while refresh is writing values, the listeners do nothing.
        chineseSubtitles.setChecked(LaunchSettings.chineseSubtitles(this));
        chineseSubtitles.setOnCheckedChangeListener((view, enabled) -> {
            if (refreshing) return;
            status.setText(t(LauncherText.Key.SAVING));
            LaunchSettings.setChineseSubtitles(this, enabled, this::saved);
        });
        column.addView(chineseSubtitles, row(4));

        fps = toggle(t(LauncherText.Key.FPS));
        fps.setChecked(LaunchSettings.showFps(this));
        fps.setOnCheckedChangeListener((view, enabled) -> {
            if (refreshing) return;
            status.setText(t(LauncherText.Key.SAVING));
            LaunchSettings.setShowFps(this, enabled, this::saved);
        });
        column.addView(fps, row(0));

        longPress = toggle(t(LauncherText.Key.LONG_PRESS));
        longPress.setChecked(LaunchSettings.longPressFastForward(this));
        longPress.setOnCheckedChangeListener((view, enabled) -> {
            if (refreshing) return;
            status.setText(t(LauncherText.Key.SAVING));
            LaunchSettings.setLongPressFastForward(this, enabled, this::saved);
        });
        column.addView(longPress, row(0));

        showMenu = toggle(t(LauncherText.Key.SHOW_MENU));
        showMenu.setChecked(LaunchSettings.showMenu(this));
        showMenu.setOnCheckedChangeListener((view, enabled) -> {
            if (refreshing) return;
            status.setText(t(LauncherText.Key.SAVING));
            LaunchSettings.setShowMenu(this, enabled, this::saved);
        });
        column.addView(showMenu, row(0));

        testMode = toggle(t(LauncherText.Key.TEST_MODE));
        testMode.setChecked(LaunchSettings.testMode(this));
        testMode.setOnCheckedChangeListener((view, enabled) -> {
            if (refreshing) return;
            status.setText(t(LauncherText.Key.SAVING));
            LaunchSettings.setTestMode(this, enabled, this::saved);
        });
        column.addView(testMode, row(0));

        start = button(t(LauncherText.Key.START));
        start.setTextSize(16);
        start.setTextColor(0xff102723);
        start.setBackgroundTintList(android.content.res.ColorStateList.valueOf(ACCENT));
        column.addView(start, row(8));
        // Start checks the saved folder again and launches once the check succeeds; prepare
        // ignores a null folder.
        start.setOnClickListener(view ->
            prepare(ResourceDirectory.selectedTree(this), 0, true));
        diagnostics = button(t(LauncherText.Key.COPY_LOG));
        column.addView(diagnostics, row(4));
        diagnostics.setOnClickListener(view ->
            { if (!busy) RuntimeDiagnostics.copy(this, status); });
        status = text("", 13, MUTED);
        status.setMinHeight(dp(20));
        column.addView(status, row(6));
        // The safe-area handling is installed before setContentView, so the first insets dispatch
        // already finds the listener.
        installSafeArea(column);

        setContentView(root);
        refresh();
        Uri existing = ResourceDirectory.selectedTree(this);
        // A folder restored from an earlier session is checked without launching; until that check
        // finishes, profileReady stays false and the settings stay disabled.
        if (existing != null) prepare(existing, 0, false);
    }

    /**
     * Save callback that may run on another thread, so it switches to the UI thread. It does
     * nothing while busy, so that the running operation's status message is kept. The message is
     * the error if there is one, else "saving" while LaunchSettings still reports a save in
     * progress, else "saved".
     */
    private void saved(String error) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed() || busy) return;
            refresh();
            status.setText(error != null ? t(LauncherText.Key.SAVE_ERROR, error)
                : LaunchSettings.saving(this) ? t(LauncherText.Key.SAVING)
                : t(LauncherText.Key.SAVED));
        });
    }

    /**
     * Turns a tree URI into a readable path: "primary:Games/WA2" becomes "Games/WA2", and a bare
     * "primary:" becomes "/". If the document id cannot be read, the full URI string is shown.
     */
    private String folderLocation(Uri selected) {
        try {
            String documentId = DocumentsContract.getTreeDocumentId(selected);
            if (documentId.startsWith("primary:")) documentId = documentId.substring(8);
            return documentId.isEmpty() ? "/" : documentId;
        } catch (RuntimeException error) {
            return selected.toString();
        }
    }

    /**
     * Applies the current interface language and layout direction to every label, and sets the
     * enabled states from busy, profileReady and whether a folder is selected. Every state change
     * goes through it.
     */
    private void refresh() {
        Uri selected = ResourceDirectory.selectedTree(this);
        root.setLayoutDirection(ui.rtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        String location = selected == null ? t(LauncherText.Key.FOLDER_NONE)
            : folderLocation(selected);
        directory.setText(location);
        directory.setContentDescription(t(LauncherText.Key.FOLDER_FMT, location));
        directory.setTooltipText(location);
        uiLanguage.setText(t(LauncherText.Key.UI_LANGUAGE) + " · " + ui.name());
        uiLanguage.setContentDescription(t(LauncherText.Key.UI_LANGUAGE));
        uiLanguage.setTooltipText(t(LauncherText.Key.UI_LANGUAGE) + " · " + ui.name());
        uiLanguage.setEnabled(!busy);
        diagnostics.setText(t(LauncherText.Key.COPY_LOG));
        diagnostics.setContentDescription(t(LauncherText.Key.COPY_LOG));
        diagnostics.setEnabled(!busy);
        choose.setText(t(LauncherText.Key.PICK_FOLDER));
        start.setText(t(LauncherText.Key.START));
        fps.setText(t(LauncherText.Key.FPS));
        fps.setContentDescription(t(LauncherText.Key.FPS_DETAIL));
        longPress.setText(t(LauncherText.Key.LONG_PRESS));
        testMode.setText(t(LauncherText.Key.TEST_MODE));
        chineseSubtitles.setText(t(LauncherText.Key.CAPTIONS));
        showMenu.setText(t(LauncherText.Key.SHOW_MENU));
        choose.setEnabled(!busy);
        // Start needs no running operation, a selected folder and a prepared profile, all at once.
        start.setEnabled(!busy && selected != null && profileReady);
        refreshing = true;
        fps.setChecked(LaunchSettings.showFps(this));
        longPress.setChecked(LaunchSettings.longPressFastForward(this));
        testMode.setChecked(LaunchSettings.testMode(this));
        chineseSubtitles.setChecked(LaunchSettings.chineseSubtitles(this));
        showMenu.setChecked(LaunchSettings.showMenu(this));
        refreshing = false;
        // The switches follow the same rule as the language and subtitle buttons: enabled only
        // when idle and the profile is prepared.
        for (Switch control : new Switch[] {
            fps, longPress, testMode, chineseSubtitles, showMenu
        }) control.setEnabled(!busy && profileReady);
        language.setText(t(LauncherText.Key.PICK_GAME) + " · " + LaunchSettings.languageLabel(this));
        language.setEnabled(!busy && profileReady);
        languagePaths.setText(
            t(LauncherText.Key.SCRIPT_PATH, "./" + LaunchSettings.script(this)) + "\n"
                + t(LauncherText.Key.FONT_PATH, "./" + LaunchSettings.font(this)));
        // An empty stored subtitle means the built-in subtitles; otherwise the button's
        // description and tooltip show the stored value.
        String externalSubtitle = LaunchSettings.subtitle(this);
        subtitle.setText(t(LauncherText.Key.SUBTITLE_FMT,
            t(externalSubtitle.isEmpty() ? LauncherText.Key.BUILT_IN
                : LauncherText.Key.EXTERNAL)));
        subtitle.setContentDescription(t(LauncherText.Key.SUBTITLE_FMT,
            externalSubtitle.isEmpty() ? t(LauncherText.Key.BUILT_IN)
                : externalSubtitle));
        subtitle.setTooltipText(externalSubtitle.isEmpty()
            ? t(LauncherText.Key.BUILT_IN) : externalSubtitle);
        subtitle.setEnabled(!busy && profileReady);
        // The hint is only written when idle; busy operations call refresh first and then write
        // their own status.
        if (!busy) status.setText(t(selected == null ? LauncherText.Key.NEED_FOLDER
            : LauncherText.Key.LOCATION_HINT));
    }

    /**
     * Saves the chosen interface language and calls refresh to relabel the screen and set its
     * direction; the dialog is dismissed before the screen changes.
     */
    private void chooseInterfaceLanguage() {
        if (busy) return;
        showDialog(new android.app.AlertDialog.Builder(this)
            .setTitle(t(LauncherText.Key.UI_LANGUAGE))
            .setSingleChoiceItems(LauncherText.names(), ui.index(), (dialog, choice) -> {
                dialog.dismiss();
                ui = LauncherText.at(choice);
                LauncherLocale.save(this, ui);
                refresh();
            })
            .setNegativeButton(t(LauncherText.Key.CANCEL), null)
            .create());
    }

    /**
     * The chosen index is passed to setLanguage unchanged, and the checked item comes from
     * LaunchSettings.language, so the order of this list matches the stored index.
     */
    private void chooseLanguage() {
        if (busy || !profileReady) return;
        showDialog(new android.app.AlertDialog.Builder(this)
            .setTitle(t(LauncherText.Key.PICK_GAME))
            .setSingleChoiceItems(new String[] {
                "简体中文", "日本語", "English", "Українська"
            }, LaunchSettings.language(this), (dialog, choice) -> {
                dialog.dismiss();
                status.setText(t(LauncherText.Key.SAVING));
                LaunchSettings.setLanguage(this, choice, this::saved);
                // refresh replaces the status with the idle hint, so "saving" is shown again if
                // the save is still running.
                refresh();
                if (LaunchSettings.saving(this))
                    status.setText(t(LauncherText.Key.SAVING));
            })
            .setNegativeButton(t(LauncherText.Key.CANCEL), null)
            .create());
    }

    /**
     * Opens the folder picker with persistable read/write grants, starting at the current folder
     * or else at the primary storage root. It does not check busy, because onActivityResult defers
     * the result.
     */
    private void pickDirectory() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        Uri initial = ResourceDirectory.selectedTree(this);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial == null
            ? DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:") : initial);
        try {
            startActivityForResult(intent, PICK_DIRECTORY);
        } catch (RuntimeException error) {
            status.setText(t(LauncherText.Key.PICKER_FAILED));
        }
    }

    private void chooseSubtitle() {
        if (busy || !profileReady) return;
        showDialog(new android.app.AlertDialog.Builder(this)
            .setTitle(t(LauncherText.Key.SUBTITLE_SOURCE))
            .setItems(new String[] {
                t(LauncherText.Key.BUILT_IN), t(LauncherText.Key.CHOOSE_SUBTITLE)
            }, (dialog, choice) -> {
                // Choice 0 clears the external subtitle path, which means the built-in subtitles;
                // choice 1 opens a file picker that starts in the resource folder.
                if (choice == 0) {
                    LaunchSettings.setSubtitle(this, "", this::saved);
                    refresh();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    ResourceDirectory.selectedTree(this));
                try {
                    startActivityForResult(intent, PICK_SUBTITLE);
                } catch (RuntimeException error) {
                    status.setText(t(LauncherText.Key.PICKER_FAILED));
                }
            })
            .setNegativeButton(t(LauncherText.Key.CANCEL), null)
            .create());
    }

    /**
     * Checks a picked subtitle file on a background thread, then saves its URI. The URI must use
     * the content scheme, must pass ExternalSubtitles.validate, and must have come with both
     * persistable and read grant flags; then the read permission is kept across restarts.
     */
    private void validateSubtitle(Uri uri, int flags) {
        if (busy || !profileReady || uri == null) return;
        busy = true;
        // The operation number is captured so that a result arriving after a newer operation or
        // after onDestroy is dropped.
        int operation = ++generation;
        refresh();
        status.setText(t(LauncherText.Key.CHECKING_SUBTITLE));
        Context context = getApplicationContext();
        new Thread(() -> {
            android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
            String error = null;
            String path = null;
            try {
                if (!"content".equals(uri.getScheme())) {
                    throw new IOException(t(LauncherText.Key.REQUIRE_LOCAL_SUBTITLE));
                }
                path = ExternalSubtitles.validate(context, uri.toString());
                if ((flags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == 0
                    || (flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
                    throw new IOException(t(LauncherText.Key.REQUIRE_LOCAL_SUBTITLE));
                }
                context.getContentResolver().takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception | LinkageError exception) {
                error = exception.getMessage() == null ? exception.toString()
                    : exception.getMessage();
            }
            final String finalError = error;
            final String finalPath = path;
            runOnUiThread(() -> {
                // Any other operation started in the meantime, or destruction, has changed
                // generation, and then this result is discarded.
                if (isFinishing() || isDestroyed() || generation != operation) return;
                busy = false;
                refresh();
                if (finalError != null) {
                    status.setText(t(LauncherText.Key.SUBTITLE_REJECTED, finalError));
                    return;
                }
                // The save runs asynchronously, and its callback returns to the UI thread; it
                // stays silent if a new operation has made the screen busy.
                LaunchSettings.setSubtitle(this, uri.toString(), saveError -> runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || busy) return;
                    refresh();
                    status.setText(saveError == null
                        ? t(LauncherText.Key.SUBTITLE_OK, finalPath)
                        : t(LauncherText.Key.SAVE_ERROR, saveError));
                }));
                // If the save is still in progress at this point, "saving" is shown until the
                // callback replaces it.
                if (LaunchSettings.saving(this)) {
                    refresh();
                    status.setText(t(LauncherText.Key.SAVING));
                }
            });
        }, "WA2 subtitle validation").start();
    }

    /**
     * Checks and records a resource folder on a background thread and, when launchAfter is set,
     * starts the game afterwards. flags are the picker's grant flags; callers pass 0 for a folder
     * that is already stored.
     */
    private void prepare(Uri uri, int flags, boolean launchAfter) {
        if (busy || uri == null) return;
        busy = true;
        profileReady = false;
        int operation = ++generation;
        refresh();
        status.setText(t(LauncherText.Key.CHECKING_RESOURCES));
        Context context = getApplicationContext();
        new Thread(() -> {
            android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
            int count = 0;
            boolean applied = false;
            String error = null;
            try {
                // The selection is read before prepareSelection, so the comparison is with the
                // folder chosen before this call; settings are told whether the folder is the same
                // one.
                Uri previous = ResourceDirectory.selectedTree(context);
                count = ResourceDirectory.prepareSelection(context, uri, flags);
                boolean changed = !uri.equals(previous);
                // Once this returns, the profile counts as applied, even if the launch checks that
                // follow fail.
                LaunchSettings.prepare(context, uri, !changed);
                applied = true;
                if (launchAfter) {
                    ResourceDirectory.validatePreparedSelection(context);
                    String subtitle = LaunchSettings.subtitle(context);
                    // An external subtitle is only checked before launch when Chinese subtitles
                    // are on and a path is stored.
                    if (LaunchSettings.chineseSubtitles(context) && !subtitle.isEmpty()) {
                        ExternalSubtitles.validate(context, subtitle);
                    }
                }
            } catch (LinkageError exception) {
                error = "Subtitle validation module: " + exception.getMessage();
            } catch (Exception exception) {
                error = exception.getMessage() == null ? exception.toString()
                    : exception.getMessage();
            }
            final String finalError = error;
            final int persisted = count;
            final boolean preparedProfile = applied;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || generation != operation) return;
                busy = false;
                // profileReady comes from the applied flag, so a failed launch check still leaves
                // the settings usable.
                profileReady = preparedProfile;
                refresh();
                // A deferred picker result takes priority; it runs now, and this operation's own
                // status is not shown.
                if (pendingPick != null) {
                    Runnable pick = pendingPick;
                    pendingPick = null;
                    pick.run();
                    return;
                }
                if (finalError != null) {
                    status.setText(t(LauncherText.Key.OPERATION_FAILED, finalError)
                        + (preparedProfile ? "" : "\n" + t(LauncherText.Key.NEED_REAUTHORIZE)));
                    return;
                }
                status.setText(t(LauncherText.Key.READY, persisted));
                // For a launch, busy stays set and launching is marked, so the screen stays locked
                // until onResume.
                if (launchAfter) {
                    Intent game = new Intent(this, Wa2Activity.class);
                    LaunchSettings.applySession(this, game);
                    launching = true;
                    busy = true;
                    refresh();
                    status.setText(t(LauncherText.Key.STARTING));
                    startActivity(game);
                }
            });
        }, "WA2 launcher resources").start();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        // While an operation runs, a picker result is kept and replayed when prepare finishes;
        // only the latest one is kept.
        if (busy && (request == PICK_SUBTITLE || request == PICK_DIRECTORY)) {
            pendingPick = () -> onActivityResult(request, result, intent);
            return;
        }
        if (request == PICK_SUBTITLE) {
            if (result == RESULT_OK && intent != null && intent.getData() != null) {
                validateSubtitle(intent.getData(), intent.getFlags());
            } else {
                status.setText(t(LauncherText.Key.CANCELLED_SUBTITLE));
            }
            return;
        }
        // Results with other request codes are handed to the superclass.
        if (request != PICK_DIRECTORY) {
            super.onActivityResult(request, result, intent);
            return;
        }
        if (result == RESULT_OK && intent != null && intent.getData() != null) {
            prepare(intent.getData(), intent.getFlags(), false);
        } else {
            status.setText(t(LauncherText.Key.CANCELLED_FOLDER));
        }
    }

    @Override
    protected void onDestroy() {
        // Changing generation makes any background result that arrives later see a mismatch and
        // return.
        generation++;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When returning from the game, the lock is released and the saved folder is checked
        // again, which re-enables the controls once it succeeds.
        if (launching) {
            launching = false;
            busy = false;
            refresh();
            Uri existing = ResourceDirectory.selectedTree(this);
            if (existing != null) prepare(existing, 0, false);
        }
    }
}

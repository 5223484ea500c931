package org.wa2.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeWidgets {
    private interface UiAction {
        void run() throws Exception;
    }

    private static final class Window {
        final int token;
        final Dialog dialog;
        final FrameLayout content;
        final float scale;
        final WidgetSession.Ticket<Activity> ticket;
        boolean updating;
        final SparseArray<JSONObject> definitions = new SparseArray<>();
        final WidgetControls<View> views = new WidgetControls<>();

        Window(int token, Dialog dialog, FrameLayout content, float scale) {
            this.token = token;
            this.dialog = dialog;
            this.content = content;
            this.scale = scale;
            ticket = session.capture();
        }
    }

    private static Activity activity;
    private static final WidgetSession<Activity> session = new WidgetSession<>();
    private static final SparseArray<Window> windows = new SparseArray<>();
    private static final SparseArray<View> controls = new SparseArray<>();
    private static Button menuButton;
    private static boolean menuHidden;
    private static final int[] menuLocation = new int[2];
    private static JSONArray currentMenu = new JSONArray();
    private static int menuOwner;

    private static void failure(Throwable t) {
        nativeEvent(-1, 0, 0, 0, 0, 0, 0, "Native widgets: " + t.toString());
    }

    private static void ui(UiAction action) {
        WidgetSession.Ticket<Activity> ticket = session.capture();
        Activity expected = ticket.owner;
        if (expected == null) {
            failure(new IllegalStateException("Activity unavailable"));
            return;
        }
        expected.runOnUiThread(() -> {
            if (!session.current(ticket)) return;
            try {
                action.run();
            } catch (Throwable t) {
                failure(t);
            }
        });
    }

    private static void clearWidgets() {
        for (int i = 0; i < windows.size(); i++) {
            Window window = windows.valueAt(i);
            window.updating = true;
            window.dialog.dismiss();
            window.views.clear();
        }
        windows.clear();
        controls.clear();
        if (menuButton != null && menuButton.getParent() instanceof ViewGroup) {
            ((ViewGroup) menuButton.getParent()).removeView(menuButton);
        }
        menuButton = null;
        menuHidden = false;
        currentMenu = new JSONArray();
        menuOwner = 0;
    }

    public static void attach(Activity value) {
        if (session.attach(value)) {
            activity = value;
            clearWidgets();
            menuHidden = !LaunchSettings.showMenu(value);
        }
    }

    public static void detach(Activity value) {
        if (session.detach(value)) {
            activity = null;
            clearWidgets();
        }
    }

    private static int integer(JSONObject object, String name) throws JSONException {
        return (int) object.getLong(name);
    }

    // Strips mnemonic ampersands; "&&" stands for a literal '&'.
    private static String label(String source) {
        return source.replace("&&", "\u0000").replace("&", "").replace("\u0000", "&");
    }

    private static boolean live(Window window, int token, View control) {
        return !window.updating && session.current(window.ticket)
                && windows.get(window.token) == window && window.views.get(token) == control;
    }

    // Sends a command message: low word is the control id, high word the notification code.
    private static void command(Window window, JSONObject definition, int flags) {
        try {
            int id = integer(definition, "id");
            int token = integer(definition, "token");
            nativeEvent(0, window.token, 0x111, (id & 0xffff) | (flags & 0xffff) << 16, token, 0, 0, null);
        } catch (Throwable t) {
            failure(t);
        }
    }

    private static View createControl(Window window, JSONObject definition) throws Exception {
        View view;
        String widgetClass = definition.getString("type");
        int id = integer(definition, "id");
        int token = integer(definition, "token");
        int style = integer(definition, "style");
        if ("#128".equals(widgetClass)) {
            int buttonStyle = style & 0xf;
            if (buttonStyle == 2 || buttonStyle == 3 || buttonStyle == 5 || buttonStyle == 6
                    || buttonStyle == 4 || buttonStyle == 9) {
                final CompoundButton button = (buttonStyle == 4 || buttonStyle == 9)
                        ? new RadioButton(activity) : new CheckBox(activity);
                button.setOnClickListener(ignored -> {
                    if (!live(window, token, button)) return;
                    nativeEvent(4, window.token, 0, 0, 0, id, button.isChecked() ? 1 : 0, null);
                    command(window, definition, 0);
                });
                view = button;
            } else if (buttonStyle == 7) {
                TextView groupBox = new TextView(activity);
                groupBox.setGravity(Gravity.TOP | Gravity.START);
                groupBox.setPadding(8, 0, 8, 0);
                GradientDrawable border = new GradientDrawable();
                border.setColor(0x00000000);
                border.setStroke(1, 0xff888888);
                groupBox.setBackground(border);
                view = groupBox;
            } else if (buttonStyle == 0 || buttonStyle == 1 || buttonStyle == 11) {
                Button command = new Button(activity);
                command.setOnClickListener(ignored -> {
                    if (live(window, token, command)) {
                        command(window, definition, 0);
                    }
                });
                view = command;
            } else {
                throw new IllegalArgumentException("Unsupported source button style " + buttonStyle);
            }
        } else if ("#129".equals(widgetClass)) {
            EditText edit = new EditText(activity);
            edit.setSingleLine((style & 4) == 0);
            edit.setInputType((style & 0x20) != 0
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    : InputType.TYPE_CLASS_TEXT
                            | ((style & 4) != 0 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    if (!live(window, token, edit)) return;
                    nativeEvent(1, window.token, 0, 0, 0, id, 0, text.toString());
                    command(window, definition, 3 << 8);
                }

                @Override
                public void afterTextChanged(Editable text) {}
            });
            view = edit;
        } else if ("#130".equals(widgetClass)) {
            if (WidgetIcon.isIcon(style)) {
                ImageView icon = new ImageView(activity);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view = icon;
            } else {
                TextView label = new TextView(activity);
                int alignment = style & 3;
                label.setGravity(alignment == 1 ? Gravity.CENTER
                        : (alignment == 2 ? Gravity.END : Gravity.START));
                view = label;
            }
        } else if ("#131".equals(widgetClass)) {
            ListView list = new ListView(activity);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setOnItemClickListener((parent, item, position, itemId) -> {
                if (!live(window, token, list)) return;
                nativeEvent(2, window.token, 0, 0, 0, id, position, null);
                command(window, definition, 1);
            });
            view = list;
        } else if ("msctls_trackbar32".equalsIgnoreCase(widgetClass)) {
            SeekBar bar = new SeekBar(activity);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                private void changed(SeekBar source, int code) {
                    if (!live(window, token, source)) return;
                    try {
                        int value = source.getProgress() + window.definitions.get(token).getInt("minimum");
                        nativeEvent(3, window.token, 0, 0, 0, id, value, null);
                        int message = (style & 2) != 0 ? 0x115 : 0x114;
                        nativeEvent(0, window.token, message,
                                (code & 0xffff) | (value & 0xffff) << 16, token, 0, 0, null);
                    } catch (Throwable t) {
                        failure(t);
                    }
                }

                @Override
                public void onProgressChanged(SeekBar source, int progress, boolean fromUser) {
                    if (fromUser) {
                        changed(source, 5);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar source) {}

                @Override
                public void onStopTrackingTouch(SeekBar source) {
                    changed(source, 8);
                }
            });
            view = bar;
        } else {
            throw new IllegalArgumentException("Unsupported source control class " + widgetClass);
        }
        view.setId(View.generateViewId());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextSize(12);
            text.setPadding(3, 0, 3, 0);
        }
        return view;
    }

    private static native void nativeEvent(int type, int window, int message, int wParam, int lParam,
        int control, int value, String text);

    public static void create(String json) {
        ui(() -> {
            JSONObject model = new JSONObject(json);
            int token = integer(model, "token");
            if (windows.get(token) != null) throw new IllegalArgumentException("Duplicate dialog token");
            Dialog dialog = new Dialog(activity);
            dialog.setTitle(model.getString("title"));
            dialog.setCanceledOnTouchOutside(false);
            FrameLayout content = new FrameLayout(activity);
            float scale = Math.min(2 * activity.getResources().getDisplayMetrics().density,
                    activity.getResources().getDisplayMetrics().widthPixels * 0.9f
                    / Math.max(1, model.getInt("width")));
            Window window = new Window(token, dialog, content, scale);
            windows.put(token, window);
            content.setLayoutParams(new ViewGroup.LayoutParams(
                    Math.max(1, (int) (model.getInt("width") * scale)),
                    Math.max(1, (int) (model.getInt("height") * scale))));
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(content);
            dialog.setContentView(scroll);
            dialog.setOnCancelListener(finished -> {
                if (!window.updating && session.current(window.ticket)
                        && windows.get(token) == window) {
                    nativeEvent(0, token, 0x0010, 0, 0, 0, 0, null);
                }
            });
            updateNow(window, model);
            if (model.getBoolean("visible")) dialog.show();
        });
    }

    private static void updateNow(Window window, JSONObject model) throws Exception {
        window.updating = true;
        try {
            JSONArray snapshot = model.getJSONArray("controls");
            SparseArray<JSONObject> newDefinitions = new SparseArray<>();
            ArrayList<WidgetControls.Definition> definitions = new ArrayList<>();
            for (int i = 0; i < snapshot.length(); i++) {
                JSONObject definition = snapshot.getJSONObject(i);
                int token = integer(definition, "token");
                JSONArray bounds = definition.getJSONArray("bounds");
                if (bounds.length() != 4) throw new IllegalArgumentException("Native control bounds");
                definitions.add(new WidgetControls.Definition(token, integer(definition, "id"),
                        definition.getString("type"), integer(definition, "style"),
                        new int[] {bounds.getInt(0), bounds.getInt(1), bounds.getInt(2), bounds.getInt(3)}));
                newDefinitions.put(token, definition);
            }
            WidgetControls.Change<View> change = window.views.synchronize(definitions,
                    definition -> createControl(window, newDefinitions.get(definition.token)));
            for (WidgetControls.Entry<View> removed : change.removed) {
                if (controls.get(removed.definition.token) == removed.view) {
                    controls.remove(removed.definition.token);
                }
            }
            window.definitions.clear();
            for (int i = 0; i < newDefinitions.size(); i++) {
                window.definitions.put(newDefinitions.keyAt(i), newDefinitions.valueAt(i));
            }
            if (change.layoutChanged) {
                window.content.removeAllViews();
                // Group boxes go in the first pass so that other controls are drawn over them.
                for (int pass = 0; pass < 2; pass++) {
                    for (WidgetControls.Entry<View> entry : change.ordered) {
                        WidgetControls.Definition definition = entry.definition;
                        boolean groupBox = "#128".equals(definition.type)
                                && (definition.style & 0xf) == 7;
                        if (groupBox != (pass == 0)) continue;
                        int[] bounds = definition.bounds;
                        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                                Math.max(1, (int) (bounds[2] * window.scale)),
                                Math.max(1, (int) (bounds[3] * window.scale)));
                        layout.leftMargin = (int) (bounds[0] * window.scale);
                        layout.topMargin = (int) (bounds[1] * window.scale);
                        window.content.addView(entry.view, layout);
                    }
                }
            }
            for (WidgetControls.Entry<View> entry : change.ordered) {
                controls.put(entry.definition.token, entry.view);
            }
            for (int i = 0; i < snapshot.length(); i++) {
                JSONObject definition = snapshot.getJSONObject(i);
                int token = integer(definition, "token");
                View view = window.views.get(token);
                if (view == null) {
                    throw new IllegalStateException("Native control snapshot incomplete: window="
                            + window.token + ", token=" + token);
                }
                view.setEnabled(definition.getBoolean("enabled"));
                view.setVisibility(definition.getBoolean("visible") ? View.VISIBLE : View.INVISIBLE);
                if (view instanceof TextView) {
                    String text = view instanceof EditText
                            ? definition.getString("text") : label(definition.getString("text"));
                    TextView textView = (TextView) view;
                    if (!textView.getText().toString().equals(text)) {
                        textView.setText(text);
                    }
                }
                if (view instanceof ImageView) {
                    ImageView image = (ImageView) view;
                    JSONObject icon = definition.optJSONObject("icon");
                    if (icon == null) {
                        image.setImageDrawable(null);
                        image.setTag(null);
                    } else {
                        String dib = icon.getString("dib");
                        String key = icon.getInt("width") + ":" + icon.getInt("height") + ":" + dib;
                        if (!key.equals(image.getTag())) {
                            WidgetIcon.Image decoded = WidgetIcon.decode(icon.getInt("width"),
                                    icon.getInt("height"), dib);
                            image.setImageBitmap(Bitmap.createBitmap(decoded.argb, decoded.width,
                                    decoded.height, Bitmap.Config.ARGB_8888));
                            image.setTag(key);
                        }
                    }
                }
                if (view instanceof CompoundButton) {
                    ((CompoundButton) view).setChecked(definition.getInt("check") != 0);
                }
                if (view instanceof SeekBar) {
                    SeekBar bar = (SeekBar) view;
                    int minimum = definition.getInt("minimum");
                    int maximum = definition.getInt("maximum");
                    if ((long) maximum - minimum > Integer.MAX_VALUE || maximum < minimum) {
                        throw new IllegalArgumentException("Slider range");
                    }
                    bar.setMax(maximum - minimum);
                    bar.setProgress(definition.getInt("position") - minimum);
                }
                if (view instanceof ListView) {
                    JSONArray items = definition.getJSONArray("items");
                    ArrayList<String> names = new ArrayList<>();
                    for (int item = 0; item < items.length(); item++) {
                        names.add(items.getString(item));
                    }
                    ListView list = (ListView) view;
                    // The adapter is replaced only when the items change, so the list keeps its
                    // scroll position.
                    if (!names.equals(list.getTag())) {
                        list.setAdapter(new ArrayAdapter<>(activity,
                                android.R.layout.simple_list_item_single_choice, names));
                        list.setTag(names);
                    }
                    int selection = definition.getInt("selection");
                    if (selection >= 0) {
                        list.setItemChecked(selection, true);
                    } else {
                        list.setItemChecked(list.getCheckedItemPosition(), false);
                    }
                }
            }
        } finally {
            window.updating = false;
        }
    }

    public static void update(String json) {
        ui(() -> {
            JSONObject model = new JSONObject(json);
            Window window = windows.get(integer(model, "token"));
            if (window == null) throw new IllegalArgumentException("Unknown dialog");
            updateNow(window, model);
        });
    }

    public static void destroy(int token) {
        ui(() -> {
            Window window = windows.get(token);
            if (window == null) return;
            window.updating = true;
            windows.remove(token);
            for (WidgetControls.Entry<View> entry : window.views.entries()) {
                if (controls.get(entry.definition.token) == entry.view) {
                    controls.remove(entry.definition.token);
                }
            }
            window.views.clear();
            window.dialog.dismiss();
        });
    }

    public static void show(int token, boolean visible) {
        ui(() -> {
            Window window = windows.get(token);
            if (window == null) throw new IllegalArgumentException("Unknown dialog");
            if (visible) window.dialog.show();
            else window.dialog.hide();
        });
    }

    public static void title(int token, String title) {
        ui(() -> {
            Window window = windows.get(token);
            if (window == null) throw new IllegalArgumentException("Unknown dialog");
            window.dialog.setTitle(title);
        });
    }

    public static void focus(int token) {
        ui(() -> {
            View control = controls.get(token);
            if (control != null) {
                control.requestFocus();
            } else {
                Window window = windows.get(token);
                if (window == null) throw new IllegalArgumentException("Unknown focus target");
                window.dialog.getWindow().getDecorView().requestFocus();
            }
        });
    }

    private static void openMenu(JSONArray definitions) throws Exception {
        WidgetSession.Ticket<Activity> ticket = session.capture();
        final int menu = menuOwner;
        ArrayList<JSONObject> entries = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject item = definitions.getJSONObject(i);
            if ((item.getInt("type") & 0x800) != 0) continue;
            entries.add(item);
            labels.add(((item.getInt("state") & 8) != 0 ? "\u2713 " : "") + label(item.getString("text")));
        }
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, labels) {
            @Override
            public boolean isEnabled(int position) {
                return (entries.get(position).optInt("state") & 3) == 0;
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(list).create();
        list.setOnItemClickListener((parent, item, position, id) -> {
            if (!session.current(ticket) || menuOwner != menu) return;
            try {
                JSONObject selected = entries.get(position);
                if ((selected.getInt("state") & 3) != 0) return;
                dialog.dismiss();
                JSONArray children = selected.getJSONArray("children");
                if (children.length() > 0) openMenu(children);
                else nativeEvent(0, menu, 0x111, integer(selected, "id"), 0, 0, 0, null);
            } catch (Throwable t) {
                failure(t);
            }
        });
        dialog.show();
    }

    public static void menu(int owner, String json) {
        ui(() -> {
            menuOwner = owner;
            currentMenu = new JSONArray(json);
            if (menuButton == null) {
                menuButton = new Button(activity);
                menuButton.setText("\u2630");
                menuButton.setContentDescription("游戏功能菜单");
                menuButton.setAlpha(0.65f);
                menuButton.setPadding(0, 0, 0, 0);
                menuButton.setMinWidth(0);
                menuButton.setMinHeight(0);
                menuButton.setGravity(Gravity.CENTER);
                int size = Math.round(48f * activity.getResources().getDisplayMetrics().density);
                FrameLayout.LayoutParams position = new FrameLayout.LayoutParams(size, size,
                        Gravity.TOP | Gravity.END);
                activity.addContentView(menuButton, position);
                menuButton.setOnClickListener(ignored -> {
                    try {
                        openMenu(currentMenu);
                    } catch (Throwable t) {
                        failure(t);
                    }
                });
            }
            updateMenuVisibility();
        });
    }

    private static void updateMenuVisibility() {
        if (menuButton != null) {
            menuButton.setVisibility(menuHidden || currentMenu.length() == 0
                    ? View.GONE : View.VISIBLE);
        }
    }

    public static void toggleMenuButton() {
        ui(() -> {
            menuHidden = !menuHidden;
            updateMenuVisibility();
        });
    }

    static boolean menuButtonContains(float x, float y) {
        if (menuButton == null || !menuButton.isShown()) return false;
        menuButton.getLocationInWindow(menuLocation);
        return x >= menuLocation[0] && y >= menuLocation[1]
                && x < menuLocation[0] + menuButton.getWidth()
                && y < menuLocation[1] + menuButton.getHeight();
    }

    private NativeWidgets() {}
}

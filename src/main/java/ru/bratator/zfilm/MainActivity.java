package ru.bratator.zfilm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/** The start: the catalog's screens under the update gate, all built in code. */
public final class MainActivity extends Activity implements StartupUpdateGate.Listener {
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private StateStore state;
    private LinearLayout content;
    private LinearLayout list;
    private SiteBrowser site;
    private StartupUpdateGate gate;
    private AppPresence presence;
    private boolean showUpdates;
    private boolean opened;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        AppSession.attach(getApplication());
        state = new StateStore(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(17, 21, 27));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout sections = new LinearLayout(this);
        HorizontalScrollView bar = new HorizontalScrollView(this);
        bar.addView(sections);
        content.addView(bar);
        button(sections, "Настройки", this::settings);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(24, 12, 24, 24);
        scroll.addView(list);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        site = new SiteBrowser(this, root);
        gate = new StartupUpdateGate(this, root, this);
        presence = new AppPresence(this, this::sample);
        setContentView(root);
        showUpdates = getIntent().getBooleanExtra("showUpdates", false);
        UpdateWorker.schedule(this);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("showUpdates", false)) {
            showUpdates = true;
            if (opened) current();
        }
    }

    private JSONObject sample() {
        try {
            return new JSONObject().put("screen", "catalog");
        } catch (Exception e) { return new JSONObject(); }
    }

    @Override protected void onResume() {
        super.onResume();
        gate.resume(AppSession.generation());
        presence.resume();
    }

    @Override protected void onPause() {
        gate.pause();
        presence.pause();
        super.onPause();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        gate.result(requestCode, resultCode);
    }

    @Override protected void onDestroy() {
        gate.destroy();
        site.destroy();
        io.shutdownNow();
        super.onDestroy();
    }

    @Override public void checking() {
        gate.authDone();
    }

    @Override public void blocked() {
        content.setVisibility(View.GONE);
    }

    @Override public void current() {
        content.setVisibility(View.VISIBLE);
        if (showUpdates) {
            showUpdates = false;
            settings();
        } else if (!opened) screen("Каталог");
        opened = true;
    }

    /** Catalog actions wait for the gate; a refused one starts the check it needs. */
    private boolean allowed() {
        if (gate.allowed()) return true;
        gate.requireCheck();
        return false;
    }

    private void settings() {
        screen("Настройки");
        text("Обновления").setTextSize(18);
        String channel = state.get("channel", "stable");
        LinearLayout channels = row();
        choice(channels, "Стабильный", "stable".equals(channel) || !"preview".equals(channel), () -> state.set("channel", "stable"));
        choice(channels, "Предварительный", "preview".equals(channel), () -> state.set("channel", "preview"));
        TextView status = text("Установлена версия " + BuildConfig.VERSION_NAME);
        button(list, "Проверить обновления", () -> {
            status.setText("Проверяем обновления…");
            background(() -> UpdateManager.check(this), manifest -> {
                status.setText(manifest.optString("message"));
                if (manifest.optBoolean("available")) button(list, "Скачать " + manifest.optString("versionName"),
                        () -> background(() -> UpdateManager.download(this, manifest,
                                (percent, message) -> ui.post(() -> status.setText(message))),
                                (File file) -> UpdateManager.install(this, file), status));
            }, status);
        });
    }

    private void choice(LinearLayout row, String label, boolean selected, Runnable action) {
        button(row, (selected ? "● " : "") + label, () -> {
            action.run();
            settings();
        });
    }

    private void screen(String heading) {
        list.removeAllViews();
        text(heading).setTextSize(22);
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(Color.WHITE);
        view.setPadding(0, 8, 0, 8);
        list.addView(view);
        return view;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        list.addView(row);
        return row;
    }

    private Button button(ViewGroup parent, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(unused -> action.run());
        parent.addView(button);
        return button;
    }

    private EditText field(ViewGroup parent, String hint, String value) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(value);
        field.setSingleLine(true);
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(Color.GRAY);
        parent.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return field;
    }

    /** Runs work off the main thread; its result, or its error's message in status, comes back on it. */
    private <T> void background(Callable<T> work, Consumer<T> done, TextView status) {
        io.execute(() -> {
            try {
                T value = work.call();
                ui.post(() -> { if (!isDestroyed()) done.accept(value); });
            } catch (Exception error) {
                String message = error.getMessage() == null ? error.toString() : error.getMessage();
                ui.post(() -> { if (!isDestroyed() && status != null) status.setText(message); });
            }
        });
    }
}

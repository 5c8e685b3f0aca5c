/*
 * Builds the catalog interface entirely in code: a horizontal bar of section and tool buttons sits
 * over a scrolling list, and every screen clears and refills that list. Catalog and title screens
 * load pages through SiteBrowser and turn the parsed JSON into buttons. A counter that each new
 * screen raises lets a late load result see it is stale and drop itself. StartupUpdateGate decides
 * when content shows through checking, blocked and current, and catalog loads ask it first.
 * Account and update work runs on one background thread, and its results are posted back to the
 * main thread unless the activity is destroyed.
 */
package ru.bratator.zfilm;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** The start: the catalog's screens under the update gate, all built in code. */
public final class MainActivity extends Activity implements StartupUpdateGate.Listener {
    /**
     * A single thread, so session checks, login, sync and update jobs run one at a time in the
     * order they were submitted; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background results are posted here because views may only be touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private StateStore state;
    private LinearLayout content;
    private LinearLayout list;
    private SiteBrowser site;
    private StartupUpdateGate gate;
    private AppPresence presence;
    /**
     * Set when the start intent asked for updates, or when a later one did while the gate was
     * closed; current() uses it up by opening settings instead of the catalog.
     */
    private boolean showUpdates;
    /**
     * Keeps current() from reopening the films catalog each time the gate reports the app current
     * again, so the screen the user was on stays.
     */
    private boolean opened;
    /**
     * Number of the newest screen, raised by screen(); load callbacks compare the value they
     * captured with it.
     */
    private int shown;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        state = new StateStore(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(17, 21, 27));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout sections = new LinearLayout(this);
        HorizontalScrollView bar = new HorizontalScrollView(this);
        bar.addView(sections);
        content.addView(bar);
        section(sections, "Фильмы", "films/", "");
        section(sections, "Сериалы", "serials/", "");
        section(sections, "Мультфильмы", "multfilmi/", "");
        // The cartoon-series section reuses the cartoons path with a format query parameter
        // instead of a path of its own.
        section(sections, "Мультсериалы", "multfilmi/?octo_format=series", "");
        // Only this section passes a route, which CatalogQuery takes as its third argument.
        section(sections, "Аниме", "anime/", "anime");
        button(sections, "Поиск", this::search);
        button(sections, "История", this::history);
        button(sections, "Аккаунт", this::account);
        button(sections, "Настройки", this::settings);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(24, 12, 24, 24);
        scroll.addView(list);
        // Zero height with weight 1 gives the scroll view all the height left under the section
        // bar.
        content.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        site = new SiteBrowser(this, root);
        gate = new StartupUpdateGate(this, root, this);
        // AppPresence pulls sample() whenever it needs this screen's state.
        presence = new AppPresence(this, this::sample);
        setContentView(root);
        // Only read here; current() acts on it once the gate lets content show.
        showUpdates = getIntent().getBooleanExtra("showUpdates", false);
        UpdateWorker.schedule(this);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this newest intent.
        setIntent(intent);
        if (!intent.getBooleanExtra("showUpdates", false)) return;
        // With the gate open the settings screen opens at once; otherwise the flag waits for
        // current().
        if (gate.allowed()) settings();
        else showUpdates = true;
    }

    /**
     * Presence payload for this activity: always the catalog screen plus the platform, or an empty
     * object if building the JSON throws.
     */
    private JSONObject sample() {
        try {
            return new JSONObject().put("screen", "catalog").put("platform", platform(this));
        } catch (Exception e) { return new JSONObject(); }
    }

    /** PresencePolicy's platform: "tv" on a leanback device. */
    static String platform(Activity activity) {
        // A device reporting the leanback feature counts as "tv"; every other device counts as
        // "phone".
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK) ? "tv" : "phone";
    }

    @Override protected void onResume() {
        super.onResume();
        // The gate gets the current session generation on each resume; sessionChanged passes it
        // again after a login or logout.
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
        // Every activity result goes to the gate, which decides by request code whether it
        // concerns it.
        gate.result(requestCode, resultCode);
    }

    @Override protected void onDestroy() {
        gate.destroy();
        site.destroy();
        // shutdownNow interrupts the running job and drops queued ones; callbacks already posted
        // are guarded by isDestroyed checks.
        io.shutdownNow();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back first closes the site verification view if one is shown; only when it reports
        // nothing to hide does BackPressExit handle the press.
        if (!site.hideVerification()) BackPressExit.handle(this);
    }

    /** Confirms a stored session before the catalog opens; a failure is kept by StateStore. */
    @Override public void checking() {
        // With no stored session there is nothing to verify, so the gate is released at once on
        // the calling thread.
        if (!state.hasSession()) {
            gate.authDone();
            return;
        }
        io.execute(() -> {
            try {
                // Verification errors are swallowed, and authDone is posted either way, so a
                // failing check still lets the gate go on.
                AccountSync.verifySession(this);
            } catch (Exception ignored) {}
            ui.post(() -> { if (!isDestroyed()) gate.authDone(); });
        });
    }

    @Override public void blocked() {
        content.setVisibility(View.GONE);
    }

    @Override public void current() {
        content.setVisibility(View.VISIBLE);
        if (showUpdates) {
            showUpdates = false;
            // A pending request to show updates takes the place of the default catalog.
            settings();
        } else if (!opened) catalog("Фильмы", base() + "films/", "", new JSONObject());
        opened = true;
    }

    /** Catalog actions wait for the gate; a refused one starts the check it needs. */
    private boolean allowed() {
        if (gate.allowed()) return true;
        gate.requireCheck();
        return false;
    }

    private String base() {
        return state.site().replaceAll("/+$", "") + "/";
    }

    private void section(LinearLayout bar, String label, String path, String route) {
        // base() is read on each click, so a site address saved in settings applies without
        // rebuilding the bar.
        button(bar, label, () -> catalog(label, base() + path, route, new JSONObject()));
    }

    /**
     * Shows one catalog page. It checks the gate and opens a new screen, then builds the query,
     * showing a construction error as text. It adds filter fields when the query has a kind, then
     * loads the source and turns items into buttons. Collections open as nested catalogs, and a
     * "Далее" button follows the next page.
     */
    private void catalog(String label, String url, String route, JSONObject filters) {
        if (!allowed()) return;
        // Captured before loading so the callback can tell whether the user has moved on.
        int screen = screen(label);
        CatalogQuery query;
        try {
            query = new CatalogQuery(url, filters, route);
        } catch (Exception error) {
            text(message(error));
            return;
        }
        // Filter fields appear only for queries with a non-empty kind and start with the filters
        // in effect, so a filtered page shows its own values again.
        if (!query.kind.isEmpty()) {
            EditText year = field(list, "Год", filters.optString("year"));
            EditText genre = field(list, "Жанр", filters.optString("genre"));
            EditText country = field(list, "Страна", filters.optString("country"));
            // Applying rebuilds the screen with a new filters object; if building it throws, the
            // click does nothing.
            button(list, "Применить", () -> {
                try {
                    // New filters start again from the first page.
                    catalog(label, url.replaceAll("page/\\d+/", ""), route, new JSONObject().put("year", year.getText().toString())
                            .put("genre", genre.getText().toString()).put("country", country.getText().toString()));
                } catch (Exception ignored) {}
            });
        }
        // Stays at the top of this screen's items and later receives the cache note, an error or
        // the empty-result text.
        TextView status = text("Загружаем…");
        site.load(query.source, (parsed, error) -> {
            // Drops a result for a screen the user has already left, so it cannot add items to the
            // newer one.
            if (screen != shown) return;
            if (parsed == null) {
                status.setText(error);
                AppPresence.report(this, "app", "catalog_load_failed");
                return;
            }
            try {
                JSONObject page = query.present(parsed);
                status.setText(cached(page));
                JSONArray items = page.getJSONArray("items");
                // Appended after any cache note, so both can share the one status line.
                if (items.length() == 0) status.append("Ничего не найдено.");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String title = item.optString("title"), link = item.optString("url");
                    // Items of kind "collection" open as another catalog with no route and no
                    // filters. Other items open their title page, labelled with the year in
                    // parentheses when one is given.
                    if (item.optString("kind").equals("collection"))
                        button(list, "Подборка: " + title, () -> catalog(title, link, "", new JSONObject()));
                    else button(list, title + (item.optString("year").isEmpty() ? "" : " (" + item.optString("year") + ")"),
                            () -> title(link));
                }
                String next = page.optString("next");
                // The next page keeps the same label, route and filters, so the filter fields
                // reappear filled in.
                if (!next.isEmpty()) button(list, "Далее", () -> catalog(label, next, route, filters));
            } catch (Exception failure) {
                // A malformed page replaces the status with the error; buttons already added stay.
                status.setText(message(failure));
            }
        });
    }

    private static String cached(JSONObject page) {
        // Pages marked cached get a note that the site was unreachable and a saved copy is shown;
        // others get no prefix.
        return page.optBoolean("cached") ? "Нет связи с сайтом: показана сохранённая копия. " : "";
    }

    /**
     * Opens a title page behind the gate. It shows the detail or an error, fills a resume line in
     * the background, and adds one button per player source.
     */
    private void title(String url) {
        if (!allowed()) return;
        int screen = screen("Загружаем…");
        site.load(url, (parsed, error) -> {
            if (screen != shown) return;
            // A result with no detail object means the URL was not a title page; a null error then
            // gives the generic message.
            JSONObject detail = parsed == null ? null : parsed.optJSONObject("detail");
            if (detail == null) {
                text(error == null ? "Это не страница фильма." : error);
                AppPresence.report(this, "app", "catalog_load_failed");
                return;
            }
            // Replaces the loading heading with the title by starting another screen, which raises
            // shown again.
            screen(detail.optString("title"));
            text(cached(parsed) + detail.optString("year"));
            TextView resume = text("");
            // refreshTitle runs before the saved entry is read. Status is null, so an error leaves
            // the resume line empty.
            background(() -> {
                AccountSync.refreshTitle(this, url);
                return Optional.ofNullable(state.saved(url));
            }, saved -> saved.ifPresent(item -> resume.setText("Продолжить с " + time(item.optDouble("position"))
                    + (item.optString("episodeLabel").isEmpty() ? "" : " · " + item.optString("episodeLabel")))), null);
            // A missing sources array becomes empty, so no player buttons are added.
            JSONArray sources = detail.optJSONArray("sources") == null ? new JSONArray() : detail.optJSONArray("sources");
            Intent player = new Intent(this, PlayerActivity.class).putExtra("title", detail.toString())
                    .putExtra("sources", sources.toString());
            int second = PlayerSourcePolicy.second(sources);
            // The pass with order -1 lists the index from PlayerSourcePolicy.second first. Later
            // passes skip that index so it is not listed twice, and a negative value skips the
            // extra pass. With three sources and second 2, the buttons come in the order 2, 0, 1.
            for (int order = -1; order < sources.length(); order++) {
                int index = order < 0 ? second : order;
                if (index < 0 || order >= 0 && index == second) continue;
                String name = sources.optJSONObject(index) == null ? "" : sources.optJSONObject(index).optString("name");
                // Unnamed sources are numbered from one. Each button copies the shared player
                // intent and adds its own source index.
                button(list, name.isEmpty() ? "Плеер " + (index + 1) : name,
                        () -> startActivity(new Intent(player).putExtra("source", index)));
            }
        });
    }

    static String time(double seconds) {
        // Rounds to whole seconds: 3725.4 gives "1:02:05", and 75 gives "1:15" because hours are
        // shown only from 3600 on.
        long value = Math.round(seconds);
        return value >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", value / 3600, value / 60 % 60, value % 60)
                : String.format(Locale.ROOT, "%d:%02d", value / 60, value % 60);
    }

    private void search() {
        screen("Поиск");
        EditText query = field(list, "Запрос", "");
        button(list, "Найти", () -> find(query.getText().toString().trim()));
        // Recent queries are shown in whatever order StateStore keeps them, each as a button that
        // searches again.
        JSONArray recent = state.array("queries");
        if (recent.length() > 0) text("Недавние запросы");
        for (int i = 0; i < recent.length(); i++) {
            String value = recent.optString(i);
            button(list, value, () -> find(value));
        }
    }

    private void find(String query) {
        // Blank queries are ignored. A query refused by the gate is not recorded either, since the
        // check comes first.
        if (query.isEmpty() || !allowed()) return;
        // Recorded before the search loads, so it stays in recent queries even if the load fails.
        state.query(query);
        // Uri.encode escapes the query, so spaces and reserved characters do not break the search
        // URL.
        catalog("Поиск: " + query, base() + "search/?q=" + Uri.encode(query), "", new JSONObject());
    }

    private void history() {
        screen("История");
        JSONArray items = state.history();
        // The clear button appears only when there is history to clear.
        if (items.length() == 0) text("История пуста.");
        else button(list, "Очистить историю", () -> {
            state.clearHistory();
            // Redrawing after the change shows the emptied list and its message.
            history();
        });
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String url = item.optString("url"), episode = item.optString("episodeLabel");
            // Each entry gets its own row, with an open button and a delete button.
            LinearLayout row = row();
            button(row, item.optString("title") + (episode.isEmpty() ? "" : " · " + episode) + " — "
                    + time(item.optDouble("position")), () -> title(url));
            button(row, "Удалить", () -> {
                // Deletes by URL and then redraws the whole history screen.
                state.remove(url);
                history();
            });
        }
    }

    private void account() {
        screen("Аккаунт");
        JSONObject account;
        try {
            // A failure to read the account shows its message instead of the screen.
            account = state.account();
        } catch (Exception error) {
            text(message(error));
            return;
        }
        TextView status = text(account.optString("error"));
        // The login form appears when nobody is signed in or the session needs a new login; the
        // username field starts with the last one used.
        if (!account.optBoolean("signedIn") || account.optBoolean("needsLogin")) {
            EditText login = field(list, "Логин", account.optString("lastUsername"));
            EditText password = field(list, "Пароль", "");
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            CheckBox merge = new CheckBox(this);
            merge.setText("Добавить историю этого устройства");
            merge.setTextColor(Color.WHITE);
            // Merging this device's history is on by default, and the box value goes to login.
            merge.setChecked(true);
            list.addView(merge);
            button(list, "Войти", () -> {
                status.setText("Входим…");
                background(() -> {
                    // The username is trimmed but the password is sent as typed.
                    AccountSync.login(this, login.getText().toString().trim(), password.getText().toString(), merge.isChecked());
                    return true;
                }, done -> sessionChanged(), status);
            });
            return;
        }
        String name = account.optString("displayName");
        text(name.isEmpty() ? account.optString("username") : name).setTextSize(18);
        // A lastSync of 0 means never; any other value is read as epoch milliseconds and formatted
        // day first.
        long synced = account.optLong("lastSync");
        text("Синхронизация: " + (synced == 0 ? "ещё не было"
                : new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(synced))));
        text("Ожидают отправки: " + account.optInt("pending"));
        button(list, "Синхронизировать", () -> {
            status.setText("Синхронизируем…");
            // After a sync the account screen is rebuilt to show the new counts; errors go to
            // status.
            background(() -> {
                AccountSync.sync(this);
                return true;
            }, done -> account(), status);
        });
        // Logout goes through sessionChanged just like login, so the gate checks again.
        button(list, "Выйти", () -> background(() -> {
            AccountSync.logout(this);
            return true;
        }, done -> sessionChanged(), status));
    }

    /** A new or ended session is checked again by the gate before the catalog reopens. */
    private void sessionChanged() {
        gate.invalidate();
        gate.resume(AppSession.generation());
        AppPresence.refresh();
        // Redraws the account screen for the new session state.
        account();
    }

    private void settings() {
        screen("Настройки");
        text("Плеер").setTextSize(18);
        CheckBox ads = new CheckBox(this);
        ads.setText("Блокировать рекламу");
        ads.setTextColor(Color.WHITE);
        ads.setChecked(state.blockAds());
        // The box writes "true" or "false" at once, with no redraw.
        ads.setOnCheckedChangeListener((unused, checked) -> state.set("blockAds", Boolean.toString(checked)));
        list.addView(ads);
        text("Качество видео");
        LinearLayout qualities = row();
        // "auto" is labelled "Авто" and the others get a "p", such as "720p"; the stored value is
        // marked as selected.
        for (String value : new String[] {"auto", "360", "480", "720", "1080", "1440", "2160"})
            choice(qualities, value.equals("auto") ? "Авто" : value + "p", value.equals(state.videoQuality()),
                    () -> state.set("videoQuality", value));
        text("Сайт").setTextSize(18);
        EditText address = field(list, "Адрес сайта", state.site());
        TextView saved = text("");
        button(list, "Сохранить адрес", () -> {
            String value = address.getText().toString().trim();
            // Only an address that Net.publicHttps accepts is stored; any other input gets a
            // message and changes nothing.
            if (!Net.publicHttps(value)) saved.setText("Нужен публичный адрес HTTPS.");
            else {
                state.set("siteUrl", value);
                saved.setText("Адрес сохранён.");
            }
        });
        // Uses the saved address, not the field's text, so edits not yet saved are not checked.
        button(list, "Проверка доступа", () -> site.verify(state.site()));
        text("Обновления").setTextSize(18);
        String channel = state.get("channel", "stable");
        LinearLayout channels = row();
        // Any stored value other than "preview" marks stable as selected, including an unknown
        // one.
        choice(channels, "Стабильный", "stable".equals(channel) || !"preview".equals(channel), () -> state.set("channel", "stable"));
        choice(channels, "Предварительный", "preview".equals(channel), () -> state.set("channel", "preview"));
        TextView status = text("Установлена версия " + BuildConfig.VERSION_NAME);
        button(list, "Проверить обновления", () -> {
            status.setText("Проверяем обновления…");
            // The check runs in the background. When an update is available it adds a download
            // button, which posts progress messages to status and then installs the downloaded
            // file on the main thread.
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
        // Runs the choice, then redraws settings so the selection marker moves.
        button(row, (selected ? "● " : "") + label, () -> {
            action.run();
            settings();
        });
    }

    /** Clears the list for a new screen; a late result compares the number it got with shown. */
    private int screen(String heading) {
        list.removeAllViews();
        text(heading).setTextSize(22);
        // Pre-increment, so the first screen returns 1 and each later one returns a larger number.
        return ++shown;
    }

    private static String message(Exception error) {
        // Falls back to toString when the message is null, so the exception's class still shows.
        return error.getMessage() == null ? error.toString() : error.getMessage();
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

    /**
     * Static so PlayerActivity can build its buttons the same way; labels keep their own case.
     */
    static Button button(ViewGroup parent, String label, Runnable action) {
        Button button = new Button(parent.getContext());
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
        // Fields take the full width of their parent.
        parent.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return field;
    }

    /** Runs work off the main thread; its result, or its error's message in status, comes back on it. */
    private <T> void background(Callable<T> work, Consumer<T> done, TextView status) {
        io.execute(() -> {
            try {
                T value = work.call();
                // The result is dropped if the activity was destroyed while the work ran.
                ui.post(() -> { if (!isDestroyed()) done.accept(value); });
            } catch (Exception error) {
                String message = message(error);
                // With a null status, errors are dropped silently.
                ui.post(() -> { if (!isDestroyed() && status != null) status.setText(message); });
            }
        });
    }
}

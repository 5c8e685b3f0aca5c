/*
 * Covers the given root with a full-screen pane and keeps the catalog blocked until the installed
 * build is confirmed current and sign-in is confirmed. check() runs the transport on a single
 * worker thread and posts the validated manifest back to the main thread, where accept() asks
 * StartupUpdatePolicy whether the build may continue. If an update is needed, download() fetches
 * the APK with progress, and install() first gets the unknown-sources permission if needed, then
 * starts the system installer. Activity results arrive through result(), and resume() continues
 * whichever step is pending. Each background job captures revision, and its posts are dropped once
 * a newer job, a deferral or destroy() has bumped it.
 */
package ru.bratator.zfilm;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Startup gate that keeps the catalog blocked until the installed build is confirmed current. */
final class StartupUpdateGate {
	static final int INSTALL_REQUEST = 8124;
	static final int PERMISSION_REQUEST = 8125;
	/**
	 * Set in resume() and cleared in pause() or destroy() only while it still points at this gate;
	 * volatile so signal() reads the current value from whichever thread calls it.
	 */
	private static volatile StartupUpdateGate active;
	/**
	 * Delegates to UpdateManager; the mutable static transport lets another implementation be
	 * swapped in, and it is read on the worker at each check or download.
	 */
	static final Transport DEFAULT = new Transport() {
		public JSONObject check(Activity activity) throws Exception {
			return UpdateManager.check(activity);
		}
		public File download(Activity activity, JSONObject manifest, UpdateManager.Progress progress) throws Exception {
			return UpdateManager.download(activity, manifest, progress);
		}
	};
	static volatile Transport transport = DEFAULT;

	/**
	 * Either method may throw; the gate turns any exception into a failure screen with a retry
	 * button.
	 */
	interface Transport {
		JSONObject check(Activity activity) throws Exception;
		File download(Activity activity, JSONObject manifest, UpdateManager.Progress progress) throws Exception;
	}

	/**
	 * blocked() is called whenever the catalog must be hidden, checking() at the start of each
	 * check, and current() only after the pane is hidden.
	 */
	interface Listener {
		void checking();
		void blocked();
		void current();
	}

	private final Activity activity;
	private final Listener listener;
	private final StateStore state;
	/**
	 * A single thread means a check and a download never run at once on the worker; their results
	 * are always applied on ui.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private final Handler ui = new Handler(Looper.getMainLooper());
	final StartupUpdatePolicy policy;
	private final ScrollView pane;
	private final TextView title;
	private final TextView status;
	private final ProgressBar progress;
	private final Button action;
	private JSONObject manifest;
	private File apk;
	/**
	 * Volatile because the download's isCancelled() reads it on the worker.
	 */
	private volatile boolean destroyed;
	private boolean resumed;
	private boolean externalReturned;
	private boolean permissionRequested;
	private boolean busy;
	private boolean userDeferred;
	private volatile boolean authReady;
	/**
	 * Bumped by each background job, deferral, confirmed install and destroy(); worker posts
	 * compare it with the value they captured.
	 */
	private volatile long revision;
	/**
	 * Last session generation handled; -1 matches no generation, so the next resume() rechecks
	 * unless another branch applies first.
	 */
	private long session = -1L;

	/**
	 * The post rechecks active and resumed, because the gate may have paused or been replaced
	 * before the main thread runs it.
	 */
	static void signal(JSONObject found) {
		StartupUpdateGate current = active;
		if (current != null) current.ui.post(() -> {
			if (active == current && current.resumed) current.offer(found);
		});
	}

	StartupUpdateGate(Activity activity, FrameLayout root, Listener listener) {
		this.activity = activity;
		this.listener = listener;
		state = new StateStore(activity);
		// A missing stored requirement reads as 0, so it never exceeds VERSION_CODE.
		policy = new StartupUpdatePolicy(
			BuildConfig.VERSION_CODE, state.prefs.getLong("update.requiredCode", 0L));
		pane = new ScrollView(activity);
		pane.setTag("startup-update-gate");
		pane.setFillViewport(true);
		pane.setBackgroundColor(0xFF080E25);
		// Clickable and focusable so touches and key focus do not reach the catalog underneath.
		pane.setClickable(true);
		pane.setFocusableInTouchMode(true);
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(Gravity.CENTER);
		column.setPadding(dp(48), dp(28), dp(48), dp(28));
		pane.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		TextView brand = new TextView(activity);
		brand.setText("Octo Film");
		brand.setTextColor(0xFFBEC6FF);
		brand.setTextSize(20);
		column.addView(brand);
		title = new TextView(activity);
		title.setTextColor(Color.WHITE);
		title.setTextSize(26);
		title.setGravity(Gravity.CENTER);
		title.setPadding(0, dp(20), 0, dp(12));
		column.addView(title);
		status = new TextView(activity);
		status.setTextColor(0xFFC0C6D8);
		status.setTextSize(17);
		status.setGravity(Gravity.CENTER);
		status.setMaxWidth(dp(620));
		column.addView(status);
		progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		progress.setMax(100);
		LinearLayout.LayoutParams progressLayout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(8));
		progressLayout.topMargin = dp(24);
		column.addView(progress, progressLayout);
		action = new Button(activity);
		action.setTag("startup-update-retry");
		action.setAllCaps(false);
		action.setFocusableInTouchMode(true);
		action.setTextSize(18);
		action.setMinHeight(dp(56));
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(58));
		buttonLayout.topMargin = dp(24);
		column.addView(action, buttonLayout);
		action.setPadding(dp(24), 0, dp(24), 0);
		action.setTextColor(0xFF10152A);
		action.setOnClickListener((unused) -> retry());
		action.setOnFocusChangeListener((unused, focused) -> buttonBackground(focused));
		buttonBackground(false);
		root.addView(pane, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		// Only shows the checking screen; no check starts until resume() or requireCheck() is
		// called.
		show("Проверяем версию",
			"Для входа нужна актуальная версия приложения.",
			true, null);
	}

	/**
	 * Converts density-independent units to pixels, e.g. density 2.0 turns dp(48) into 96 and
	 * density 1.5 turns dp(8) into 12.
	 */
	private int dp(int value) {
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	/**
	 * Builds a fresh drawable on each focus change: lighter fill plus a 2dp white outline when
	 * focused.
	 */
	private void buttonBackground(boolean focused) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(focused ? 0xFFD6DCFF : 0xFFB9C3FF);
		background.setCornerRadius(dp(16));
		if (focused) background.setStroke(dp(2), Color.WHITE);
		action.setBackground(background);
	}

	/** The catalog may continue at the latest policy value; otherwise it waits for this gate. */
	boolean allowed() {
		// The stored required code is read again here, so a code above VERSION_CODE written after the
		// policy allowed entry still blocks the catalog.
		return policy.allowed() && authReady
			&& state.prefs.getLong("update.requiredCode", 0L) <= BuildConfig.VERSION_CODE;
	}

	void authDone() {
		authReady = true;
		// If the policy is not yet allowed, accept() calls finishCurrent() later once the check
		// succeeds.
		if (policy.allowed()) finishCurrent();
	}

	private void finishCurrent() {
		long required = state.prefs.getLong("update.requiredCode", 0L);
		// A stored requirement above VERSION_CODE overrides an allowed policy result and turns it into an
		// error the user must retry.
		if (required > BuildConfig.VERSION_CODE) {
			policy.remember(required);
			fail("Обнаружена новая обязательная версия. Повторите проверку обновления.",
				"Проверить обновление");
		}
		else if (!authReady) {
			show("Проверяем вход", "Подтверждаем сохранённый сеанс…", true, null);
		}
		else {
			// The only place the pane is hidden.
			pane.setVisibility(View.GONE);
			listener.current();
		}
	}

	/** Blocks the catalog again if it was open and forces a fresh check on the next resume. */
	void invalidate() {
		if (allowed()) {
			policy.checking();
			pane.setVisibility(View.VISIBLE);
			listener.blocked();
			show("Проверяем версию",
				"Проверяем обновления перед новым сеансом.", true, null);
		}
		// Reset even when the catalog was already blocked, so the next resume() sees a changed
		// session.
		session = -1L;
	}

	/** Continues any pending update step, or re-checks when the session changed. */
	void resume(long currentSession) {
		resumed = true;
		active = this;
		// Branch order matters: an external return is handled first, then pending permission and
		// install steps, then a running job, then a known required update, and only then a session
		// change.
		if (externalReturned) {
			// Back from settings or the installer; an error already shown stays on screen.
			externalReturned = false;
			session = currentSession;
			if (policy.state() == StartupUpdatePolicy.State.ERROR) return;
		}
		if (policy.state() == StartupUpdatePolicy.State.PERMISSION) {
			session = currentSession;
			// Set only when settings were opened, so a grant now goes straight to install() and a
			// refusal ends in a deferral.
			if (permissionRequested) {
				permissionRequested = false;
				if (activity.getPackageManager().canRequestPackageInstalls()) install();
				else defer("Разрешение на установку не выдано. Для продолжения завершите обновление.",
					"Разрешить установку");
			} else install();
			return;
		}
		if (policy.state() == StartupUpdatePolicy.State.INSTALLING) {
			session = currentSession;
			defer("Установка не завершена. Каталог откроется после обновления приложения.",
				"Повторить установку");
			return;
		}
		// A running job keeps going; only the session is updated.
		if (busy) session = currentSession;
		else if (policy.state() == StartupUpdatePolicy.State.REQUIRED && manifest != null) {
			session = currentSession;
			download();
		}
		else if (session != currentSession || policy.allowed() && !allowed()) {
			session = currentSession;
			check();
		}
	}

	void pause() {
		resumed = false;
		// Clearing active makes later signal() calls do nothing for this gate.
		if (active == this) active = null;
	}

	void requireCheck() {
		// Skipped while busy or after the user deferred; otherwise it checks unless the state is
		// CURRENT and no stored requirement exceeds VERSION_CODE.
		if (!busy && !userDeferred
			&& (policy.state() != StartupUpdatePolicy.State.CURRENT
			|| state.prefs.getLong("update.requiredCode", 0L) > BuildConfig.VERSION_CODE)) check();
	}

	void retry() {
		if (destroyed || busy) return;
		externalReturned = false;
		userDeferred = false;
		// With a downloaded APK and its manifest kept, only the install is repeated, not the
		// download.
		if (apk != null && manifest != null) install();
		else check();
	}

	private void check() {
		if (destroyed || busy) return;
		// The new revision cancels any running download through isCancelled() and drops its
		// pending posts.
		final long request = ++revision;
		busy = true;
		userDeferred = false;
		// Sign-in readiness is reset on every check, so authDone() must run again before the
		// catalog can open.
		authReady = false;
		apk = null;
		policy.checking();
		listener.blocked();
		listener.checking();
		show("Проверяем версию",
			"Проверяем обновления. Вход и история сохраняются.",
			true,
			null);
		io.execute(() -> {
			try {
				// A failure in either the transport or validation lands in the catch block below.
				JSONObject candidate = UpdatePolicy.validate(
					transport.check(activity),
					activity.getPackageName(), UpdateManager.installed(activity),
					Build.VERSION.SDK_INT, BuildConfig.UPDATE_BASE);
				ui.post(() -> {
					if (destroyed || request != revision) return;
					busy = false;
					accept(candidate);
				});
			} catch (Exception e) {
				ui.post(() -> {
					if (destroyed || request != revision) return;
					busy = false;
					AppPresence.report(activity, "update", "check_failed");
					fail("Не удалось подтвердить актуальность версии. Проверьте интернет и повторите попытку.",
						"Повторить проверку");
				});
			}
		});
	}

	void offer(JSONObject found) {
		// optLong gives 0 for a missing versionCode, so such a manifest is never above the
		// installed code and is ignored.
		if (!destroyed && !userDeferred
			&& found.optLong("versionCode") > UpdateManager.installed(activity) && !busy) accept(found);
	}

	private void accept(JSONObject found) {
		manifest = found;
		long required = found.optLong("versionCode");
		// A missing minSdk defaults to Integer.MAX_VALUE and makes the update incompatible; minSdk
		// 26 on SDK 30 is compatible.
		int minimumSdk = found.optInt("minSdk", Integer.MAX_VALUE);
		boolean compatible = minimumSdk <= Build.VERSION.SDK_INT;
		policy.remember(UpdateManager.rememberRequired(activity, required));
		if (policy.accept(required, compatible)) {
			// finishCurrent() still checks the stored requirement and sign-in before opening the
			// catalog.
			finishCurrent();
			return;
		}
		listener.blocked();
		if (policy.state() == StartupUpdatePolicy.State.ERROR) {
			fail(!compatible
				? "Новая версия требует более свежий Android. Обновите систему или обратитесь в поддержку."
				: "Сервер не подтвердил обязательную версию. Повторите проверку позже.", "Повторить проверку");
			return;
		}
		show("Нужно обновить Octo Film",
			"Новая версия " + found.optString("versionName")
				+ ". Скачиваем её автоматически; Android попросит подтвердить установку.", true, null);
		// When not resumed, resume() starts the download if the state is REQUIRED and the manifest
		// is kept.
		if (resumed) download();
	}

	private void download() {
		if (destroyed || busy || manifest == null) return;
		final long request = ++revision;
		// Captured so a later accept() replacing manifest does not change what this job downloads.
		final JSONObject expected = manifest;
		busy = true;
		policy.downloading();
		listener.blocked();
		show("Обновляем Octo Film", "Подготавливаем загрузку…", false, null);
		progress.setProgress(0);
		io.execute(() -> {
			try {
				File downloaded = transport.download(activity, expected, new UpdateManager.Progress() {
					@Override
					public void changed(int percent, String message) {
						ui.post(() -> {
							if (destroyed || request != revision) return;
							progress.setIndeterminate(false);
							progress.setProgress(percent);
							status.setText(message);
						});
					}
					@Override
					public boolean isCancelled() {
						return destroyed || request != revision;
					}
				});
				ui.post(() -> {
					if (destroyed || request != revision) return;
					busy = false;
					apk = downloaded;
					// The state is moved on before install() so a resume() after a pause routes to
					// install().
					policy.permission();
					if (resumed) install();
					else show("Обновление скачано", "Вернитесь в Octo Film, чтобы завершить установку.",
						false, "Продолжить установку");
				});
			} catch (Exception e) {
				ui.post(() -> {
					if (destroyed || request != revision) return;
					busy = false;
					apk = null;
					AppPresence.report(activity, "update", "download_failed");
					fail("Не удалось скачать или проверить обновление. Повторите попытку.",
						"Повторить обновление");
				});
			}
		});
	}

	private void install() {
		if (destroyed || busy || apk == null) return;
		// Only marks the state; resume() calls install() again when the activity returns.
		if (!resumed) {
			policy.permission();
			return;
		}
		if (!activity.getPackageManager().canRequestPackageInstalls()) {
			// Lets the next resume() or result() tell a granted permission from a refused one.
			permissionRequested = true;
			policy.permission();
			show("Разрешите обновление",
				"В настройках Android разрешите установку приложений из Octo Film, затем вернитесь сюда.",
				false, "Разрешить установку");
			try {
				activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					Uri.parse("package:" + activity.getPackageName())), PERMISSION_REQUEST);
			} catch (Exception e) {
				fail("Не удалось открыть настройки Android. Разрешите установку обновлений из Octo Film в настройках устройства.",
					"Повторить");
			}
			return;
		}
		// If the activity resumes without an installer result, resume() sees INSTALLING and defers
		// with a retry button.
		policy.installing();
		show("Завершите обновление", "Подтвердите установку в системном окне Android. Отмена не откроет старую версию.",
			false, null);
		try {
			UpdateManager.install(activity, apk, INSTALL_REQUEST);
		} catch (Exception e) {
			AppPresence.report(activity, "update", "installer_failed");
			fail("Не удалось открыть установщик Android. Повторите попытку.", "Повторить установку");
		}
	}

	/**
	 * Returns true when the request code belongs to this gate, false so the caller can handle
	 * others.
	 */
	boolean result(int requestCode, int resultCode) {
		if (requestCode == PERMISSION_REQUEST) {
			externalReturned = true;
			permissionRequested = false;
			if (!activity.getPackageManager().canRequestPackageInstalls()) {
				// Recording the current generation stops the following resume() from rechecking
				// only because the session changed.
				session = AppSession.generation();
				defer("Разрешение на установку не выдано. Для продолжения завершите обновление.",
					"Разрешить установку");
			}
			return true;
		}
		if (requestCode != INSTALL_REQUEST) return false;
		externalReturned = true;
		session = AppSession.generation();
		// A confirmed install with no stored requirement above VERSION_CODE starts a fresh check; revision
		// is bumped and busy cleared first so check() is not refused.
		if (resultCode == Activity.RESULT_OK
			&& BuildConfig.VERSION_CODE >= state.prefs.getLong("update.requiredCode", 0L)) {
			revision++;
			busy = false;
			externalReturned = false;
			check();
		}
		else defer(resultCode == Activity.RESULT_OK
			? "Обновление установлено. Закройте и снова откройте Octo Film."
			: "Установка не завершена. Каталог откроется после обновления приложения.",
			"Повторить установку");
		return true;
	}

	private void defer(String message, String action) {
		// Drops pending worker posts and clears busy so retry() is not refused; userDeferred stops
		// offer() and requireCheck() until the user retries.
		revision++;
		busy = false;
		userDeferred = true;
		fail(message, action);
	}

	private void fail(String message, String buttonText) {
		// Every failure path blocks the catalog and shows a retry button.
		policy.fail();
		listener.blocked();
		show("Обновление необходимо", message, false, buttonText);
	}

	private void show(String heading, String message, boolean indeterminate, String buttonLabel) {
		pane.setVisibility(View.VISIBLE);
		title.setText(heading);
		status.setText(message);
		progress.setIndeterminate(indeterminate);
		// During a download the bar stays visible in determinate mode because busy is true.
		progress.setVisibility(indeterminate || busy ? View.VISIBLE : View.GONE);
		action.setVisibility(buttonLabel == null ? View.GONE : View.VISIBLE);
		// Without a button the pane itself takes focus, so key focus cannot land on the blocked
		// catalog.
		pane.setFocusableInTouchMode(buttonLabel == null);
		pane.setFocusable(buttonLabel == null);
		if (buttonLabel != null) {
			action.setText(buttonLabel);
			action.requestFocus();
		} else pane.requestFocus();
	}

	void destroy() {
		destroyed = true;
		if (active == this) active = null;
		// Together with destroyed, the bump makes in-flight posts return early; shutdownNow
		// interrupts the worker and removeCallbacksAndMessages drops queued posts, including those
		// from signal().
		revision++;
		io.shutdownNow();
		ui.removeCallbacksAndMessages(null);
	}
}

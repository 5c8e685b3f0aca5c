/*
 * The host's part of the start command (stubs/start), not a test: starts the stub server, launches
 * MainActivity in Robolectric on a device that is online and allows notifications, then takes the
 * steps in -Dapp.steps ("|" between them) in order: the text of a control to press, hint=value to
 * type, "Назад" (or "Назад Назад", two quick presses), result=ok / result=cancel to answer a system
 * screen, ждать=N to let N seconds pass, "работа" to let the periodic work's intervals pass, or
 * "уведомление" to tap the newest notification. It prints the visible screen after each step and
 * saves it as target/screen-N.png.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    private ActivityController<? extends Activity> mainController;
    private ActivityController<? extends Activity> controller;
    private Activity main;
    private Activity current;
    private ShadowActivity.IntentForResult pending;
    private int shots;

    @Test public void run() throws Exception {
        StubServer.start();
        KeyStoreStandIn.install();
        device();
        mainController = controller = Robolectric.buildActivity(Class.forName("ru.bratator.zfilm.MainActivity")
                .asSubclass(Activity.class)).setup();
        main = current = controller.get();
        show("Старт");
        for (String step : System.getProperty("app.steps", "").split("\\|")) {
            if (step.isBlank()) continue;
            try {
                step(step.trim());
            } catch (IllegalArgumentException missing) {
                System.out.println("!!!! " + missing.getMessage());
                return;
            }
            show(step.trim());
        }
    }

    /** The installed app's package, a connected network that Android has validated, and notifications allowed. */
    private static void device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceStandIn.packages(app);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void step(String step) throws Exception {
        if (step.matches("Назад( Назад)*")) for (String press : step.split(" ")) current.onBackPressed();
        else if (step.startsWith("ждать=")) {
            for (long passed = 0; passed < Long.parseLong(step.substring(6)) * 1000; passed += 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
        } else if (step.equals("работа")) {
            // Each periodic work's interval passes; WorkManager then runs what has come due, as when the
            // app's process comes back.
            WorkManagerImpl work = WorkManagerImpl.getInstance(current);
            work.getWorkTaskExecutor().executeOnBackgroundThread(() -> {
                WorkSpecDao specs = work.getWorkDatabase().workSpecDao();
                for (String id : specs.getAllUnfinishedWork()) {
                    WorkSpec spec = specs.getWorkSpec(id);
                    if (spec.isPeriodic()) specs.setPeriodStartTime(id, spec.periodStartTime - spec.intervalDuration);
                }
                work.rescheduleEligibleWork();
            });
        } else if (step.equals("уведомление")) {
            StatusBarNotification newest = null;
            for (StatusBarNotification posted : notifications().getActiveNotifications())
                if (newest == null || posted.getPostTime() >= newest.getPostTime()) newest = posted;
            if (newest == null) throw new IllegalArgumentException("Нет уведомлений");
            if ((newest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0)
                notifications().cancel(newest.getTag(), newest.getId());
            newest.getNotification().contentIntent.send();
        } else if (step.startsWith("result=")) {
            if (pending == null) throw new IllegalArgumentException("Нет системного экрана: " + step);
            boolean ok = step.equals("result=ok");
            // The user allowed installs from this app in Android's settings.
            if (ok && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(pending.intent.getAction()))
                shadowOf(current.getPackageManager()).setCanRequestPackageInstalls(true);
            shadowOf(current).receiveResult(pending.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            pending = null;
            controller.resume();
        } else if (step.contains("=")) {
            EditText field = find(current.getWindow().getDecorView(), step.substring(0, step.indexOf('=')), true);
            if (field == null) throw new IllegalArgumentException("Нет поля: " + step);
            field.setText(step.substring(step.indexOf('=') + 1));
        } else {
            TextView control = find(current.getWindow().getDecorView(), step, false);
            if (control == null) throw new IllegalArgumentException("Нет элемента: " + step);
            control.performClick();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends TextView> T find(View view, String label, boolean field) {
        if (!view.isShown()) return null;
        if (view instanceof EditText edit && field && label.equals(String.valueOf(edit.getHint()))) return (T) edit;
        if (view instanceof TextView text && !field && !(view instanceof EditText)
                && label.equals(text.getText().toString().trim())) return (T) text;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), label, field);
                if (found != null) return found;
            }
        return null;
    }

    private void show(String step) throws Exception {
        String screen = settle();
        System.out.println("==== " + step + " ====");
        System.out.print(screen);
        try {
            View decor = current.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen-" + (++shots) + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable ignored) {
            // Native graphics are not available on every machine.
        }
    }

    /** Lets the main looper and background work run until the screen stops changing and shows no "…". */
    private String settle() throws Exception {
        String last = null;
        int stable = 0;
        for (int round = 0; round < 300 && (stable < 20 || last.contains("…\n")); round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            follow();
            String now = text(current.getWindow().getDecorView(), new StringBuilder()).toString();
            stable = now.equals(last) ? stable + 1 : 0;
            last = now;
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            ShadowToast.reset();
            last += "(" + toast + ")\n";
        }
        for (StatusBarNotification posted : notifications().getActiveNotifications())
            last += "[уведомление: " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " — " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) + "]\n";
        if (pending != null) last += "[системный экран: " + pending.intent.getAction() + "; result=ok или result=cancel]\n";
        if (current.isFinishing()) last += "[приложение закрыто]\n";
        return last;
    }

    /** Opens the app's own activities that were started, and remembers a system screen. */
    private void follow() {
        Intent next = shadowOf(current).peekNextStartedActivity();
        if (next == null) {
            // A finished screen always leads back to MainActivity here, whereas Android returns to
            // whichever activity lay below it.
            if (current != main && current.isFinishing()) toMain();
            return;
        }
        ComponentName component = next.getComponent();
        if (component != null && component.getPackageName().equals(current.getPackageName())) {
            shadowOf(current).getNextStartedActivity();
            if (component.getClassName().equals(main.getClass().getName())) {
                // CLEAR_TOP and SINGLE_TOP: the screen above closes and MainActivity takes the intent.
                if (current != main) toMain();
                // Intent flags are not read here: every intent for MainActivity reaches the
                // existing instance through newIntent, while Android starts a new instance unless
                // the flags or the launch mode say otherwise.
                mainController.newIntent(next);
                return;
            }
            try {
                // Only pause() is called on MainActivity, whereas Android would also stop an
                // activity that a full-screen one covers.
                mainController.pause();
                controller = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), next).setup();
                current = controller.get();
            } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        } else {
            ShadowActivity.IntentForResult result = shadowOf(current).getNextStartedActivityForResult();
            // A system screen covers the app until it is answered.
            if (result != null) {
                pending = result;
                controller.pause();
            } else shadowOf(current).getNextStartedActivity();
        }
    }

    /** Closes the screen above MainActivity and goes back to it. */
    private void toMain() {
        controller.pause().stop().destroy();
        controller = mainController.resume();
        current = main;
    }

    private NotificationManager notifications() {
        return main.getSystemService(NotificationManager.class);
    }

    public static StringBuilder text(View view, StringBuilder out) {
        if (!view.isShown()) return out;
        if (view instanceof EditText edit) out.append("[").append(edit.getHint()).append("=").append(edit.getText()).append("]\n");
        else if (view instanceof CheckBox box) out.append(box.isChecked() ? "[x] " : "[ ] ").append(box.getText()).append("\n");
        else if (view instanceof TextView text && text.isClickable()) out.append("[").append(text.getText()).append("]\n");
        else if (view instanceof TextView text && text.length() > 0) out.append(text.getText()).append("\n");
        else if (view instanceof WebView web && web.getAlpha() > 0) out.append("[сайт: ").append(web.getUrl()).append("]\n");
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) text(group.getChildAt(i), out);
        return out;
    }
}

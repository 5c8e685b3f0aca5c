/*
 * Checks the update flow against the stub server, and checks the two policy classes directly.
 * StubServer.updates is a static folder path that decides which manifests the server offers.
 * defaults() resets it before every test, and a test may point it at an empty folder or at a copy
 * made by newer() with one manifest field changed. Screen tests launch MainActivity through
 * Screens and wait for its text, the worker test runs doWork by hand, and the policy tests use
 * fixed version numbers.
 */
package ru.bratator.zfilm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bratator.zfilm.Screens.launch;
import static ru.bratator.zfilm.Screens.press;
import static ru.bratator.zfilm.Screens.waitFor;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.DeviceStandIn;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void defaults() {
        // Being static, a folder set by one test would otherwise carry over to the next.
        StubServer.updates = Path.of("stubs/data/updates");
    }

    /** A copy of the folder with a newer version, its manifest changed by one field. */
    private static Path newer(String field, Object value) throws Exception {
        // Only the APK and the stable manifest of update-126 are copied; a null field leaves the
        // manifest as it is, so newer(null, null) offers a valid update to 126.
        Path folder = Files.createTempDirectory("updates");
        Files.createDirectories(folder.resolve("manifests"));
        Files.createDirectories(folder.resolve("apk"));
        Path source = Path.of("stubs/data/update-126");
        Files.copy(source.resolve("apk/zfilm-126.apk"), folder.resolve("apk/zfilm-126.apk"));
        JSONObject manifest = new JSONObject(Files.readString(source.resolve("manifests/stable.json")));
        if (field != null) manifest.put(field, value);
        Files.writeString(folder.resolve("manifests/stable.json"), manifest.toString());
        return folder;
    }

    @Test public void currentVersionOpensTheCatalog() throws Exception {
        MainActivity activity = launch();
        View gate = activity.getWindow().getDecorView().findViewWithTag("startup-update-gate");
        // The gate is found by its tag, and its becoming GONE means the check let the app through;
        // the brackets in [Настройки] are how AppRunner.text prints a clickable control.
        waitFor(() -> gate.getVisibility() == View.GONE, () -> Screens.screen(activity));
        assertTrue(Screens.screen(activity).contains("[Настройки]"));
    }

    @Test public void failedCheckKeepsTheGateClosed() throws Exception {
        // An empty temporary folder holds no manifests, so the check cannot succeed and the gate
        // must show the error and the retry control.
        StubServer.updates = Files.createTempDirectory("empty");
        MainActivity activity = launch();
        waitFor(activity, "Не удалось подтвердить актуальность версии");
        waitFor(activity, "Повторить проверку");
    }

    @Test public void mandatoryUpdateReachesTheInstaller() throws Exception {
        StubServer.updates = newer(null, null);
        DeviceStandIn.packages(app);
        // With installs from this app already allowed, the first screen started for a result is
        // expected to be the installer itself.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        // A one-element array lets the lambda keep the intent it found, because
        // getNextStartedActivityForResult removes that intent from the shadow's queue.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null, () -> Screens.screen(activity));
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started[0].intent.getAction());
        assertEquals(StartupUpdateGate.INSTALL_REQUEST, started[0].requestCode);
        assertTrue(started[0].intent.getData().toString().startsWith("content://ru.bratator.zfilm.files/updates/zfilm-126.apk"));
    }

    @Test public void wrongHashFailsTheDownload() throws Exception {
        // Sixty-four hex characters have the length of a SHA-256 digest, so the manifest stays
        // well formed while its hash differs from the stub APK's; the catalog must stay hidden
        // afterwards.
        StubServer.updates = newer("apkSha256", "ab".repeat(32));
        DeviceStandIn.packages(app);
        MainActivity activity = launch();
        waitFor(activity, "Не удалось скачать или проверить обновление");
        assertFalse(Screens.screen(activity).contains("[Настройки]"));
    }

    @Test public void workerNotifiesOncePerVersion() throws Exception {
        launch();
        // launch() alone must leave the unique work "zfilm-updates" enqueued; the worker is then
        // run by hand rather than by WorkManager.
        WorkInfo schedule = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zfilm-updates").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, schedule.getState());
        StubServer.updates = newer(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Both runs see the same version 126, so a count of exactly one notification shows that
        // the second run does not notify again.
        for (int run = 0; run < 2; run++) {
            // Hand-built parameters with no input and the synchronous executor Runnable::run let
            // doWork run on this thread.
            UpdateWorker worker = new UpdateWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(),
                    new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null));
            assertTrue(worker.doWork() instanceof ListenableWorker.Result.Success);
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(opened.getBooleanExtra("showUpdates", false));
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test public void updatesSectionChecksThePreviewChannel() throws Exception {
        MainActivity activity = launch(new Intent().putExtra("showUpdates", true));
        waitFor(activity, "Проверить обновления");
        // The preview channel is chosen before checking; the expected message says the installed
        // version is newer than what that channel offers.
        press(activity, "Предварительный");
        press(activity, "Проверить обновления");
        waitFor(activity, "Установлена более новая версия. Ожидаем выпуск в выбранном канале.");
        assertEquals("preview", new StateStore(app).get("channel", ""));
    }

    private static JSONObject manifest() throws Exception {
        return new JSONObject(Files.readString(Path.of("stubs/data/update-126/manifests/stable.json")));
    }

    @Test public void updatePolicyRejectsUnsafeManifests() throws Exception {
        // Each pair breaks one rule while the rest of the manifest stays valid: a fractional or
        // string versionCode, another schemaVersion, minSdk 0, another application id, another
        // host, plain http, a malformed hash, and a size of 300 MiB (314,572,800 bytes).
        Object[][] broken = {{"versionCode", 126.5}, {"versionCode", "126"}, {"schemaVersion", 2}, {"minSdk", 0},
                {"applicationId", "other.app"}, {"apkUrl", "https://elsewhere.example/a.apk"},
                {"apkUrl", "http://updates.example/a.apk"}, {"apkSha256", "xyz"}, {"apkSizeBytes", 300L * 1024 * 1024}};
        for (Object[] change : broken) {
            // manifest() reads the file afresh, so each case carries only its own change.
            JSONObject value = manifest().put((String) change[0], change[1]);
            // The field name is the assertion message, so a case that is wrongly accepted is named
            // in the failure.
            assertThrows(String.valueOf(change[0]), IllegalArgumentException.class, () ->
                    UpdatePolicy.validate(value, "ru.bratator.zfilm", 125, 35, "https://updates.example"));
        }
        JSONObject input = manifest();
        JSONObject newer = UpdatePolicy.validate(input, "ru.bratator.zfilm", 125, 35, "https://updates.example");
        assertTrue(newer.getBoolean("available"));
        // validate returns a new object and leaves its input without the added fields.
        assertFalse(input.has("available"));
        JSONObject same = UpdatePolicy.validate(input, "ru.bratator.zfilm", 126, 35, "https://updates.example");
        assertEquals("Установлена актуальная версия", same.getString("message"));
        // put changes input itself: minSdk 36 is above the device's 35, so the newer version is
        // not offered.
        JSONObject old = UpdatePolicy.validate(input.put("minSdk", 36), "ru.bratator.zfilm", 125, 35, "https://updates.example");
        assertFalse(old.getBoolean("available"));
        assertEquals("Новая версия требует более свежий Android", old.getString("message"));
    }

    @Test public void startupPolicyStates() {
        // Installed version 125 with a negative cached requirement: an offer of 125 itself is
        // accepted and the app may open.
        StartupUpdatePolicy current = new StartupUpdatePolicy(125, -3);
        assertTrue(current.accept(125, false));
        assertTrue(current.allowed());
        StartupUpdatePolicy required = new StartupUpdatePolicy(125, 0);
        // A newer offer with true as its second argument is refused and leaves the state REQUIRED;
        // the same offer with false gives ERROR.
        assertFalse(required.accept(126, true));
        assertEquals(StartupUpdatePolicy.State.REQUIRED, required.state());
        StartupUpdatePolicy incompatible = new StartupUpdatePolicy(125, 0);
        assertFalse(incompatible.accept(126, false));
        assertEquals(StartupUpdatePolicy.State.ERROR, incompatible.state());
        // A cached requirement above the offered version cannot be met by it.
        StartupUpdatePolicy behind = new StartupUpdatePolicy(125, 128);
        assertFalse(behind.accept(127, true));
        assertEquals(StartupUpdatePolicy.State.ERROR, behind.state());
        // remember(100) leaves the higher requirement of 128 in place.
        behind.remember(100);
        assertEquals(128, behind.required());
        StartupUpdatePolicy broken = new StartupUpdatePolicy(125, 0);
        // An offered version of 0 is refused with ERROR.
        assertFalse(broken.accept(0, true));
        assertEquals(StartupUpdatePolicy.State.ERROR, broken.state());
    }
}

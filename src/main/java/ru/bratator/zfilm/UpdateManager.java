/*
 * Checks a per-channel JSON manifest for a newer build, notifies the user once per version,
 * downloads and verifies the APK, and hands it to the system installer. A manifest object flows
 * through three steps: check fetches and validates it, notifyUpdate or the UI shows it, and
 * download re-validates that same object before streaming, hashing and signature-checking the
 * file. Only then does install receive the File that download returned. StateStore preferences are
 * shared across calls: "channel" selects the manifest, "notifiedVersion" suppresses repeat
 * notifications, and "update.requiredCode" holds the highest required code. The cache folder
 * "updates" holds the partial and finished APKs.
 */
package ru.bratator.zfilm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateManager {
    static final String CHANNEL = "app_updates";

    /**
     * Callback for download. changed fires only when the whole-number percent moves. isCancelled
     * is polled before each buffer is written and once more after the stream ends, and by default
     * it never cancels.
     */
    interface Progress {
        void changed(int percent, String status);
        default boolean isCancelled() { return false; }
    }

    /**
     * Reads the running package's version code: the long form on API 28+, the int field before
     * that. On any failure it falls back to the build-time VERSION_CODE.
     */
    static long installed(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) { return BuildConfig.VERSION_CODE; }
    }

    // Keeps the highest required version code seen so far.
    static synchronized long rememberRequired(Context context, long required) {
        // Being synchronized on the class, two concurrent callers cannot both read the old value
        // and lose the larger one. For example, with 120 stored and 115 passed, 120 is kept and
        // returned; an absent key counts as 0.
        StateStore state = new StateStore(context);
        long stored = Math.max(state.prefs.getLong("update.requiredCode", 0), required);
        state.prefs.edit().putLong("update.requiredCode", stored).apply();
        return stored;
    }

    static JSONObject check(Context context) throws Exception {
        // Any stored value other than "preview", including an unknown one, maps to "stable", so
        // only two manifest URLs are ever built.
        String channel = new StateStore(context).get("channel", "stable");
        if (!channel.equals("preview")) channel = "stable";
        String url = BuildConfig.UPDATE_BASE + "/manifests/" + channel + ".json";
        // Sends a no-cache header, a 128 * 1024 = 131072 argument and the host name taken from
        // UPDATE_BASE along with the URL.
        Net.Response response = Net.get(url, Map.of("Cache-Control", "no-cache"), 128 * 1024,
                URI.create(BuildConfig.UPDATE_BASE).getHost());
        // Validation throws on a malformed or foreign manifest, so nothing below runs and nothing
        // is remembered. The returned copy carries the computed "available" and "message" keys.
        JSONObject value = UpdatePolicy.validate(new JSONObject(response.text),
                context.getPackageName(), installed(context), Build.VERSION.SDK_INT,
                BuildConfig.UPDATE_BASE);
        // Only version codes above VERSION_CODE are remembered and signalled to the startup gate.
        if (value.optLong("versionCode") > BuildConfig.VERSION_CODE) {
            rememberRequired(context, value.optLong("versionCode"));
            StartupUpdateGate.signal(value);
        }
        return value;
    }

    static void notifyUpdate(Context context, JSONObject value) {
        try {
            // Returns in order: nothing available, this version code was already notified, or
            // notification permission is missing on Android 13+. None of these early returns
            // records notifiedVersion, so a later run can still notify after the permission is
            // granted.
            if (!value.optBoolean("available")) return;
            StateStore state = new StateStore(context);
            String version = Long.toString(value.optLong("versionCode"));
            if (version.equals(state.get("notifiedVersion", ""))) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Re-creating a channel with an existing id is allowed, so this runs on every
            // notification.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Обновления приложения",
                    NotificationManager.IMPORTANCE_DEFAULT));
            // FLAG_UPDATE_CURRENT refreshes the extras of the reused request-code-100
            // PendingIntent. CLEAR_TOP with SINGLE_TOP delivers to an existing MainActivity
            // instead of stacking a new one.
            PendingIntent intent = PendingIntent.getActivity(context, 100, new Intent(context, MainActivity.class)
                    .putExtra("showUpdates", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The fixed id 100 makes a newer update notification replace the older one.
            manager.notify(100, new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Обновление Octo Film " + value.optString("versionName"))
                    .setContentText("Нажмите, чтобы посмотреть изменения и обновить")
                    .setContentIntent(intent).setAutoCancel(true).build());
            // Recorded only after notify succeeds; any exception skips this, leaving the version
            // eligible on the next run.
            state.set("notifiedVersion", version);
        } catch (Exception ignored) {}
    }

    static File download(Context context, JSONObject value, Progress progress) throws Exception {
        // The caller's object is validated again against the current installed version, so a stale
        // manifest for an already-installed or incompatible build is refused before any download.
        JSONObject verified = UpdatePolicy.validate(value, context.getPackageName(), installed(context),
                Build.VERSION.SDK_INT, BuildConfig.UPDATE_BASE);
        if (!verified.optBoolean("available")) throw new IOException("Эта версия уже установлена или несовместима с устройством");
        // Validation guarantees 1..250 MiB, so the percent division below never divides by zero.
        long size = value.getLong("apkSizeBytes");
        File directory = new File(context.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Не удалось создать папку загрузки");
        // Requires 20 MiB of headroom beyond the APK size.
        if (directory.getUsableSpace() < size + 20L * 1024 * 1024)
            throw new IOException("Недостаточно свободного места для обновления");
        // FileOutputStream truncates, so a leftover partial file from an earlier attempt is
        // overwritten, not appended to.
        File temp = new File(directory, "download.part");
        File output = new File(directory, "zfilm-" + value.getLong("versionCode") + ".apk");
        HttpsURLConnection connection = Net.open(value.getString("apkUrl"), Map.of(),
                URI.create(BuildConfig.UPDATE_BASE).getHost());
        try (InputStream input = connection.getInputStream(); FileOutputStream writer = new FileOutputStream(temp)) {
            byte[] buffer = new byte[32768];
            long total = 0; int lastPercent = -1;
            for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
                if (progress.isCancelled()) throw new IOException("Загрузка отменена");
                total += n;
                // Aborts before writing once the stream exceeds the declared size, so an oversized
                // body never fills the disk.
                if (total > size) throw new IOException("Размер файла не совпадает с описанием обновления");
                writer.write(buffer, 0, n);
                // Example: size 40000000 and total 10000000 give 25. The product stays in long
                // because 250 MiB * 100 exceeds the int range.
                int percent = (int)(total * 100 / size);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    progress.changed(percent, "Загружаем обновление · " + percent + "%");
                }
            }
            // Forces the bytes to disk before the file is hashed and renamed.
            writer.getFD().sync();
            if (total != size) throw new IOException("APK загрузился не полностью. Повторите попытку.");
        } finally { connection.disconnect(); }
        // Catches a cancel that arrives after the last chunk was read.
        if (progress.isCancelled()) throw new IOException("Загрузка отменена");
        progress.changed(100, "Проверяем подпись и файл…");
        String hash = Net.sha256(temp);
        // Case-insensitive, because the manifest hash may be upper or lower case.
        if (!hash.equalsIgnoreCase(value.getString("apkSha256")))
            throw new IOException("Контрольная сумма APK не совпала. Установка отменена.");
        // Verification runs on the temp file, so a rejected APK never takes the final name.
        verifyPackage(context, temp, value.getLong("versionCode"));
        // An APK already present for the same version is removed first, because renameTo onto an
        // existing target can fail.
        if (output.exists() && !output.delete()) throw new IOException("Не удалось заменить временный файл обновления");
        if (!temp.renameTo(output)) throw new IOException("Не удалось подготовить APK к установке");
        return output;
    }

    /**
     * Parses the downloaded archive and rejects it unless its package name matches, its version
     * equals the manifest's and exceeds the installed one, its minSdk fits the device, and its
     * signer set equals the installed app's.
     */
    static void verifyPackage(Context context, File apk, long expectedVersion) throws Exception {
        PackageManager pm = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo update = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
        if (update == null || !context.getPackageName().equals(update.packageName))
            throw new IOException("APK предназначен для другого приложения");
        long updateVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? update.getLongVersionCode() : update.versionCode;
        // Rejects both an APK whose code differs from the manifest and any downgrade or reinstall
        // of the current version.
        if (updateVersion != expectedVersion || updateVersion <= installed(context))
            throw new IOException("Номер версии внутри APK не совпадает с обновлением");
        // When the archive yields no applicationInfo, the minSdk check is skipped.
        if (update.applicationInfo != null && update.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new IOException("Обновление несовместимо с версией Android");
        Signature[] updateSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (update.signingInfo == null ? null : update.signingInfo.getApkContentsSigners())
                : update.signatures;
        Signature[] installedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (installed.signingInfo == null ? null : installed.signingInfo.getApkContentsSigners())
                : installed.signatures;
        if (updateSigners == null || installedSigners == null
                || updateSigners.length != installedSigners.length || updateSigners.length == 0)
            throw new IOException("Не удалось проверить подпись APK");
        // Certificates are compared as sets of SHA-256 hex strings, so signer order does not
        // matter. digest() resets after each call, which lets one MessageDigest be reused.
        Set<String> left = new HashSet<>(), right = new HashSet<>();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature signature : updateSigners) left.add(Net.hex(digest.digest(signature.toByteArray())));
        for (Signature signature : installedSigners) right.add(Net.hex(digest.digest(signature.toByteArray())));
        if (!left.equals(right)) throw new IOException("Подпись обновления не совпадает с установленным приложением");
    }

    static void install(Activity activity, File file, int requestCode) {
        // The authority must match a FileProvider declared by the app whose paths cover the
        // updates cache folder, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
        // EXTRA_RETURN_RESULT makes the installer report back to onActivityResult under
        // requestCode. If no activity handles ACTION_INSTALL_PACKAGE, a plain ACTION_VIEW of the
        // APK MIME type is tried with the same code.
        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(uri)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { activity.startActivityForResult(install, requestCode); }
        catch (ActivityNotFoundException e) {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), requestCode);
        }
    }

    /**
     * Variant with no result callback: always opens the APK through ACTION_VIEW.
     */
    static void install(Activity activity, File file) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}

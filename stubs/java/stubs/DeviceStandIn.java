/*
 * Stand-in for what a device's package manager reads and Robolectric's does not: the installed
 * app's signing certificate, and the package, version and signer of a downloaded update APK.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

public final class DeviceStandIn {
    /** Signs the installed app; each APK the update host then serves is described as downloaded. */
    public static void packages(Context context) throws Exception {
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature("zfilm-release".getBytes(StandardCharsets.UTF_8))});
        PackageManager manager = context.getPackageManager();
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
        installed.signingInfo = signing;
        shadowOf(manager).installPackage(installed);
        String part = new File(context.getCacheDir(), "updates/download.part").getAbsolutePath();
        StubServer.served = url -> {
            // The version is the one of the manifest whose apkUrl names the served file.
            try (DirectoryStream<Path> manifests = Files.newDirectoryStream(StubServer.updates.resolve("manifests"), "*.json")) {
                for (Path manifest : manifests) {
                    JSONObject value = new JSONObject(Files.readString(manifest));
                    if (!url.equals(value.optString("apkUrl"))) continue;
                    PackageInfo update = new PackageInfo();
                    update.packageName = context.getPackageName();
                    update.setLongVersionCode(value.getLong("versionCode"));
                    update.signingInfo = signing;
                    shadowOf(manager).setPackageArchiveInfo(part, update);
                }
            }
        };
    }
}

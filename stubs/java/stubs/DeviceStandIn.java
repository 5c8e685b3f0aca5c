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
import java.nio.file.Files;

import org.json.JSONObject;

public final class DeviceStandIn {
    /** Signs the installed app and describes the APK that the update host's stable manifest names. */
    public static void packages(Context context) throws Exception {
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature("zfilm-release".getBytes(StandardCharsets.UTF_8))});
        PackageManager manager = context.getPackageManager();
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
        installed.signingInfo = signing;
        shadowOf(manager).installPackage(installed);
        File manifest = StubServer.updates.resolve("manifests/stable.json").toFile();
        if (!manifest.isFile()) return;
        PackageInfo update = new PackageInfo();
        update.packageName = context.getPackageName();
        update.setLongVersionCode(new JSONObject(Files.readString(manifest.toPath())).getLong("versionCode"));
        update.signingInfo = signing;
        shadowOf(manager).setPackageArchiveInfo(
                new File(context.getCacheDir(), "updates/download.part").getAbsolutePath(), update);
    }
}

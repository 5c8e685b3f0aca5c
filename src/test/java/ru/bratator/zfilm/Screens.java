package ru.bratator.zfilm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.AppRunner;
import stubs.KeyStoreStandIn;
import stubs.StubServer;

/** Test helpers: start the stubs, launch screens, read, press and type as a person would. */
final class Screens {
    static MainActivity launch() throws Exception { return launch(new Intent()); }

    static MainActivity launch(Intent intent) throws Exception {
        StubServer.start();
        KeyStoreStandIn.install();
        // The caller's intent keeps its extras, such as showUpdates, but is pointed explicitly at
        // MainActivity.
        intent.setClassName("ru.bratator.zfilm", MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String screen(Activity activity) {
        return AppRunner.text(activity.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    static void press(Activity activity, String label) {
        TextView control = AppRunner.find(activity.getWindow().getDecorView(), label, false);
        // A missing label fails with the whole screen text in the message, which shows what was
        // there instead.
        assertNotNull(label + " in\n" + screen(activity), control);
        control.performClick();
    }

    static void type(Activity activity, String hint, String value) {
        TextView field = AppRunner.find(activity.getWindow().getDecorView(), hint, true);
        assertNotNull(hint, field);
        field.setText(value);
    }

    static void waitFor(Activity activity, String text) {
        waitFor(() -> screen(activity).contains(text), () -> text + " in\n" + screen(activity));
    }

    /** Lets the main looper and background work run until the condition holds (at most 20 s). */
    static void waitFor(BooleanSupplier condition, java.util.function.Supplier<String> what) {
        for (int round = 0; round < 400; round++) {
            // idleFor moves the main looper's clock by 50 ms and runs what came due; the real
            // sleep below gives background threads, such as calls to the stub server, time to
            // finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // The description is built only here, so the screen is read once, on timeout.
        fail("waited for " + what.get());
    }
}

/*
 * Treats two back presses within 1800 ms as an exit that finishes every activity in the task
 * affinity; a single press records its time, shows a hint and returns false.
 */
package ru.bratator.zfilm;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

final class BackPressExit {
    private static long previous;

    static boolean handle(Activity activity) {
        long now = SystemClock.elapsedRealtime();
        if (previous != 0 && now - previous < 1800) {
            previous = 0;
            activity.finishAffinity();
            return true;
        }
        previous = now;
        Toast.makeText(activity, "Ещё раз «Назад» — закрыть приложение", Toast.LENGTH_SHORT).show();
        return false;
    }
}

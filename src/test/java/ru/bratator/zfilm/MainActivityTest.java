package ru.bratator.zfilm;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void gateStandsOverTheContent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View pane = activity.getWindow().getDecorView().findViewWithTag("startup-update-gate");
        assertEquals(View.VISIBLE, pane.getVisibility());
    }
}

package ru.bratator.zfilm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class MainActivity extends Activity implements StartupUpdateGate.Listener {
    private FrameLayout root;
    private LinearLayout content;
    private SiteBrowser site;
    private StartupUpdateGate gate;
    private AppPresence presence;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        AppSession.attach(getApplication());
        root = new FrameLayout(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        site = new SiteBrowser(this, root);
        gate = new StartupUpdateGate(this, root, this);
        presence = new AppPresence(this, this::sample);
        setContentView(root);
        UpdateWorker.schedule(this);
    }

    private JSONObject sample() {
        try { return new JSONObject().put("screen", "catalog"); } catch (Exception e) { return new JSONObject(); }
    }

    @Override protected void onResume() {
        super.onResume();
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
        gate.result(requestCode, resultCode);
    }

    @Override protected void onDestroy() {
        gate.destroy();
        site.destroy();
        super.onDestroy();
    }

    @Override public void checking() { gate.authDone(); }
    @Override public void blocked() { content.setVisibility(android.view.View.GONE); }
    @Override public void current() { content.setVisibility(android.view.View.VISIBLE); }
}

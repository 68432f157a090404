package com.miderel.apps.mpa.activities;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.ui.views.AnalogButton;
import com.miderel.apps.mpa.ui.views.lcd.LcdScreen;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the main screen under Robolectric as the app does once the licence check has passed:
 * a mounted SD card with 1 GB free (Robolectric's StatFs reports no free space until told, and the
 * Engine refuses to start below 300 MB), then SequencerActivity created, resumed and shown, with
 * the engine it builds, until the engine's pad-play status is on the LCD.
 *
 * <pre>
 * SequencerScreen.returningUser(1);            // optional: skip the first-start dialogs
 * SequencerScreen screen = SequencerScreen.start();
 * screen.tap(screen.button(R.id.mode));        // touches go through the activity
 * screen.tap(screen.panelButton(1100));        // a settings-panel button by its engine message
 * screen.await("menu", () -&gt; ...);            // runs the engine and the main looper meanwhile
 * screen.lcd();                                // the main LCD's text, one line per row
 * screen.close();                              // in @After: finishes and disposes the engine
 * </pre>
 */
public final class SequencerScreen {
    public interface Condition {
        boolean holds() throws Exception;
    }

    public final ActivityController<SequencerActivity> controller;
    public final SequencerActivity activity;

    private SequencerScreen(ActivityController<SequencerActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** A mounted SD card with 1 GB free. */
    public static void sdCard() {
        sdCard(1024);
    }

    public static void sdCard(int freeMegabytes) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int blocks = freeMegabytes * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        // the model keeps the folder of the first card it saw: point it at this test's card
        ReflectionHelpers.setStaticField(Model.class, "storeDirectory", Engine.getRootDirectory());
    }

    /** The screen's preferences (Activity.getPreferences: named after its local class name). */
    public static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("activities.SequencerActivity", 0);
    }

    /** The build number the app ships (asset build.number). */
    public static String buildNumber() throws Exception {
        Properties properties = new Properties();
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("build.number");
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties.getProperty("build.number");
    }

    /** Preferences of a user past the first start (EULA, hello, hint) who last ran lastBuild. */
    public static void returningUser(int startsSoFar, String lastBuild) {
        preferences().edit().putBoolean("firstStart", false).putBoolean("videosToasted", true)
                .putString("lastBuild", lastBuild).putInt("startCount", startsSoFar).commit();
    }

    /** Preferences of a user past the first start who last ran this build. */
    public static void returningUser(int startsSoFar) throws Exception {
        returningUser(startsSoFar, buildNumber());
    }

    public static SequencerScreen start() throws Exception {
        sdCard();
        final SequencerScreen screen = new SequencerScreen(
                Robolectric.buildActivity(SequencerActivity.class).setup());
        screen.await("the pad status on the LCD", new Condition() {
            public boolean holds() {
                return screen.lcd().contains("PRG");
            }
        });
        return screen;
    }

    /** Lets the engine thread work off its queue and runs what reached the main looper. */
    public void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            if (activity.engine != null) {
                FutureTask<Void> done = new FutureTask<Void>(new Runnable() {
                    public void run() {
                    }
                }, null);
                activity.engine.postRunnable(done);
                done.get(10, TimeUnit.SECONDS);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        settle();
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; LCD:\n" + lcd());
            }
            Thread.sleep(20);
            settle();
        }
    }

    public AnalogButton button(int id) {
        return (AnalogButton) activity.findViewById(id);
    }

    /** The button of the shown settings panel that sends the given engine message. */
    public AnalogButton panelButton(int messageId) {
        View panel = ((ViewAnimator) activity.findViewById(com.miderel.apps.mpa.R.id.setting_panel)).getCurrentView();
        AnalogButton found = find(panel, messageId);
        if (found == null) {
            fail("no button " + messageId + " on the settings panel");
        }
        return found;
    }

    private static AnalogButton find(View view, int messageId) {
        if (view instanceof AnalogButton && ((AnalogButton) view).getMessageId() == messageId) {
            return (AnalogButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AnalogButton found = find(((ViewGroup) view).getChildAt(i), messageId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public AnalogButton pad(int number) {
        return (AnalogButton) activity.findViewById(android.R.id.content).findViewWithTag("pad" + number);
    }

    public void press(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
    }

    public void release(View view) {
        touch(view, MotionEvent.ACTION_UP);
    }

    public void tap(View view) throws Exception {
        press(view);
        release(view);
        settle();
    }

    /** A finger put on the view's middle, moved down by dy pixels (up if negative), lifted. */
    public void drag(View view, float dy) throws Exception {
        touch(view, MotionEvent.ACTION_DOWN, 0.5f, 0);
        touch(view, MotionEvent.ACTION_MOVE, 0.5f, dy);
        touch(view, MotionEvent.ACTION_UP, 0.5f, dy);
        settle();
    }

    /** A touch at the lower middle of the view, in window coordinates, through the activity. */
    private void touch(View view, int action) {
        touch(view, action, 0.8f, 0);
    }

    private void touch(View view, int action, float height, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f,
                at[1] + view.getHeight() * height + dy, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    public String lcd() {
        return lcd((LcdScreen) activity.findViewById(com.miderel.apps.mpa.R.id.lcd));
    }

    /** The text an LCD draws, one line per row. */
    public static String lcd(LcdScreen screen) {
        final Map<Float, Map<Float, String>> rows = new TreeMap<Float, Map<Float, String>>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()),
                Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (!rows.containsKey(y)) {
                    rows.put(y, new TreeMap<Float, String>());
                }
                rows.get(y).put(x, text);
            }
        };
        screen.draw(canvas);
        StringBuilder out = new StringBuilder();
        for (Map<Float, String> row : rows.values()) {
            StringBuilder line = new StringBuilder();
            for (String run : row.values()) {
                line.append(run);
            }
            out.append(line.toString().trim()).append('\n');
        }
        return out.toString();
    }

    public void close() {
        activity.finish();
        controller.pause().stop().destroy();
    }
}

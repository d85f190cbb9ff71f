/*
 * Test helpers that run CoachActivity under Robolectric and act on it the way a user would. launch
 * stores the auto-update preference before the activity is built, then polls with until until
 * practice.loaded is true. until fails after 30 seconds. Each pass moves the main looper forward
 * by 100 ms and then really sleeps, so work on other threads can post its results. The dialog
 * helpers all act on the latest dialog Robolectric recorded, finding buttons and text by walking
 * its view tree with views. page builds Study.Page fixtures for lesson tests.
 */
package com.personal.englishcoach;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would: launch, wait on the main looper, read and tap views. */
final class Screen {
    static ActivityController<CoachActivity> launch(boolean autoUpdate) {
        // commit writes synchronously, so the preference is stored before setup() creates the
        // activity.
        Updates.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("auto", autoUpdate).commit();
        ActivityController<CoachActivity> controller = Robolectric.buildActivity(CoachActivity.class).setup();
        until(() -> controller.get().practice.loaded);
        return controller;
    }

    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // idleFor runs only tasks due within the 100 ms it advances, and the 10 ms real sleep
            // gives other threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Taps a button of the latest dialog; its listener runs on the main looper. */
    static void tap(int which) {
        dialog().getButton(which).performClick();
        // Idling after the click lets callers assert on the listener's effects right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the button that reads `text` inside the latest dialog. */
    static void press(String text) {
        // Unlike tap, this does not idle the looper afterwards, and findFirst().get() throws if no
        // button has exactly this text.
        views(dialog().getWindow().getDecorView(), Button.class).stream()
                .filter(b -> b.getText().toString().equals(text)).findFirst().get().performClick();
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The walk is depth-first and includes the root itself, so matches come back in tree
        // order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    static String texts(AlertDialog dialog) {
        StringBuilder text = new StringBuilder();
        // Buttons are TextViews too, so their labels appear in the result, one view per line.
        for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class)) text.append(view.getText()).append('\n');
        return text.toString();
    }

    static void pair() throws Exception { new Device(RuntimeEnvironment.getApplication()).save(System.getProperty("stub.key")); }

    /** A saved lesson page of `rounds` rounds whose learner lines have `words` words each. */
    static Study.Page page(long time, int rounds, int words, int step) throws Exception {
        Study.Page page = new Study.Page("Trade opinions about a commute.", 1, time);
        page.set("title", Study.COURSES[0]);
        page.set("rounds", rounds);
        for (int i = 0; i <= rounds * 2; i++) page.line(i, i % 2 == 0 ? "What do you think?" : "word ".repeat(words).trim());
        // A step of 9 means no review is attached at all.
        if (step != 9) page.set("review", new JSONObject().put("summary", "A review " + time).put("next", "Next hint " + time).put("step", step));
        return page;
    }
}

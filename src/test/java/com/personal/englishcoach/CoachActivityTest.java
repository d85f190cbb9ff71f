/*
 * Robolectric tests that drive CoachActivity through its screen, action-bar items and dialogs.
 * Each test sets up state before launching: a saved Journal page, a stored key or the update
 * preferences. It then checks what the plan and hint lines, the status line and each dialog show.
 * Several results, such as the update dialog and a generated review, arrive later, so the tests
 * wait for them with until instead of asserting at once.
 */
package com.personal.englishcoach;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.personal.englishcoach.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoachActivityTest {
    @Test public void startShowsThePlanFromTheJournalAndOffersAnUpdate() throws Exception {
        // The page is saved before launch so the practice built in onCreate loads it; its next
        // hint is what the hint line shows at 292.
        new Journal(RuntimeEnvironment.getApplication(), () -> {}).save(page(1700, 3, 4, 0));
        CoachActivity activity = launch(true).get();
        assertNotNull(activity.getResources().getDrawable(R.drawable.coach, null));
        assertEquals("AppTheme", activity.getResources().getResourceEntryName(R.style.AppTheme));
        // The parser starts before the first tag, so it is advanced until the root element can be
        // named.
        XmlResourceParser secure = activity.getResources().getXml(R.xml.secure);
        while (secure.getEventType() != XmlResourceParser.START_TAG) secure.next();
        assertEquals("network-security-config", secure.getName());
        assertEquals("智能安排   ·   自适应  日常对话", activity.plan.getText().toString());
        assertEquals("Next hint 1700", activity.hint.getText().toString());
        // onCreate starts the automatic update check, which answers later, so the test waits for
        // the dialog to show.
        until(() -> dialog() != null && dialog().isShowing());
        assertTrue(texts(dialog()).contains("可更新至 1.0.1"));
    }

    @Test public void automaticCheckKeepsToItsSwitchAndFourHours() throws Exception {
        SharedPreferences updates = Updates.prefs(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // The last check is set to three hours ago, under the four-hour spacing, so neither launch
        // may bring up a dialog.
        updates.edit().putLong("last", now - 3 * 3600_000L).commit();
        launch(true);
        launch(false);
        // Two seconds of wall time give any late check a chance to show a dialog before asserting
        // there is none.
        long waited = System.currentTimeMillis() + 2000;
        until(() -> System.currentTimeMillis() > waited);
        assertNull(dialog());
        // Five hours ago is past the spacing, so the check runs, offers a dialog and rewrites last
        // to at least now.
        updates.edit().putLong("last", now - 5 * 3600_000L).commit();
        launch(true);
        until(() -> dialog() != null);
        assertTrue(updates.getLong("last", 0) >= now);
    }

    @Test public void projectKeyIsSavedRefusedAndCleared() throws Exception {
        ActivityController<CoachActivity> controller = launch(false);
        assertTrue(shadowOf(controller.get()).clickMenuItem(3));
        AlertDialog settings = dialog();
        EditText key = views(settings.getWindow().getDecorView(), EditText.class).get(0);
        // Nineteen characters after sk- are one too few. The save listener is attached after show
        // and returns before dismiss, so the error stays on the field and the dialog stays open.
        key.setText("sk-" + "a".repeat(19));
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("密钥格式不正确，应以 sk- 开头", key.getError().toString());
        assertTrue(settings.isShowing());
        assertFalse(controller.get().device.paired());
        key.setText("sk-" + "a".repeat(20));
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(settings.isShowing());
        assertEquals("项目密钥已保存。", controller.get().status.getText().toString());

        // Recreating the activity builds a new Device, which proves the key was stored rather than
        // only held in memory.
        controller.recreate();
        CoachActivity again = controller.get();
        assertEquals("sk-" + "a".repeat(20), again.device.credential());
        again.settings();
        assertTrue(texts(dialog()).contains("项目密钥已加密保存在本机。"));
        // The neutral button clears the key. A Device built afresh confirms the stored copy is
        // gone too.
        tap(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(again.device.paired());
        assertFalse(new Device(again).paired());
    }

    @Test public void courseAndLevelAreChosen() {
        CoachActivity activity = launch(false).get();
        assertTrue(shadowOf(activity).clickMenuItem(1));
        AlertDialog choose = dialog();
        Spinner course = views(choose.getWindow().getDecorView(), Spinner.class).get(0);
        Spinner level = views(choose.getWindow().getDecorView(), Spinner.class).get(1);
        EditText custom = views(choose.getWindow().getDecorView(), EditText.class).get(0);
        // Course 6 needs a typed topic, so saving with the field empty is refused and the dialog
        // stays up.
        course.setSelection(6);
        level.setSelection(3);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("请填写课程主题", custom.getError().toString());
        assertTrue(choose.isShowing());
        // The spaces around the topic are absent from the quoted topic in the plan asserted at
        // 353.
        custom.setText("  Explain a failed experiment  ");
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(choose.isShowing());
        assertEquals("自定义课程   ·   展开观点", activity.plan.getText().toString());
        assertTrue(activity.practice.makePlan(false).contains("Topic: \"Explain a failed experiment\""));
    }

    @Test public void historyListsOpensReviewsDeletesAndClears() throws Exception {
        Journal journal = new Journal(RuntimeEnvironment.getApplication(), () -> {});
        journal.save(page(1800, 3, 15, 9));
        journal.save(page(1700, 2, 4, 0));
        pair();
        CoachActivity activity = launch(false).get();
        assertTrue(shadowOf(activity).clickMenuItem(2));
        // Five turns is the sum of the two pages' second arguments, 3 and 2.
        assertEquals("学习记录   2 课  ·  5 轮", shadowOf(dialog()).getTitle().toString());
        // Item 1 is the page saved first at 1700, whose review holds its next hint. Item 0, the
        // 1800 page, has no review yet.
        shadowOf(dialog()).clickOnItem(1);
        assertTrue(texts(dialog()).contains("A review 1700"));
        tap(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(dialog()).clickOnItem(0);
        assertTrue(texts(dialog()).contains("本课暂无复盘"));
        // Asking for a review on the page that lacks one; the test waits until it is stored on the
        // page and shown.
        tap(DialogInterface.BUTTON_POSITIVE);
        until(() -> activity.practice.pages.get(0).review() != null && dialog().isShowing()
                && texts(dialog()).contains("3 次展开回答"));

        // The first neutral-then-positive pair removes one page. The second pair, from a new
        // history list, removes the rest.
        tap(DialogInterface.BUTTON_NEUTRAL);
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, activity.practice.pages.size());
        activity.practice.history();
        tap(DialogInterface.BUTTON_NEUTRAL);
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.practice.pages.isEmpty());
        // Reloading the journal from disk checks that the removals reached storage, not just the
        // in-memory list.
        activity.practice.journal.load(pages -> assertTrue(pages.isEmpty()));
        assertEquals("先听老师开场。中途停顿不会发送，\n说完再点「我说完了」。", activity.hint.getText().toString());
    }

    @Test public void downloadPageOpensTheSite() {
        CoachActivity activity = launch(false).get();
        activity.settings();
        press("下载页");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Release.SITE, browser.getDataString());
    }
}

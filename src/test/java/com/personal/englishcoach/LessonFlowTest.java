/*
 * End-to-end lesson tests through CoachActivity with the microphone allowed. The test Microphone
 * supplies speech of a chosen length. turn taps 我说完了 and waits until the page has one more round
 * and the status is back at the listening prompt. Most tests pair a key and start or resume a
 * lesson through the lesson helper. The @After step destroys the activity, and onDestroy ends any
 * running lesson.
 */
package com.personal.englishcoach;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.Microphone;

import static com.personal.englishcoach.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LessonFlowTest {
    /**
     * This status text is set only by CoachActivity.listen, so seeing it means the reply has
     * played and recording has begun.
     */
    private static boolean listening(CoachActivity activity) {
        return "轮到你了，说完点「我说完了」。".equals(activity.status.getText().toString());
    }

    private ActivityController<CoachActivity> controller;

    /** Leaves the screen, which ends its lesson and stops its recording. */
    @After public void leave() { controller.pause().stop().destroy(); }

    /** Starts a lesson with the stand-in's key and the microphone allowed, up to the learner's first turn. */
    private CoachActivity lesson(boolean continueLast) throws Exception {
        pair();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CoachActivity activity = (controller = launch(false)).get();
        (continueLast ? activity.resume : activity.start).performClick();
        until(() -> listening(activity));
        return activity;
    }

    /** The learner speaks for `millis`, taps 我说完了 and waits for the reply to play. */
    private static void turn(CoachActivity activity, int millis) {
        // The count before speaking gives the target the wait at 510 compares against.
        int rounds = activity.practice.current.count();
        Microphone.say(millis);
        until(Microphone::heard);
        activity.done.performClick();
        // Waiting for both the new round and the prompt keeps the next turn from starting while
        // the reply still plays.
        until(() -> activity.practice.current.count() == rounds + 1 && listening(activity));
    }

    @Test public void lessonAsksForKeyAndMicrophoneThenTalks() throws Exception {
        CoachActivity activity = (controller = launch(false)).get();
        activity.start.performClick();
        // Without a key, begin shows this message and opens settings; the close button dismisses
        // them.
        assertEquals("请先在右上角设置中填写项目密钥。", activity.status.getText().toString());
        assertTrue(texts(dialog()).contains("尚未设置项目密钥。"));
        tap(android.content.DialogInterface.BUTTON_NEGATIVE);

        pair();
        // The activity gets a new Device so it reads the key that pair() just stored.
        activity.device = new Device(activity);
        activity.start.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Without the permission, begin only asks for it and creates no lesson.
        assertNull(activity.lesson);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The request code from 开始 makes the result call begin(false).
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        until(() -> listening(activity));
        Study.Page page = activity.practice.current;
        // Page entries alternate after the opening at index 0: learner text, then the reply. A
        // 3000 ms turn gives 15 words and a 1000 ms turn gives 5, per the assertions below.
        assertTrue(page.get(0).startsWith("Hello! Let's talk about this: \"Tell a story"));
        turn(activity, 3000);
        turn(activity, 1000);
        assertEquals(2, page.count());
        assertEquals(15, page.get(1).split(" ").length);
        assertTrue(page.get(2).startsWith("You spoke for 3.0 seconds."));
        assertEquals(5, page.get(3).split(" ").length);
        assertTrue(page.get(4).startsWith("You spoke for 1.0 seconds."));
        // Each turn adds its PCM length divided by 48 bytes per millisecond, so 3000 plus 1000
        // gives at least 4000.
        assertTrue(page.data.optInt("millis") >= 4000);
        activity.practice.detail(page);
        assertTrue(texts(dialog()).contains("录音 4 秒"));
    }

    @Test public void replayCountsAndSpeedChangesThePlayingReply() throws Exception {
        CoachActivity activity = lesson(false);
        // 重听 cancels playback and replays the kept reply at the current speed, 1f.
        activity.again.performClick();
        Field speaker = Voice.class.getDeclaredField("speaker");
        speaker.setAccessible(true);
        AudioTrack playing = (AudioTrack) speaker.get(activity.voice);
        assertEquals(1f, playing.getPlaybackParams().getSpeed(), 0.001);
        Spinner rate = views(activity.getWindow().getDecorView(), Spinner.class).get(0);
        // Index 4 of SPEEDS is 1.25. Idling the main looper delivers the selection, which changes
        // the speed of the reply already playing.
        rate.setSelection(4);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1.25f, playing.getPlaybackParams().getSpeed(), 0.001);
        until(() -> listening(activity));
        assertEquals(1, activity.practice.current.data.optInt("replays"));
        activity.again.performClick();
        // The next replay keeps the chosen speed rather than going back to 1f.
        assertEquals(1.25f, ((AudioTrack) speaker.get(activity.voice)).getPlaybackParams().getSpeed(), 0.001);
    }

    @Test public void endSavesThePageAndReviewsIt() throws Exception {
        CoachActivity activity = lesson(false);
        turn(activity, 3000);
        turn(activity, 2000);
        // 结束 calls end(true): the lesson is cleared, the start buttons come back on, and a review
        // is saved.
        activity.end.performClick();
        assertNull(activity.lesson);
        assertTrue(activity.start.isEnabled());
        until(() -> "本课复盘已存入学习记录。".equals(ShadowToast.getTextOfLatestToast()));
        List<Study.Page> saved = new ArrayList<>();
        new Journal(activity, () -> {}).load(saved::addAll);
        until(() -> !saved.isEmpty());
        Study.Page page = saved.get(0);
        assertEquals(2, page.count());
        // The two turns give 3000 plus 2000 ms of recording, so at least 5000.
        assertTrue(page.data.optInt("millis") >= 5000);
        assertTrue(page.transcript(2, false).contains("Learner: I think people learn best"));
        // The 25 words are 15 from the 3000 ms turn and 10 from the 2000 ms turn.
        assertTrue(page.review().optString("summary").startsWith("学员发言 2 次，共 25 个英文词"));
    }

    @Test public void continueResumesTheLatestPage() throws Exception {
        new Journal(RuntimeEnvironment.getApplication(), () -> {}).save(page(1700, 2, 4, 0));
        // 继续 continues from the latest saved page, so its topic carries into the new lesson and
        // its opening.
        CoachActivity activity = lesson(true);
        assertEquals("Trade opinions about a commute.", activity.practice.current.data.optString("topic"));
        assertTrue(activity.practice.current.get(0).contains("Trade opinions about a commute."));
    }

    @Test public void historyOffAsksForNoTranscription() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("study", 0).edit().putBoolean("history", false).commit();
        CoachActivity activity = lesson(false);
        Field transcribe = Lesson.class.getDeclaredField("transcribe");
        transcribe.setAccessible(true);
        assertFalse(transcribe.getBoolean(activity.lesson));
    }

    @Test public void wrongKeyEndsTheLessonOnScreen() throws Exception {
        // A key that differs from the one pair() stores; the server refuses it and Lesson reports
        // a failure.
        new Device(RuntimeEnvironment.getApplication()).save("sk-" + "b".repeat(20));
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CoachActivity activity = (controller = launch(false)).get();
        activity.start.performClick();
        // Sink.failure runs end(true) on the UI thread, so the lesson becomes null and the failure
        // message stays in the status line.
        until(() -> activity.lesson == null);
        assertEquals("项目密钥验证失败，请点右上角设置。", activity.status.getText().toString());
        assertTrue(activity.start.isEnabled());
    }

    @Test public void twoStepUpReviewsRaiseTheAdaptiveLevel() throws Exception {
        CoachActivity activity = lesson(false);
        for (int lesson = 0; lesson < 2; lesson++) {
            // The second lesson starts from 开始 on the same activity, after the first one's review.
            if (lesson > 0) { activity.start.performClick(); until(() -> listening(activity)); }
            for (int i = 0; i < 3; i++) turn(activity, 3000);
            Study.Page page = activity.practice.current;
            activity.end.performClick();
            until(() -> page.review() != null);
            assertEquals(1, page.review().optInt("step"));
        }
        // Two reviews in a row with a step of 1 move the adaptive level from 日常对话, seen in
        // CoachActivityTest, to 展开观点.
        assertEquals("智能安排   ·   自适应  展开观点", activity.plan.getText().toString());
    }
}

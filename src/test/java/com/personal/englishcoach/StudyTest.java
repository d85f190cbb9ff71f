/*
 * Plain JUnit tests, run without Robolectric, for Study's level choice, its topic choice and its
 * transcript formatting, each built from hand-made Study.Page objects.
 */
package com.personal.englishcoach;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

public class StudyTest {
    private static Study.Page reviewed(int level, int step, int answered, boolean manual) throws Exception {
        Study.Page page = new Study.Page("topic", level, 1);
        page.set("rounds", answered);
        for (int i = 1; i <= answered * 2; i += 2) page.line(i, "An answer.");
        page.set("manual", manual);
        page.set("review", new JSONObject().put("step", step));
        return page;
    }

    @Test public void nextLevelMovesOnlyOnTwoAgreeingReviewsAtOneLevel() throws Exception {
        assertEquals(1, Study.nextLevel(List.of()));
        assertEquals(3, Study.nextLevel(List.of(reviewed(2, 1, 3, false), reviewed(2, 1, 3, false))));
        // Two agreeing step -1 reviews at level 2 move the level down to 1, and the answered count
        // may differ between them (3 and 4).
        assertEquals(1, Study.nextLevel(List.of(reviewed(2, -1, 3, false), reviewed(2, -1, 4, false))));
        assertEquals(2, Study.nextLevel(List.of(reviewed(2, 1, 3, false), reviewed(2, -1, 3, false))));
        assertEquals(2, Study.nextLevel(List.of(reviewed(2, 1, 3, false), reviewed(1, 1, 3, false))));
        assertEquals(2, Study.nextLevel(List.of(reviewed(2, 0, 3, false), reviewed(2, 1, 3, false), reviewed(2, 1, 3, false))));
        // Two agreeing step 1 reviews at level 4 still give 4, so level 4 is not raised.
        assertEquals(4, Study.nextLevel(List.of(reviewed(4, 1, 3, false), reviewed(4, 1, 3, false))));
        // Manual pages and pages under three answered lines do not count.
        assertEquals(2, Study.nextLevel(List.of(reviewed(2, 1, 3, false), reviewed(2, 1, 2, false), reviewed(2, 1, 3, true))));
    }

    @Test public void topicFollowsTheCourse() {
        assertEquals("Explain a result", Study.topic(6, "  Explain a result ", 0));
        // A custom topic is trimmed, and a blank one falls back to a course description plus an
        // angle that changes with the last argument: 0 gives "a real decision" and 7 gives "a
        // surprise".
        assertEquals("Interviews and workplace conversations. Fresh angle: a real decision", Study.topic(6, "  ", 0));
        assertEquals(Study.TOPICS[1], Study.topic(0, "", 7));
        assertEquals("Technology, economics and society. Fresh angle: a surprise", Study.topic(2, "", 7));
        assertTrue(Study.topic(5, "", 3).startsWith("Follow the learner's own interests."));
    }

    @Test public void transcriptReadsTheLastRoundsInBothForms() {
        Study.Page page = new Study.Page("topic", 1, 1);
        page.set("rounds", 3);
        // Skipping index 3 leaves the learner's answer in round 2 missing.
        for (int i = 0; i <= 6; i++) if (i != 3) page.line(i, "line " + i);
        assertEquals("Tutor: line 2\nTutor: line 4\nLearner: line 5\nTutor: line 6", page.transcript(2, false));
        assertEquals("老师    line 4\n\n我    line 5\n\n老师    line 6", page.transcript(1, true));
        // Asking for more rounds than exist reads them all, and the Chinese form puts placeholder
        // text where a learner line is missing.
        assertTrue(page.transcript(9, true).contains("我    （未取得转写）"));
        // 2 matches the learner lines that are present, 1 and 5.
        assertEquals(2, page.real());
    }
}

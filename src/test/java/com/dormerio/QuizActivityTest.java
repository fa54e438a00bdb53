/*
 * Runs QuizActivity end to end under Robolectric against the local LessonsServer, with real work
 * on the network thread and the main looper idled by hand. setUp points settings at that server,
 * signs in as session s1, and adds three lessons of course 10 with only the first passed. Each
 * test launches the activity with a mode, a quiz id and a course id, then checks toasts, started
 * intents, database rows and the passes the server recorded. The helpers poll and idle the main
 * looper because network callbacks are posted there from the worker thread.
 */
package com.dormerio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.dormerio.structure.quiz.*;
import com.dormerio.util.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.function.*;

import stubs.*;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {
    /**
     * Static, so one server is shared by all tests; setUp clears its passes and adds s1 back.
     */
    static LessonsServer server;
    static Context ctx;

    @Before
    public void setUp() throws Exception {
        // The server is created only for the first test.
        if (server == null)
            server = new LessonsServer(0);
        server.sessions.add("s1");
        server.passes.clear();
        ctx = RuntimeEnvironment.getApplication();
        DBManager.SharedPrefrenceHelper.get(ctx).edit().putString("server", server.url()).putString("session_id", "s1").commit();
        // Lesson 1 has status 2 (passed) and lessons 2 and 3 have status 0; all three belong to
        // course 10.
        DBManager.db.execSQL("INSERT INTO course VALUES (1, 10, 'One', 2), (2, 10, 'Two', 0), (3, 10, 'Three', 0)");
    }

    /**
     * setup() drives the activity through create, start and resume, so its launch logic has
     * already run when this returns.
     */
    static QuizActivity launch(int mode, int quizId, int courseId) {
        return Robolectric.buildActivity(QuizActivity.class, new Intent(ctx, QuizActivity.class)
                .putExtra("mode", mode).putExtra("quiz_id", quizId).putExtra("course_id", courseId)).setup().get();
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds in all, then fails unless the condition
     * holds.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            sleep(50);
        assertTrue(done.getAsBoolean());
    }

    /**
     * The real sleep lets the worker thread make progress, and idling the main looper then runs
     * whatever it posted.
     */
    static void sleep(int millis) throws Exception {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean toasted(int id) {
        return ShadowToast.showedToast(ctx.getString(id));
    }

    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static QuizActivity take(int mode, int quizId) throws Exception {
        QuizActivity a = launch(mode, quizId, 2);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return a;
    }

    /** Answer -1: the finish button. */
    static View answer(Activity a, int page, int answer) {
        // Relies on QuizAdapter's page layout: the page is found by its position tag, child 1 is
        // the radio group and child 2 is the finish button.
        ViewGroup p = a.findViewById(R.id.pager).findViewWithTag(page);
        return answer < 0 ? p.getChildAt(2) : ((ViewGroup) p.getChildAt(1)).getChildAt(answer);
    }

    /**
     * Reads a quiz file from the stubs/quiz folder, relative to the working directory.
     */
    static Quiz quiz(int id) throws Exception {
        return new Quiz(new String(Files.readAllBytes(Paths.get("stubs/quiz/" + id + ".json")), "UTF-8"));
    }

    @Test
    public void downloadsVoiceQuizAndShowsInfo() throws Exception {
        // Quiz 2 is a voice quiz; the checks look for fixed fragments of the info dialog's text.
        QuizActivity a = take(0, 2);
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(info.contains("Listening") && info.contains("unlimited") && info.contains("50 of 100") && info.contains("against"));
        // Two progress cells plus a second page with a second answer mean the pager has been
        // filled.
        await(() -> ((ViewGroup) a.findViewById(R.id.progressBar)).getChildCount() == 2 && answer(a, 1, 1) != null);
        // The cache key keeps the double slash that QuizAdapter builds, so this lookup matches the
        // one made during play.
        assertNotNull(FileCacheMap.get(server.url() + "//app/answer_voice/high.wav"));
    }

    @Test
    public void gateRefusalsAndDownloadError() throws Exception {
        // With lesson 1 not passed, lesson 2's quiz closes at once with quiz_6.
        DBManager.saveCoursStatus(1, 0);
        assertTrue(launch(1, 1, 2).isFinishing() && toasted(R.string.quiz_6));
        DBManager.saveCoursStatus(1, 2);
        // Two stored attempts with a limit of 2 make attemptquiz false (2 < 2), so the quiz closes
        // with quiz_7.
        DBManager.db.execSQL("INSERT INTO finished_quiz (quiz_id, attempts_allowed) VALUES (1, 2), (1, 2)");
        assertTrue(launch(1, 1, 2).isFinishing() && toasted(R.string.quiz_7));
        // The server has no quiz 9, so its 404 message is toasted and the course screen opens.
        QuizActivity a = launch(1, 9, 2);
        await(() -> ShadowToast.showedToast("404 Not Found"));
        assertEquals(MainActivityCourse.class.getName(), started(a).getComponent().getClassName());
    }

    @Test
    public void takesAndFinishesQuizThenReviewsIt() throws Exception {
        // Mode 2 closes with quiz_4 while no finished attempt exists.
        assertTrue(launch(2, 1, 2).isFinishing() && toasted(R.string.quiz_4));
        QuizActivity a = take(1, 1);
        // Answers pages 0 and 1, moves forward twice with the next button, and answers page 2;
        // each choice sets its cell to 1.
        answer(a, 0, 0).performClick();
        answer(a, 1, 1).performClick();
        a.findViewById(R.id.nextCourse).performClick();
        a.findViewById(R.id.nextCourse).performClick();
        answer(a, 2, 1).performClick();
        assertArrayEquals(new int[]{1, 1, 1}, com.dormerio.adapter.QuizAdapter.statusarray);
        answer(a, 2, -1).performClick();
        // Three answers scoring 13.33 means two right and one wrong with no penalty: 20*2/3 =
        // 13.33, shown as 13.3.
        assertTrue(ShadowToast.showedToast("Passed: 13.3 of 20"));
        Intent pass = started(a);
        // A passed mode 1 quiz starts the lesson-pass QuizActivity with quiz_id -2, keeping lesson
        // 2 as course_id.
        assertEquals(-2, pass.getIntExtra("quiz_id", 0));
        assertEquals(2, pass.getIntExtra("course_id", 0));
        // Reopening in mode 2 shows locked answer buttons.
        assertFalse(answer(launch(2, 1, 2), 0, 0).isEnabled());
    }

    @Test
    public void checkQuestionForNAndNegativeScoring() throws Exception {
        // Quiz 2 has two questions, and only question 1 is answered, with a wrong answer.
        Quiz quiz = quiz(2);
        quiz.getQuestions()[1].chosen = 0;
        // Question 0 has no answer yet, so it is -1.
        assertEquals(-1, Quiz.checkQuestionForN(quiz.getQuestions()[0]));
        assertEquals(0, quiz.score(), 0);
        quiz.getQuestions()[0].chosen = 1;
        // One right and one wrong give 20*1/2 - 2*1 = 8, so negative_score is 2; the earlier 0 is
        // max(0, 0 - 2).
        assertEquals(8, quiz.score(), 0.01);
    }

    @Test
    public void timerCountsDownThenTimeUpFinishesQuiz() throws Exception {
        QuizActivity a = take(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The click dismisses the info dialog, and sleep(0) runs whatever the click posted.
        sleep(0);
        // After 250 s the timer reads 00:50 in red, so the quiz allows 300 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(250));
        TextView timer = a.findViewById(R.id.timerquiz);
        assertEquals("00:50", timer.getText().toString());
        assertEquals(a.getResources().getColor(R.color.red), timer.getCurrentTextColor());
        // 52 more seconds pass zero: the time-up toast shows, finishquiztime is set, and the
        // adapter's poll saves a failed attempt and closes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(52));
        assertTrue(toasted(R.string.quiz_8) && QuizActivity.finishquiztime && a.isFinishing());
        assertEquals(Quiz.FAILED, DBManager.getQuizStatus(1, false));
    }

    @Test
    public void passesLessonWithoutQuiz() throws Exception {
        // quiz_id -2 passes lesson 2 without a quiz: the server records the pass, lesson 2 gets
        // status 2, and lesson 3 opens.
        QuizActivity a = launch(1, -2, 2);
        await(a::isFinishing);
        assertTrue(toasted(R.string.quiz_1));
        assertEquals(2, DBManager.getCourseStatus(DBManager.getCourse(2)));
        assertEquals(3, started(a).getIntExtra("course_id", 0));
        // Exactly one activity is started.
        assertNull(started(a));
        assertEquals(Arrays.asList("pass_lesson 2 PASSED"), server.passes);

        // From lesson 3 there is no next lesson, so the started intent carries no course_id.
        QuizActivity last = launch(1, -2, 3);
        await(last::isFinishing);
        assertFalse(started(last).hasExtra("course_id"));

        // Once the server knows no session the pass fails, and nothing is started.
        server.sessions.clear();
        QuizActivity failed = launch(1, -2, 2);
        await(failed::isFinishing);
        assertNull(started(failed));
    }

    @Test
    public void reportsAllCoursesFinishedOnce() throws Exception {
        // With every lesson passed, mode 2 with quiz_id -2 reports the whole course.
        DBManager.db.execSQL("UPDATE course SET status = 2");
        server.sessions.clear();
        // With no valid session the course pass fails, so the finished flag stays false.
        assertTrue(launch(2, -2, 1).isFinishing() && toasted(R.string.quiz_3));
        sleep(500);
        assertFalse(Util.isFinishedAllCourse(ctx));
        // After s1 is accepted again the report succeeds with quiz_2, and a third launch sends
        // nothing, so the server records exactly one pass.
        server.sessions.add("s1");
        launch(2, -2, 1);
        await(() -> Util.isFinishedAllCourse(ctx) && toasted(R.string.quiz_2));
        launch(2, -2, 1);
        sleep(500);
        assertEquals(Arrays.asList("pass_course 10 PASSED"), server.passes);
    }

    @Test
    public void signsInWhenThereIsNoSession() throws Exception {
        // Without a session, the quiz screen opens UserActivity for a result.
        DBManager.SharedPrefrenceHelper.get(ctx).edit().remove("session_id").commit();
        QuizActivity a = launch(1, 1, 2);
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        UserActivity user = Robolectric.buildActivity(UserActivity.class, login).setup().get();
        // The form is the content's first child, holding the name field and then the button.
        ViewGroup form = (ViewGroup) ((ViewGroup) user.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText("Ann");
        form.getChildAt(1).performClick();
        await(user::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(user).getResultCode());
        assertTrue(server.sessions.contains(DBManager.getSessionId(ctx)));
        // RESULT_OK lets the quiz load and show its dialog; RESULT_CANCELED closes the activity.
        shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        shadowOf(a).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void backOpensCourseScreenAndPauseStopsPlayer() throws Exception {
        QuizActivity a = launch(1, 1, 2);
        // Forcing the shadow player into STARTED checks that onPause stops playback.
        shadowOf(a.mediaPlayer).setState(ShadowMediaPlayer.State.STARTED);
        a.onPause();
        assertFalse(a.mediaPlayer.isPlaying());
        // Back opens the course screen with the zoom-in enter transition.
        a.onBackPressed();
        assertEquals(MainActivityCourse.class.getName(), started(a).getComponent().getClassName());
        assertEquals(R.anim.zoom_in_enter, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
    }
}

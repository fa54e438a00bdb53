package com.dormerio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import org.robolectric.*;

import com.dormerio.structure.quiz.*;
import com.dormerio.util.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.shadows.*;

import stubs.*;

import java.time.*;
import java.util.*;
import java.util.function.*;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {
    static LessonsServer server;

    @Before
    public void setUp() throws Exception {
        if (server == null)
            server = new LessonsServer(0);
        server.sessions.add("s1");
        server.passes.clear();
        DBManager.SharedPrefrenceHelper.get(RuntimeEnvironment.getApplication()).edit()
                .putString("server", server.url()).putString("session_id", "s1").commit();
        DBManager.db.execSQL("INSERT INTO course VALUES (1, 10, 'One', 2), (2, 10, 'Two', 0), (3, 10, 'Three', 0)");
    }

    static QuizActivity launch(int mode, int quizId, int courseId) {
        return Robolectric.buildActivity(QuizActivity.class, new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class)
                .putExtra("mode", mode).putExtra("quiz_id", quizId).putExtra("course_id", courseId)).setup().get();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the quiz and waits for its info dialog. */
    static QuizActivity take(int mode, int quizId) throws InterruptedException {
        QuizActivity a = launch(mode, quizId, 2);
        await(() -> text(ShadowDialog.getLatestDialog()).contains("Passing score"));
        return a;
    }

    static String text(Dialog d) {
        return d == null ? "" : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void tap(Activity a, int page, int answer) {
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.pager).findViewWithTag(page)).getChildAt(1)).getChildAt(answer).performClick();
    }

    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void downloadsVoiceQuizPagesAndShowsInfo() throws Exception {
        QuizActivity a = take(0, 2);
        String info = text(ShadowDialog.getLatestDialog());
        assertTrue(info, info.contains("Listening") && info.contains("unlimited") && info.contains("50 of 100") && info.contains("count against"));
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.progressBar)).getChildCount());
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(FileCacheMap.allCachedBefore(Arrays.asList(server.url() + "//app/answer_voice/low.wav", server.url() + "//app/answer_voice/high.wav")));
    }

    @Test
    public void gateAndDownloadErrors() throws Exception {
        DBManager.saveCoursStatus(1, 0);
        assertTrue(launch(1, 1, 2).isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.quiz_6), ShadowToast.getTextOfLatestToast());
        DBManager.saveCoursStatus(1, 2);
        Quiz quiz = new Quiz(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/quiz/1.json")), "UTF-8"));
        DBManager.saveFinishedQuiz(quiz, false);
        DBManager.saveFinishedQuiz(quiz, false);
        assertTrue(launch(1, 1, 2).isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.quiz_7), ShadowToast.getTextOfLatestToast());
        QuizActivity a = launch(1, 9, 2);
        await(() -> "404 Not Found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(MainActivityCourse.class.getName(), started(a).getComponent().getClassName());
    }

    @Test
    public void takesAndFinishesQuizThenReviewsIt() throws Exception {
        QuizActivity a = take(1, 1);
        tap(a, 0, 0);
        tap(a, 1, 1);
        a.findViewById(R.id.nextCourse).performClick();
        a.findViewById(R.id.nextCourse).performClick();
        tap(a, 2, 1);
        assertArrayEquals(new int[]{1, 1, 1}, com.dormerio.adapter.QuizAdapter.statusarray);
        ((ViewGroup) a.findViewById(R.id.pager).findViewWithTag(2)).getChildAt(2).performClick();
        assertEquals("Passed: 13.3 of 20", ShadowToast.getTextOfLatestToast());
        await(() -> a.isFinishing());
        assertEquals(3, started(a).getIntExtra("course_id", 0));
        assertEquals(Arrays.asList("pass_lesson 2 PASSED"), server.passes);
        assertEquals(2, DBManager.getCourseStatus(DBManager.getCourse(2)));
        assertEquals(Quiz.PASSED, DBManager.getQuizStatus(1, false));

        QuizActivity review = launch(2, 1, 2);
        assertEquals(3, ((ViewGroup) review.findViewById(R.id.progressBar)).getChildCount());
        assertFalse(((ViewGroup) ((ViewGroup) review.findViewById(R.id.pager).findViewWithTag(0)).getChildAt(1)).getChildAt(0).isEnabled());
    }

    @Test
    public void reviewStatusesAndScoring() throws Exception {
        Quiz quiz = new Quiz(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/quiz/2.json")), "UTF-8"));
        assertEquals(-1, Quiz.checkQuestionForN(quiz.getQuestions()[0]));
        assertEquals(0, quiz.score(), 0);
        quiz.getQuestions()[0].chosen = 1;
        quiz.getQuestions()[1].chosen = 0;
        assertEquals(1, Quiz.checkQuestionForN(quiz.getQuestions()[0]));
        assertEquals(0, Quiz.checkQuestionForN(quiz.getQuestions()[1]));
        assertEquals(8, quiz.score(), 0.01);
    }
}

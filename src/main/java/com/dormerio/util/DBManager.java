/*
 * Keeps one app-private SQLite database in a static field that every method here and FileCacheMap
 * use, so open must run first, as App does at startup. Lessons are ordered by id for next and
 * previous navigation and carry a status. Each finished quiz attempt is a new row holding the quiz
 * JSON and the chosen indexes, and the newest matching row answers status and replay queries.
 * Settings, the server address and the session id live in the private settings preferences file.
 */
package com.dormerio.util;

import android.content.*;
import android.database.*;
import android.database.sqlite.*;

import com.dormerio.structure.*;
import com.dormerio.structure.quiz.*;

import org.json.*;

/** Courses, finished quizzes and the file cache in SQLite; settings in preferences. */
public class DBManager {
    /**
     * Null until open runs.
     */
    public static SQLiteDatabase db;

    public static void open(Context context) {
        db = context.openOrCreateDatabase("dormerio.db", Context.MODE_PRIVATE, null);
        // IF NOT EXISTS makes open safe to repeat on every start. A lesson's status starts at 0,
        // and 2 counts as passed in checkIfAllCourseFinished.
        db.execSQL("CREATE TABLE IF NOT EXISTS course (id INTEGER PRIMARY KEY, course_id INTEGER, title TEXT, status INTEGER DEFAULT 0)");
        // passed is written from a boolean, so it is stored as 1 or 0, which getQuizStatus
        // compares with 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS finished_quiz (id INTEGER PRIMARY KEY, quiz_id INTEGER, quiz TEXT, chosen TEXT, attempts_allowed INTEGER, passed INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS file_cache (url TEXT PRIMARY KEY, path TEXT)");
    }

    public static String getSessionId(Context context) {
        return SharedPrefrenceHelper.get(context).getString("session_id", null);
    }

    public static boolean isCacheEnabled(Context context) {
        return SharedPrefrenceHelper.get(context).getBoolean("cache_enabled", true);
    }

    /**
     * The where text is pasted after the table name and must hold exactly one ? for id. LIMIT 1
     * keeps the first row in that order, and a missing row gives null.
     */
    private static Course course(String where, int id) {
        try (Cursor c = db.rawQuery("SELECT id, course_id, title FROM course " + where + " LIMIT 1", new String[]{"" + id})) {
            return c.moveToFirst() ? new Course(c.getInt(0), c.getInt(1), c.getString(2)) : null;
        }
    }

    public static Course getCourse(int id) {
        return course("WHERE id = ?", id);
    }

    /**
     * Returns the lesson with the next higher id, or null after the last one.
     */
    public static Course getNextCourse(Course course) {
        return course("WHERE id > ? ORDER BY id", course.getTheId());
    }

    /**
     * A null lesson gives null; otherwise the result is the nearest lower id.
     */
    public static Course getPreviousCourse(Course course) {
        return course == null ? null : course("WHERE id < ? ORDER BY id DESC", course.getTheId());
    }

    public static int getCourseStatus(Course course) {
        return (int) DatabaseUtils.longForQuery(db, "SELECT status FROM course WHERE id = ?", new String[]{"" + course.getTheId()});
    }

    public static void saveCoursStatus(int id, int status) {
        db.execSQL("UPDATE course SET status = ? WHERE id = ?", new Object[]{status, id});
    }

    public static boolean checkIfAllCourseFinished() {
        // MIN(status = 2) is 1 only when every row has status 2, and COUNT(*) > 0 makes an empty
        // table false. For example, statuses 2, 2, 0 give 1 AND 0 = 0.
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) > 0 AND MIN(status = 2) FROM course", null) == 1;
    }

    public static Level getLevel(int id) {
        return new Level(id);
    }

    /**
     * The chosen indexes are stored as a comma list, e.g. "0,1,-1", so one row can fully restore
     * the attempt.
     */
    public static void saveFinishedQuiz(Quiz quiz, boolean passed) {
        StringBuilder chosen = new StringBuilder();
        for (int i = 0; i < quiz.getQuestions().length; i++)
            chosen.append(i == 0 ? "" : ",").append(quiz.getQuestions()[i].chosen);
        db.execSQL("INSERT INTO finished_quiz (quiz_id, quiz, chosen, attempts_allowed, passed) VALUES (?, ?, ?, ?, ?)",
                new Object[]{quiz.getTheId(), quiz.json, chosen, quiz.getAttempts_allowed(), passed});
    }

    /**
     * columns and the choice of id field are pasted into the SQL, and only the id is bound.
     * Ordering by id DESC returns the newest attempt.
     */
    private static Cursor lastFinished(String columns, long id, boolean byQuizId, boolean passedOnly) {
        return db.rawQuery("SELECT " + columns + " FROM finished_quiz WHERE " + (byQuizId ? "quiz_id" : "id") + " = ?"
                + (passedOnly ? " AND passed" : "") + " ORDER BY id DESC LIMIT 1", new String[]{"" + id});
    }

    /**
     * byQuizId picks between the quiz's id and the attempt row's own id; passedOnly limits the
     * search to passed attempts.
     */
    public static Quiz getLastFinishedQuiz(long id, boolean byQuizId, boolean passedOnly) {
        try (Cursor c = lastFinished("quiz, chosen", id, byQuizId, passedOnly)) {
            if (!c.moveToFirst())
                return null;
            Quiz quiz = new Quiz(c.getString(0));
            // Each stored index is put back on its question, and an unparsable saved JSON gives
            // null.
            String[] chosen = c.getString(1).split(",");
            for (int i = 0; i < chosen.length; i++)
                quiz.getQuestions()[i].chosen = Integer.parseInt(chosen[i]);
            return quiz;
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean ReviewQuiz(Quiz quiz) {
        return quiz != null;
    }

    public static int getQuizStatus(int quizId, boolean passedOnly) {
        try (Cursor c = lastFinished("passed", quizId, true, passedOnly)) {
            // No row gives PURE; otherwise the newest row's passed value of 1 gives PASSED and
            // anything else gives FAILED. With passedOnly, the newest row found is always a passed
            // one.
            return !c.moveToFirst() ? Quiz.PURE : c.getInt(0) == 1 ? Quiz.PASSED : Quiz.FAILED;
        }
    }

    /**
     * Counts every stored attempt for the quiz, passed or failed.
     */
    public static int attemptcount(int quizId) {
        return (int) DatabaseUtils.queryNumEntries(db, "finished_quiz", "quiz_id = ?", new String[]{"" + quizId});
    }

    /** Whether one more attempt is allowed; attempts_allowed 0 means no limit. */
    public static boolean attemptquiz(int quizId) {
        // With no rows MIN is NULL, so IFNULL gives 1 and a first attempt is allowed. For example,
        // a limit of 2 with two rows gives 2 < 2, which is false. When rows differ, the lowest
        // stored limit decides.
        return DatabaseUtils.longForQuery(db, "SELECT IFNULL(MIN(attempts_allowed) = 0 OR COUNT(*) < MIN(attempts_allowed), 1) FROM finished_quiz WHERE quiz_id = ?",
                new String[]{"" + quizId}) == 1;
    }

    public static class SharedPrefrenceHelper {
        public static SharedPreferences get(Context context) {
            return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }

        /**
         * apply writes in the background and reports no result.
         */
        public static void saveBooleanValue(Context context, String key, boolean value) {
            get(context).edit().putBoolean(key, value).apply();
        }
    }
}

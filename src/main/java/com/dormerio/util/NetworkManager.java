/*
 * Sends GET requests to a server whose base URL comes from shared preferences, and runs every
 * request on one worker thread. fetch streams a response body into a stream and sends the session
 * id in a header, and text turns a body into a string. downloadQuiz parses that string into a
 * Quiz. downloadFiles saves each URL to the cache directory and records it in FileCacheMap, and
 * call backs the lesson, course and sign-in requests.
 */
package com.dormerio.util;

import android.content.*;
import android.net.*;
import android.os.*;

import com.dormerio.*;
import com.dormerio.structure.quiz.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

/** Calls the lessons server on a worker thread; all but downloadFiles answer on the main thread. */
public class NetworkManager {
    public interface OnQuizDownload {
        void onSuccess(Quiz quiz);
        void onError(String reason);
    }

    public interface OnDownloadFileDone {
        void onSuccess();
        void onError();
        void onProgress(long downLoaded, long total, int percent, String currentFileName);
    }

    /** Answers a pass, and a sign-in too. */
    public interface OnCoursePassCallback {
        void onSuccess();
        void onError(String message);
    }

    /**
     * A single thread runs requests one at a time, in the order they were queued.
     */
    private static final Executor worker = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static String server(Context context) {
        // When no "server" preference is stored, this default is used.
        return DBManager.SharedPrefrenceHelper.get(context).getString("server", "https://lessons.example");
    }

    public static String answerVoice(Context context, String name) {
        return server(context) + "//app/answer_voice/" + name;
    }

    private static void fetch(Context context, String url, OutputStream out) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestProperty("session", String.valueOf(DBManager.getSessionId(context)));
        // Any status other than 200 becomes an IOException such as "404 Not Found", and that
        // message reaches onError.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException(con.getResponseCode() + " " + con.getResponseMessage());
        // The caller's stream is closed here as well, so callers pass a new stream on each call.
        try (InputStream in = con.getInputStream(); OutputStream o = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                o.write(buffer, 0, n);
        }
    }

    private static String text(Context context, String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fetch(context, server(context) + path, out);
        return out.toString("UTF-8");
    }

    public static void downloadQuiz(Context context, int quizId, OnQuizDownload callback) {
        worker.execute(() -> {
            try {
                Quiz quiz = new Quiz(text(context, "/app/quiz?id=" + quizId));
                main.post(() -> {
                    // The quiz duration is stored before onSuccess, so the quiz timer can read it.
                    QuizActivity.quiz_time = quiz.getDuration();
                    callback.onSuccess(quiz);
                });
            } catch (Exception e) {
                main.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public static void downloadFiles(Context context, List<String> urls, String extension, OnDownloadFileDone callback) {
        worker.execute(() -> {
            try {
                for (int i = 0; i < urls.size(); i++) {
                    // The name is the hex hash code of the URL plus the extension, so a hash of
                    // 255 with ".mp3" gives "ff.mp3", and the same URL always overwrites the same
                    // file.
                    File file = new File(context.getCacheDir(), Integer.toHexString(urls.get(i).hashCode()) + extension);
                    fetch(context, urls.get(i), new FileOutputStream(file));
                    FileCacheMap.put(urls.get(i), file);
                    // Integer division rounds the percent down, so 1 of 3 files reports 33.
                    callback.onProgress(i + 1, urls.size(), (i + 1) * 100 / urls.size(), file.getName());
                }
                callback.onSuccess();
            } catch (IOException e) {
                callback.onError();
            }
        });
    }

    private static void call(Context context, String path, String storeAs, OnCoursePassCallback callback) {
        worker.execute(() -> {
            try {
                String answer = text(context, path);
                main.post(() -> {
                    if (storeAs != null)
                        DBManager.SharedPrefrenceHelper.get(context).edit().putString(storeAs, answer).apply();
                    callback.onSuccess();
                });
            } catch (IOException e) {
                main.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public static void passLesson(Context context, int courseId, String status, OnCoursePassCallback callback) {
        call(context, "/app/pass_lesson?id=" + courseId + "&status=" + status, null, callback);
    }

    public static void passCourse(Context context, int courseId, String status, OnCoursePassCallback callback) {
        call(context, "/app/pass_course?id=" + courseId + "&status=" + status, null, callback);
    }

    public static void signIn(Context context, String name, OnCoursePassCallback callback) {
        // The name is URL-encoded because it is user input placed in the query string.
        call(context, "/app/login?name=" + Uri.encode(name), "session_id", callback);
    }
}

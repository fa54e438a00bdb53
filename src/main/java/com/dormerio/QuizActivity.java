/*
 * Shows a quiz screen that either reviews a finished quiz (mode 2) or downloads and runs a new one
 * (modes 0 and 1), and, when launched with quiz id -2 outside mode 2, reports the lesson passed
 * instead. onCreate picks the path from intent extras and gates new quizzes on a stored session id
 * and on checklastcource. A downloaded quiz goes through the three-argument setQuiz, which may
 * prefetch answer audio before the two-argument setQuiz binds the pager, adapter and progress bar.
 * After binding, showquizDialoge shows the quiz rules and, once they are accepted, timer counts
 * recTime down each second on the timer Handler. The static quiz_time, endquiz and finishquiztime
 * values are state shared by the dialog and the countdown.
 */
package com.dormerio;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.dormerio.adapter.QuizAdapter;
import com.dormerio.custom.CustomLoading;
import com.dormerio.custom.CustomProgress;
import com.dormerio.custom.CustomViewPager;
import com.dormerio.structure.Course;
import com.dormerio.structure.Level;
import com.dormerio.structure.quiz.Answer;
import com.dormerio.structure.quiz.Question;
import com.dormerio.structure.quiz.Quiz;
import com.dormerio.util.DBManager;
import com.dormerio.util.FileCacheMap;
import com.dormerio.util.NetworkManager;
import com.dormerio.util.Util;

import java.util.LinkedList;
import java.util.List;

public class QuizActivity extends AppCompatActivity {
    /**
     * Request code for the UserActivity launch; onActivityResult matches on it to either finish or
     * recreate.
     */
    final int AuthCode = 2424;
    MediaPlayer mediaPlayer;
    CustomLoading loading;
    Handler timer = new Handler();
    public static int quiz_time;
    /**
     * Computed once when the instance is built, from whatever quiz_time holds then; the accept
     * button recomputes it before starting the countdown, so a quiz_time of 2 gives 120 seconds.
     */
    int recTime = quiz_time * 60;
    Course cources;
    /**
     * Static, so the value outlives this instance and carries into the next QuizActivity; timer
     * stops rescheduling once it is true, and the refuse button sets it.
     */
    public static boolean endquiz = false;
    /**
     * Set true only when the countdown reaches zero, and reset to false when the rules dialog is
     * accepted.
     */
    public static boolean finishquiztime = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);
        mediaPlayer = new MediaPlayer();
        loading = new CustomLoading();

        // Mode defaults to 2 (review) when the extra is missing; quiz id -2 is treated as a
        // special case in several branches below.
        int mode = getIntent().getIntExtra("mode",2);
        int quizId = getIntent().getIntExtra("quiz_id",-1);
        String sessionID = DBManager.getSessionId(this);
        // Without a stored session the login screen is launched for a result, but onCreate does
        // not return here, so the branches below still run with a null session id;
        // onActivityResult later finishes or recreates the activity.
        if (sessionID == null){
            Log.d("sessionId", "onCreate: ");
            Intent intent = new Intent(this, UserActivity.class);
            intent.putExtra("mode", 23);
            startActivityForResult(intent, AuthCode);


        }
        // Because of short-circuit evaluation, checklastcource, which may toast and finish, runs
        // only when the first three conditions hold; this branch handles the lesson-completion
        // entry rather than a quiz.
        if (mode != 2 && quizId == -2 && sessionID != null && checklastcource(quizId)) {
            Toast.makeText(this,getString(R.string.quiz_1),Toast.LENGTH_SHORT).show();
            int  cId = getIntent().getIntExtra("course_id",-1);
            Course cource = DBManager.getCourse(cId);

            // Stores status 2 for the current course locally before telling the server; the next
            // course is then looked up from the same course.
            DBManager.saveCoursStatus(cource.getTheId(),2);
            Course nextCorse = DBManager.getNextCourse(cource);
            // With no following course the user returns to the course screen with no course id;
            // otherwise nextId is passed so that screen gets the next course. On any server error
            // the activity just finishes.
            if(nextCorse == null){
                NetworkManager.passLesson(this, cId, "PASSED", new NetworkManager.OnCoursePassCallback() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(QuizActivity.this , MainActivityCourse.class);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(String message) {
                        finish();
                    }
                });

            }else {
                   int  nextId = nextCorse.getTheId();

                             NetworkManager.passLesson(this, cId, "PASSED", new NetworkManager.OnCoursePassCallback() {
                                 @Override
                                 public void onSuccess() {

                                     Intent intent = new Intent(QuizActivity.this , MainActivityCourse.class);
                                     intent.putExtra("course_id", nextId);
                                     startActivity(intent);
                                     finish();
                                 }

                                 @Override
                                 public void onError(String message) {
                                     finish();
                                 }
                             });
            }

        } else {
            if (mode == 2) {
                // Reports the whole course passed when every course is finished locally and Util
                // does not already report it; on success the user_finished_all_course preference
                // is saved, and errors are dropped without feedback.
                if (DBManager.checkIfAllCourseFinished() && !Util.isFinishedAllCourse(this)){
                    Course ccource = DBManager.getCourse(getIntent().getIntExtra("course_id" , -1));
                                    NetworkManager.passCourse(this, ccource.getCourse_id() , "PASSED" , new NetworkManager.OnCoursePassCallback() {
                                        @Override
                                        public void onSuccess() {
                                            Toast.makeText(QuizActivity.this,getString(R.string.quiz_2),Toast.LENGTH_SHORT).show();
                                            DBManager.SharedPrefrenceHelper.saveBooleanValue(QuizActivity.this, "user_finished_all_course" , true);
                                            Util.log(QuizActivity.this, "course finished" , null);
                                        }

                                        @Override
                                        public void onError(String message) {

                                        }
                                    });
                }


                // Quiz id -2 has nothing to review in mode 2, so the activity closes right after
                // the toast.
                if (quizId == -2) {
                    Toast.makeText(this,getString(R.string.quiz_3),Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // A specific finished quiz id takes priority; otherwise the last finished attempt
                // is looked up by quiz_id with different flags.
                long finished_quizID = getIntent().getLongExtra("finished_quiz_id", -1);
                Quiz quiz;
                if (finished_quizID != -1)
                    quiz = DBManager.getLastFinishedQuiz(finished_quizID, false, false);
                else
                    quiz = DBManager.getLastFinishedQuiz(getIntent().getIntExtra("quiz_id", -1), true, false);
                // If ReviewQuiz rejects the quiz, the user is sent back to the course screen
                // instead of seeing the review.
                if (!DBManager.ReviewQuiz(quiz)) {
                    Toast.makeText(this,getString(R.string.quiz_4),Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(this, MainActivityCourse.class));
                    finish();
                    return;
                }
                setQuiz(quiz, mode);
            }   else {//mode ==0 or 1 (not 2)
                // Modes 0 and 1 need both a session and a passing checklastcource; if either fails
                // nothing is loaded here, and checklastcource has already finished the activity in
                // its own failure case.
                if(sessionID != null && checklastcource(quizId)) {
                    // Util.checkNetwork is given true, and the activity closes at once when there
                    // is no connection.
                    if (!Util.checkNetwork(this, true)) {
                        finish();
                        return;
                    }
                    // Two loading indicators are shown together, the layout's loading view and the
                    // CustomLoading dialog, and both are hidden in each callback.
                    showLoading();
                    loading.showLoading(this, getResources().getString(R.string.downloading_quize));
                    NetworkManager.downloadQuiz(this, quizId, new NetworkManager.OnQuizDownload() {
                                @Override
                                public void onSuccess(Quiz quiz) {
                                    hideLoading();
                                    loading.hideLoading();
                                    // The quiz is bound first so the pager is ready behind the
                                    // rules dialog; the countdown starts only after the dialog is
                                    // accepted.
                                    setQuiz(quiz, mode, false);
                                    showquizDialoge(quiz);
                                }

                                @Override
                                public void onError(String reason) {
                                    hideLoading();
                                    Log.d("downloadQuiz", "run: ");
                                    loading.hideLoading();
                                    Toast.makeText(QuizActivity.this, reason, Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(QuizActivity.this, MainActivityCourse.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });


                }
            }
        }
    }


    /**
     * Audio quizzes need a sound for every answer of every question; the sounds list is built from
     * NetworkManager.answerVoice and checked against the file cache before the pager is bound.
     */
    private void setQuiz(Quiz quiz, int mode, boolean fromNetwork) {
        // Text quizzes have no audio to prefetch and go straight to binding.
        if (quiz.getTheType().equals(Quiz.TEXT)) {
            setQuiz(quiz, mode);
            return;
        }
        List<String> sounds = new LinkedList<>();
        Question[] questions = quiz.getQuestions();
        for (Question ques : questions) {
            Answer[] answers = ques.getAnswers();
            for (Answer ans : answers)
                sounds.add(NetworkManager.answerVoice(this, ans.getAnswer()));
        }
        // Binding happens immediately when caching is off or every sound is already cached;
        // otherwise all files are fetched first as .mp3 behind a progress dialog.
        if (!DBManager.isCacheEnabled(this) || FileCacheMap.allCachedBefore(sounds)) {
            setQuiz(quiz, mode);
            return;
        }
        loading.showLoading(this, getResources().getString(R.string.downloading_resources));
        NetworkManager.downloadFiles(this, sounds, ".mp3", new NetworkManager.OnDownloadFileDone() {
            @Override
            public void onSuccess() {
                // Each download callback posts its UI work through runOnUiThread, so views are
                // touched on the main thread whichever thread calls back.
                runOnUiThread(() -> {
                    setQuiz(quiz, mode);
                    loading.hideLoading();
                });
            }

            @Override
            public void onError() {
                // On failure only the dialog is closed with an error message; setQuiz is not
                // called in this case.
                runOnUiThread(() ->
                        loading.hideLoading(getResources().getString(R.string.error_downloading_resources)));
            }

            @Override
            public void onProgress(long downLoaded, long total, int percent, String currentFileName) {
                runOnUiThread(() ->
                        loading.updateProgress(percent));
            }
        });
    }


    /**
     * Binds the quiz to the pager and wires the progress bar and previous/next buttons; modes 0
     * and 1 read live status from QuizAdapter, while other modes show a fixed status computed from
     * the quiz.
     */
    private void setQuiz(Quiz quiz, int mode) {
        int[] statusarray;

        if (quiz.getTheType().equals(Quiz.TEXT))
            ((TextView)findViewById(R.id.rahnama_quiz)).setText(getString(R.string.quiz_5));
        CustomViewPager customViewPager = findViewById(R.id.pager);
        QuizAdapter adapter;
        // The adapter gets the course for mode 1, the level for mode 0, and neither otherwise; the
        // ids come from the course_id and level_id extras.
        if (mode == 1) {
            Course mCource = DBManager.getCourse(getIntent().getIntExtra("course_id", -1));
            adapter = new QuizAdapter(this, quiz, customViewPager, mode, mCource);
        }
        else if (mode == 0) {
            Level level = DBManager.getLevel(getIntent().getIntExtra("level_id", -1));
            adapter = new QuizAdapter(this, quiz, customViewPager, mode, level);
        }
        else
            adapter = new QuizAdapter(this, quiz, customViewPager, mode);
        // The adapter shares the activity's MediaPlayer, which onPause resets and onDestroy
        // releases.
        adapter.setMediaPlayer(mediaPlayer);

        customViewPager.setAdapter(adapter);
        if (mode == 0 || mode == 1) {
            CustomProgress progress = findViewById(R.id.progressBar);
            findViewById(R.id.certification).setVisibility(View.GONE);
            TextView next = findViewById(R.id.nextCourse);
            TextView prev = findViewById(R.id.prevCourse);
            next.setText(getString(R.string.quiz_next));
            prev.setText(getResources().getString(R.string.quiz_perv));
            next.setTypeface(Util.getPrimaryTypeFace(this));
            prev.setTypeface(Util.getPrimaryTypeFace(this));
            statusarray = new int[quiz.getQuestions().length];
            for (int i = 0; i < statusarray.length; i++)
                statusarray[i] = 0;

            // Tapping an item in the progress bar jumps the pager to that question.
            progress.setCallback((view, i) -> customViewPager.setCurrentItem(i));

            // the adapter keeps the live answer status of each question
            progress.set(QuizAdapter.statusarray,0);

            // Previous stops at the first page and next at the last (count - 1); each move also
            // refreshes the progress bar with the new index so the highlight follows.
            prev.setOnClickListener(view -> {
                Util.animateView(view);
                int index = customViewPager.getCurrentItem();
                if (index > 0) {
                    --index;
                    customViewPager.setCurrentItem(index);
                    progress.set(QuizAdapter.statusarray,index);
                }
            });

            next.setOnClickListener(view -> {
                Util.animateView(view);
                int index = customViewPager.getCurrentItem();
                if (index < customViewPager.getAdapter().getCount() - 1) {
                    ++index;
                    customViewPager.setCurrentItem(index);
                    progress.set(QuizAdapter.statusarray,index);
                }
            });

            // Swiping changes the page without the buttons, so this listener keeps the progress
            // bar in step; the other two callbacks are left empty.
            customViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    progress.set(QuizAdapter.statusarray,position);

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Returning here keeps the review setup below from adding a second set of listeners.
            return;
        }
        //normal quiz
        CustomProgress progress = findViewById(R.id.progressBar);
        findViewById(R.id.certification).setVisibility(View.GONE);
        TextView next = findViewById(R.id.nextCourse);
        TextView prev = findViewById(R.id.prevCourse);
        next.setText(getResources().getString(R.string.quiz_next));
        prev.setText(getResources().getString(R.string.quiz_perv));
        next.setTypeface(Util.getPrimaryTypeFace(this));
        prev.setTypeface(Util.getPrimaryTypeFace(this));
        //create stable status array
        statusarray = new int[quiz.getQuestions().length];
        // Each question's status comes from Quiz.checkQuestionForN: -1 stays -1, 1 becomes 1, and
        // any other value becomes 0, so results {1, 0, -1, 2} give {1, 0, -1, 0}.
        for (int i = 0; i < statusarray.length; i++) {
            int val = Quiz.checkQuestionForN(quiz.getQuestions()[i]);
            if (val != -1)
                statusarray[i] = val == 1 ? 1 : 0;
            else
                statusarray[i] = -1;
        }

        progress.setCallback((view, i) -> customViewPager.setCurrentItem(i));

        // Unlike the live modes, this array is computed once and does not change while reviewing.
        progress.set(statusarray,0);

        prev.setOnClickListener(view -> {
            Util.animateView(view);
            int index = customViewPager.getCurrentItem();
            if (index > 0) {
                --index;
                customViewPager.setCurrentItem(index);
                progress.set(statusarray,index);
            }
        });

        next.setOnClickListener(view -> {
            Util.animateView(view);
            int index = customViewPager.getCurrentItem();
            if (index < customViewPager.getAdapter().getCount() - 1) {
                ++index;
                customViewPager.setCurrentItem(index);
                progress.set(statusarray,index);
            }
        });

        customViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                progress.set(statusarray,position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    /**
     * Shows a curtain with the message for 2.5 seconds, then hides it and shows the guide box for
     * 3 more seconds before hiding that too; both steps run on a new Handler, so the cleanup in
     * onDestroy does not cancel them.
     */
    private void showIt(String message) {
        ((TextView)findViewById(R.id.rahnama_quiz)).setTypeface(Util.getPrimaryTypeFace(this));
        findViewById(R.id.curtain).setVisibility(View.VISIBLE);
        TextView text = findViewById(R.id.curtainText);
        text.setTypeface(Util.getPrimaryTypeFace(this));
        text.setText(message);

        Handler handler = new Handler();
        handler.postDelayed(() -> {
            findViewById(R.id.curtain).setVisibility(View.GONE);
            findViewById(R.id.rahanaBox).setVisibility(View.VISIBLE);
            handler.postDelayed(() -> {
                findViewById(R.id.rahanaBox).setVisibility(View.GONE);
            },3000);
        },2500);
    }

    /**
     * Toggles the layout's loading view, separate from the CustomLoading dialog.
     */
    private void showLoading() {
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.loading).setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any answer audio when the screen leaves the foreground; the player is not released
        // here, so the adapter can keep using it.
        if (mediaPlayer != null){
            mediaPlayer.reset();
            mediaPlayer.stop();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A failed or cancelled login closes the quiz; a successful one recreates the activity so
        // onCreate runs again with the new session id.
        if (requestCode == AuthCode && resultCode != RESULT_OK) {
            finish();
        } else if (requestCode == AuthCode) {
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending countdown tick so the runnable does not touch views after the
        // activity is gone, then frees the player.
        timer.removeCallbacksAndMessages(null);
        mediaPlayer.release();
    }
 /**
  * Returns false, after a toast and finish, when a previous course exists with status 0 or -1, or
  * when the quiz is not PURE, quizId is not -2 and DBManager.attemptquiz refuses another attempt;
  * it also stores the current course in cources.
  */
 private boolean checklastcource (int quizId){
     cources = DBManager.getCourse(getIntent().getIntExtra("course_id",-1));
     Course prevcource = DBManager.getPreviousCourse(cources);
     if (prevcource != null) {
         int status = DBManager.getCourseStatus(prevcource);

         if(status == 0 || status == -1){
             Toast.makeText(this,getString(R.string.quiz_6),Toast.LENGTH_SHORT).show();
             finish();
             return false;
         }
     }
     if(DBManager.getQuizStatus(quizId ,false) != Quiz.PURE && quizId != -2 && !DBManager.attemptquiz(quizId)){
         Toast.makeText(this,getString(R.string.quiz_7),Toast.LENGTH_SHORT).show();
         finish();
         return false;
     }
     return true;
 }

/**
 * Builds a non-cancellable rules summary, so the user must accept or refuse; zero attempts allowed
 * and zero duration are both shown as the quiz_inff text.
 */
private void showquizDialoge(Quiz quiz){
        String message = "";
    message += getString(R.string.quiz_title)+ " "+ quiz.getTitle() + "\n\n";
    message+=  getString(R.string.quiz_attemp) + " "+ (quiz.getAttempts_allowed() != 0?quiz.getAttempts_allowed():getString(R.string.quiz_inff)) + "\n\n";
    // The attempt shown is the stored attempt count plus one, the attempt about to start, so after
    // two attempts it shows 3.
    message+=  getString(R.string.quiz_attempp)+ " "+ (DBManager.attemptcount(quiz.getTheId())+1) + "\n\n";
        message+=  getString(R.string.quiz_num) + " "+quiz.getQuestion_count() + "\n\n";
        // The passing score is multiplied by 5 to show it out of 100; a passing score of 12
        // displays as 60.
        message+=  getString(R.string.quiz_min) + " "+quiz.getPassing_score()*5 + " " + getString(R.string.quiz_of_100) + "\n\n";
        message+=  getString(R.string.quiz_negative) + " "+ (quiz.getNegative_score() == 0?getString(R.string.quiz_none): getString(R.string.quiz_negative_score)) + "\n\n";
        message+=  getString(R.string.quiz_duration) + " "+(quiz.getDuration() != 0? quiz.getDuration() + getString(R.string.quiz_min_time): getString(R.string.quiz_inff)) + "\n\n";
    AlertDialog.Builder alertDialogbuilder = new AlertDialog.Builder(this)
            .setMessage(message).setCancelable(false)
            .setPositiveButton(getString(R.string.quiz_acc), (dialogInterface, i) -> {
                finishquiztime = false;
                Log.d("dialog", "onClick: "+quiz_time +" - "+endquiz);
                    // The countdown starts only when the static quiz_time is nonzero or endquiz is
                    // already set; recTime is recomputed here so a quiz_time of 3 starts at 180
                    // seconds.
                    if(quiz_time != 0 || endquiz){
                        recTime = quiz_time * 60;
                        timer();
                    }


            }).setNegativeButton(getString(R.string.quiz_reff), (dialogInterface, i) -> {
                startActivity(new Intent(this, MainActivityCourse.class));
                overridePendingTransition(R.anim.zoom_in_enter, android.R.anim.fade_out);
                // Setting endquiz makes any countdown still running hide its views and stop
                // rescheduling on its next tick.
                endquiz = true;
                finish();
            });
    alertDialogbuilder.show();

}


    /**
     * Ticks once per second on the timer Handler: each run shows the timer views, then either
     * hides them if endquiz is set, announces the time is up at zero, or decrements recTime,
     * schedules itself again and redraws; only the last case reschedules, so the chain ends on
     * endquiz or zero.
     */
    private void timer() {
        Runnable myRun = new Runnable() {
            @Override
            public void run() {
                Log.d("timer", "" + recTime);
                findViewById(R.id.timerquiz).setVisibility(View.VISIBLE);
                findViewById(R.id.timertext).setVisibility(View.VISIBLE);
                if (endquiz) {
                    findViewById(R.id.timerquiz).setVisibility(View.INVISIBLE);
                    findViewById(R.id.timertext).setVisibility(View.INVISIBLE);
                } else if (recTime == 0 && findViewById(R.id.timerquiz).getVisibility() == View.VISIBLE) {
                    Toast.makeText(QuizActivity.this, getString(R.string.quiz_8), Toast.LENGTH_SHORT).show();
                    // Both flags are set on timeout and no further tick is posted; the timer views
                    // stay visible with the last time shown.
                    finishquiztime = true;
                    endquiz = true;
                } else if (recTime != 0 && findViewById(R.id.timerquiz).getVisibility() == View.VISIBLE) {
                    --recTime;
                    // The next tick is posted before the display update; starting from 120, the
                    // first run shows 119 one second after acceptance.
                    timer.postDelayed(this, 1000);
                    setRecTime(recTime);
                }

            }
        };
        timer.postDelayed(myRun, 1000);
    }

    /**
     * Formats the remaining seconds with Util.getTimeFormat and turns the text red below 60
     * seconds; nothing in this activity sets the color back.
     */
    private void setRecTime(int time) {
        TextView text = findViewById(R.id.timerquiz);
        if (time < 60)
            text.setTextColor(getResources().getColor(R.color.red));

        text.setText(Util.getTimeFormat(time));
    }
    @Override
    public void onBackPressed() {


            // Back always opens the course screen with the zoom and fade transition and closes the
            // quiz, whatever the mode.
            startActivity(new Intent(this, MainActivityCourse.class));
            overridePendingTransition(R.anim.zoom_in_enter,android.R.anim.fade_out);
            finish();

    }



}

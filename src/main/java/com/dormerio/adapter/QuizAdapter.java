/*
 * Shows a quiz as pages in a ViewPager, one per question, each with its text and a radio group of
 * answers. Modes 0 and 1 take the quiz: a choice is stored on the question, marked in the shared
 * status array for the progress bar and, for a voice quiz, played through the media player, so
 * setMediaPlayer must come before the first choice. A one-second poll on the static QuizActivity
 * flags and a finish button on the last page both lead into finishQuiz. That method scores the
 * quiz, saves it and leaves for the next screen. Mode 2 shows a finished quiz read-only, with no
 * timer.
 */
package com.dormerio.adapter;

import android.app.*;
import android.content.*;
import android.media.*;
import android.os.*;
import android.util.*;
import android.view.*;
import android.widget.*;

import androidx.viewpager.widget.*;

import com.dormerio.*;
import com.dormerio.custom.*;
import com.dormerio.structure.*;
import com.dormerio.structure.quiz.*;
import com.dormerio.util.*;

/** One page a question; modes 0 and 1 take the quiz, mode 2 shows a finished one. */
public class QuizAdapter extends PagerAdapter {
    /**
     * One slot per question, 0 while unanswered and 1 once answered; it is static so the progress
     * bar reads the same array, and each new adapter replaces it.
     */
    public static int[] statusarray;
    private final Activity activity;
    private final Quiz quiz;
    private final int mode;
    private Course course;
    private MediaPlayer mediaPlayer;
    private boolean finished;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Polls every 1000 ms until the activity finishes or endquiz is set; finishquiztime ends the
     * quiz from here.
     */
    private final Runnable timeCheck = new Runnable() {
        @Override
        public void run() {
            if (activity.isFinishing())
                return;
            if (QuizActivity.finishquiztime)
                finishQuiz();
            else if (!QuizActivity.endquiz)
                handler.postDelayed(this, 1000);
        }
    };

    public QuizAdapter(Activity activity, Quiz quiz, CustomViewPager pager, int mode) {
        this.activity = activity;
        this.quiz = quiz;
        this.mode = mode;
        // Sized to the question count, so every entry starts as unanswered.
        statusarray = new int[quiz.getQuestions().length];
        if (mode != 2) {
            // Clears flags left by an earlier quiz so the new poll neither ends the quiz at once
            // nor stops on its first tick.
            QuizActivity.endquiz = QuizActivity.finishquiztime = false;
            handler.postDelayed(timeCheck, 1000);
        }
    }

    public QuizAdapter(Activity activity, Quiz quiz, CustomViewPager pager, int mode, Course course) {
        this(activity, quiz, pager, mode);
        this.course = course;
    }

    public QuizAdapter(Activity activity, Quiz quiz, CustomViewPager pager, int mode, Level level) {
        this(activity, quiz, pager, mode);
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        // Starts playback as soon as the prepareAsync call in choose has finished.
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
    }

    @Override
    public int getCount() {
        return quiz.getQuestions().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is returned as the key object, so the two are compared by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Question question = quiz.getQuestions()[position];
        LinearLayout page = new LinearLayout(activity);
        page.setTag(position);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(activity);
        text.setText((position + 1) + ". " + question.getText());
        page.addView(text);
        RadioGroup group = new RadioGroup(activity);
        Answer[] answers = question.getAnswers();
        // Any quiz type other than TEXT is a voice quiz, whose answer strings name sound files
        // rather than text to show.
        boolean voice = !quiz.getTheType().equals(Quiz.TEXT);
        for (int i = 0; i < answers.length; i++) {
            RadioButton button = new RadioButton(activity);
            // A voice quiz labels answers by number, so the third one reads "▶ 3".
            button.setText(voice ? "\u25B6 " + (i + 1) : answers[i].getAnswer());
            group.addView(button);
            // Restores an earlier choice, since a page is rebuilt after the pager destroys it.
            button.setChecked(i == question.chosen);
            if (mode == 2) {
                // Disabled buttons take no clicks, so choose never runs in review mode.
                button.setEnabled(false);
                if (answers[i].isCorrect())
                    button.setTextColor(0xFF388E3C);
                else if (i == question.chosen)
                    button.setTextColor(activity.getResources().getColor(R.color.red));
            }
            int index = i;
            button.setOnClickListener(v -> choose(position, index));
        }
        page.addView(group);
        // Only the last page gets a finish button, and only while the quiz is being taken.
        if (mode != 2 && position == getCount() - 1) {
            Button finish = new Button(activity);
            finish.setText(R.string.quiz_finish);
            finish.setOnClickListener(v -> finishQuiz());
            page.addView(finish);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private void choose(int position, int index) {
        Question question = quiz.getQuestions()[position];
        question.chosen = index;
        // Marking the slot and passing both the array and the position lets the progress bar
        // redraw its state.
        statusarray[position] = 1;
        ((CustomProgress) activity.findViewById(R.id.progressBar)).set(statusarray, position);
        if (quiz.getTheType().equals(Quiz.TEXT))
            return;
        String url = NetworkManager.answerVoice(activity, question.getAnswers()[index].getAnswer());
        // A copy cached by downloadFiles is played in place of streaming the URL.
        String file = FileCacheMap.get(url);
        try {
            // reset is needed before setDataSource, so a new choice replaces whatever is playing.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(file != null ? file : url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w("QuizAdapter", url, e);
        }
    }

    private void finishQuiz() {
        // Both the timer and the finish button can get here, and this guard keeps the quiz from
        // being saved and left twice.
        if (finished)
            return;
        finished = QuizActivity.endquiz = true;
        float score = quiz.score();
        // A score equal to the passing score passes, so 7 against 7 passes.
        boolean passed = score >= quiz.getPassing_score();
        DBManager.saveFinishedQuiz(quiz, passed);
        Toast.makeText(activity, activity.getString(passed ? R.string.quiz_passed : R.string.quiz_failed, score), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(activity, MainActivityCourse.class);
        if (mode == 1 && passed)
            // A passed course quiz passes the lesson as a lesson without a quiz does.
            intent = new Intent(activity, QuizActivity.class).putExtra("mode", 1).putExtra("quiz_id", -2);
        // The course id goes into whichever intent was chosen.
        if (course != null)
            intent.putExtra("course_id", course.getTheId());
        activity.startActivity(intent);
        // Closing the quiz screen keeps Back from returning to it.
        activity.finish();
    }
}

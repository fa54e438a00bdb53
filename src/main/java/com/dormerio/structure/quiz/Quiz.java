/*
 * Parses the server's quiz JSON once, in the constructor, into questions and answers, and keeps
 * the raw text. The chosen answers live on the Question objects, and checkQuestionForN and score
 * read them to grade the quiz.
 */
package com.dormerio.structure.quiz;

import org.json.*;

/** A quiz as the server sends it (JSON), with the answers chosen. */
public class Quiz {
    /**
     * QuizAdapter treats any type other than this one as a voice quiz.
     */
    public static final String TEXT = "text";
    /** Statuses: never attempted, last attempt failed, passed. */
    public static final int PURE = 0, FAILED = 1, PASSED = 2;

    /**
     * Kept verbatim so DBManager can store it and later rebuild an identical quiz with fresh
     * Question objects.
     */
    public final String json;
    private final int id, attempts_allowed, passing_score, negative_score, duration;
    private final String title, type;
    private final Question[] questions;

    public Quiz(String json) throws JSONException {
        this.json = json;
        JSONObject o = new JSONObject(json);
        // id, title, type, questions, and each question's text and answers are required and throw
        // JSONException when absent. The numeric settings default to 0, and correct defaults to
        // false.
        id = o.getInt("id");
        title = o.getString("title");
        type = o.getString("type");
        attempts_allowed = o.optInt("attempts_allowed");
        passing_score = o.optInt("passing_score");
        negative_score = o.optInt("negative_score");
        duration = o.optInt("duration");
        JSONArray qs = o.getJSONArray("questions");
        questions = new Question[qs.length()];
        for (int i = 0; i < questions.length; i++) {
            JSONArray as = qs.getJSONObject(i).getJSONArray("answers");
            Answer[] answers = new Answer[as.length()];
            for (int j = 0; j < answers.length; j++)
                answers[j] = new Answer(as.getJSONObject(j).getString("answer"), as.getJSONObject(j).optBoolean("correct"));
            questions[i] = new Question(qs.getJSONObject(i).getString("text"), answers);
        }
    }

    /** 1 when the chosen answer is right, -1 when none is chosen, 0 when it is wrong. */
    public static int checkQuestionForN(Question question) {
        // This check comes first, so chosen -1 never indexes the answers array.
        if (question.chosen == -1)
            return -1;
        return question.getAnswers()[question.chosen].isCorrect() ? 1 : 0;
    }

    /** The score out of 20; each wrong answer takes negative_score points off, down to 0. */
    public float score() {
        int right = 0, wrong = 0;
        for (Question q : questions) {
            int n = checkQuestionForN(q);
            if (n == 1) right++;
            else if (n == 0) wrong++;
        }
        // Unanswered questions cost nothing. For example, 3 questions with 1 right, 1 wrong and
        // negative_score 2 give 20*1/3 - 2 = 4.67; with negative_score 8 the result would be
        // -1.33, which is clamped to 0.
        return Math.max(0, 20f * right / questions.length - negative_score * wrong);
    }

    public int getTheId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTheType() {
        return type;
    }

    public Question[] getQuestions() {
        return questions;
    }

    public int getAttempts_allowed() {
        return attempts_allowed;
    }

    public int getQuestion_count() {
        return questions.length;
    }

    public int getPassing_score() {
        return passing_score;
    }

    public int getNegative_score() {
        return negative_score;
    }

    public int getDuration() {
        return duration;
    }
}

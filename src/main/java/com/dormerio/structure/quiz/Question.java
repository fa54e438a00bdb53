package com.dormerio.structure.quiz;

public class Question {
    private final String text;
    private final Answer[] answers;
    /** Index of the chosen answer, -1 while none is chosen. */
    public int chosen = -1;

    public Question(String text, Answer[] answers) {
        this.text = text;
        this.answers = answers;
    }

    public String getText() {
        return text;
    }

    public Answer[] getAnswers() {
        return answers;
    }
}

package com.dormerio.structure.quiz;

public class Answer {
    private final String answer;
    private final boolean correct;

    public Answer(String answer, boolean correct) {
        this.answer = answer;
        this.correct = correct;
    }

    /** The answer's text, or for a voice quiz the name of its voice file. */
    public String getAnswer() {
        return answer;
    }

    public boolean isCorrect() {
        return correct;
    }
}

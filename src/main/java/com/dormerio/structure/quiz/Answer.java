package com.dormerio.structure.quiz;

public class Answer {
    private final String answer;
    private final boolean correct;

    public Answer(String answer, boolean correct) {
        this.answer = answer;
        this.correct = correct;
    }

    /** For a voice quiz, the voice file's name. */
    public String getAnswer() {
        return answer;
    }

    public boolean isCorrect() {
        return correct;
    }
}

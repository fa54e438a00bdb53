package com.dormerio.structure;

/** A level row of the local database, the owner of a level quiz. */
public class Level {
    private final int id;

    public Level(int id) {
        this.id = id;
    }

    public int getTheId() {
        return id;
    }
}

/*
 * Wraps only an id; DBManager.getLevel builds one for any id.
 */
package com.dormerio.structure;

public class Level {
    private final int id;

    public Level(int id) {
        this.id = id;
    }

    public int getTheId() {
        return id;
    }
}

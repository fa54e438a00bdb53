/*
 * Holds one row of the course table: its own id, which DBManager uses to order lessons, the id of
 * the course it belongs to, and its title.
 */
package com.dormerio.structure;

/** A lesson; course_id names the whole course. */
public class Course {
    private final int id, course_id;
    private final String title;

    public Course(int id, int course_id, String title) {
        this.id = id;
        this.course_id = course_id;
        this.title = title;
    }

    public int getTheId() {
        return id;
    }

    public int getCourse_id() {
        return course_id;
    }

    public String getTitle() {
        return title;
    }
}

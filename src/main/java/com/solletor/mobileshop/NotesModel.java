/*
 * Holds a note and its number as two strings with plain accessors; count is text, not an int.
 */
package com.solletor.mobileshop;

/**
 * A note printed on a bill and its number, both strings.
 */
public class NotesModel {
    private String notes, count;

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}

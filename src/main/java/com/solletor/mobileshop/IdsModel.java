/*
 * Wraps one id so that a list of these prints as "[1, 2]", the bare ids.
 */
package com.solletor.mobileshop;

/**
 * A row id whose toString() is the id itself, for lists joined from List.toString().
 */
public class IdsModel {
    private String id;

    public IdsModel(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}

/*
 * Wraps one address so that a list of these prints as "[a, b]", the bare addresses.
 */
package com.solletor.mobileshop;

/**
 * An email address whose toString() is the address itself, for lists joined from List.toString().
 */
public class EmailModel {
    private String email;

    public EmailModel(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        return email;
    }
}

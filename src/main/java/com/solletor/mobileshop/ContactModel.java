/*
 * An immutable pair of a contact's name and number, set once in the constructor and only read
 * afterwards.
 */
package com.solletor.mobileshop;

/**
 * A phone contact's name and number, as decrypted from headset_table.
 */
public class ContactModel {
    private String name, number;

    public ContactModel(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}

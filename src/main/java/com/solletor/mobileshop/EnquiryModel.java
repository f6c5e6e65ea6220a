/*
 * Carries one enquiry's text fields and integer id, read only through getters, so an instance
 * cannot change after it is built.
 */
package com.solletor.mobileshop;

/**
 * One row of enquiry_table. Fields are set only by the constructor.
 */
public class EnquiryModel {
    private String name, number, email, date, descriptions;
    /**
     * id is the only numeric field; the others, date included, are kept as text.
     */
    private int id;

    public EnquiryModel(String name, String number, String email, String date, String descriptions, int id) {
        this.name = name;
        this.number = number;
        this.email = email;
        this.date = date;
        this.descriptions = descriptions;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getEmail() {
        return email;
    }

    public String getDate() {
        return date;
    }

    public String getDescriptions() {
        return descriptions;
    }

    public int getId() {
        return id;
    }
}

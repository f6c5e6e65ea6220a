/*
 * Holds six strings: sgst, cgst, three notes and a thank-you message. They are set once in the
 * constructor and read through getters, with no setters. Serializable lets it travel in an Intent
 * extra or a Bundle.
 */
package com.solletor.mobileshop;

import java.io.Serializable;

public class TaxModel implements Serializable {
    private String sgst;
    private String cgst;
    private String note1;
    private String note2;
    private String note3;
    private String thanxMsg;

    /**
     * Stores each argument as given, with no checks, so any of them may be null.
     */
    public TaxModel(String sgst, String cgst, String note1, String note2, String note3, String thanxMsg) {
        this.sgst = sgst;
        this.cgst = cgst;
        this.note1 = note1;
        this.note2 = note2;
        this.note3 = note3;
        this.thanxMsg = thanxMsg;
    }

    public String getSgst() {
        return sgst;
    }

    public String getCgst() {
        return cgst;
    }

    public String getNote1() {
        return note1;
    }

    public String getNote2() {
        return note2;
    }

    public String getNote3() {
        return note3;
    }

    public String getThanxMsg() {
        return thanxMsg;
    }
}

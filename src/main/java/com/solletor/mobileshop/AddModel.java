/*
 * Holds a stock phone's fields as plain strings, with a getter and setter for each and no checks;
 * a field stays null until its setter is called.
 */
package com.solletor.mobileshop;

/**
 * One phone in stock: name, IMEI, date, price and the row id, all strings.
 */
public class AddModel {
    /**
     * Every field, price and id included, is a String, so no number format is enforced here.
     */
    private String headset, add_key_imei, date, price, id;

    public String getHeadset() {
        return headset;
    }

    public void setHeadset(String headset) {
        this.headset = headset;
    }

    public String getAdd_key_imei() {
        return add_key_imei;
    }

    public void setAdd_key_imei(String add_key_imei) {
        this.add_key_imei = add_key_imei;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

/*
 * Carries one sold phone's fields as four strings with plain accessors. price and date are not
 * parsed, so their format is whatever the setter was given.
 */
package com.solletor.mobileshop;

/**
 * One sold phone: IMEI, name, price and date, all strings.
 */
public class SoldModel {
    private String imei_key, headset, price, date;

    public String getImei_key() {
        return imei_key;
    }

    public void setImei_key(String imei_key) {
        this.imei_key = imei_key;
    }

    public String getHeadset() {
        return headset;
    }

    public void setHeadset(String headset) {
        this.headset = headset;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}

/*
 * Carries one bill line as three strings plus an int count, with plain getters and setters.
 */
package com.solletor.mobileshop;

/**
 * One line of a bill: name, IMEI, price and its serial number.
 */
public class FinalBillHeadsetModel {
    private String headset, imei, price;
    /**
     * An int that stays 0 until setCount is called.
     */
    private int count;

    public String getHeadset() {
        return headset;
    }

    public void setHeadset(String headset) {
        this.headset = headset;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}

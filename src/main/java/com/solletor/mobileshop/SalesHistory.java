/*
 * Holds one sales-history entry: six strings set once by the constructor and read through getters,
 * with no setters.
 */
package com.solletor.mobileshop;

public class SalesHistory {

    private String headset, imei, price, status, date, id;

    /**
     * Argument order is headset, imei, price, status, date, id; since all are strings, swapping
     * two still compiles.
     */
    public SalesHistory(String headset, String imei, String price, String status, String date, String id) {
        this.headset = headset;
        this.imei = imei;
        this.price = price;
        this.status = status;
        this.date = date;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getHeadset() {
        return headset;
    }

    public String getImei() {
        return imei;
    }

    public String getPrice() {
        return price;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }
}

/*
 * Holds a headset name and a count, both as strings, with a getter and setter for each and nothing
 * else.
 */
package com.solletor.mobileshop;

public class StockModel {
    private String headset_name,count;

    public String getHeadset_name() {
        return headset_name;
    }

    public void setHeadset_name(String headset_name) {
        this.headset_name = headset_name;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}

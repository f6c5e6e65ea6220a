/*
 * Carries one cart line's name, IMEI, price and quantity as strings with plain accessors.
 */
package com.solletor.mobileshop;

import java.io.Serializable;

/**
 * One phone in the cart. Gson stores carts in customer_table by these field names, so they stay
 * as they are. Serializable so it can travel inside CustomerModel's Parcel.
 */
public class CartModel implements Serializable {
    /**
     * The field names, including the spelling quntity, are the JSON keys; renaming one makes Gson
     * leave that value null for carts already stored.
     */
    private String headset_name, imei, price, quntity;

    public String getHeadset_name() {
        return headset_name;
    }

    public void setHeadset_name(String headset_name) {
        this.headset_name = headset_name;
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

    public String getQuntity() {
        return quntity;
    }

    public void setQuntity(String quntity) {
        this.quntity = quntity;
    }
}

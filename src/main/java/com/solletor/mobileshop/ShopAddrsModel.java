/*
 * Holds shop details as five strings fixed at construction and read through getters. It is
 * Serializable, so it can travel as an Intent extra.
 */
package com.solletor.mobileshop;

import java.io.Serializable;

public class ShopAddrsModel implements Serializable {

    private String shopName, shopMobile, adddress, gstIn, email;

    public ShopAddrsModel(String shopName, String shopMobile, String adddress, String gstIn, String email) {
        this.shopName = shopName;
        this.shopMobile = shopMobile;
        this.adddress = adddress;
        this.gstIn = gstIn;
        this.email = email;
    }

    public String getShopName() {
        return shopName;
    }

    public String getShopMobile() {
        return shopMobile;
    }

    public String getAdddress() {
        return adddress;
    }

    public String getGstIn() {
        return gstIn;
    }

    public String getEmail() {
        return email;
    }
}

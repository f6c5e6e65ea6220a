/*
 * Carries one shop-detail row as seven strings with a getter and setter each; nothing is
 * validated, and unset fields stay null.
 */
package com.solletor.mobileshop;

/**
 * One row of shop details from user_table, all strings.
 */
public class SettingsAddrsModel {
    /**
     * gstin, status and id are plain text with no format checks; each holds whatever string its
     * setter received.
     */
    private String address, email, mobile, gstin, status, shop_name, id;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getGstin() {
        return gstin;
    }

    public void setGstin(String gstin) {
        this.gstin = gstin;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShop_name() {
        return shop_name;
    }

    public void setShop_name(String shop_name) {
        this.shop_name = shop_name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

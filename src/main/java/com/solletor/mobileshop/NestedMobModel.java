/*
 * A plain holder pairing a CustomerModel with a phone's IMEI, headset name and price, all kept as
 * strings with no checks on their content.
 */
package com.solletor.mobileshop;

public class NestedMobModel {
    private CustomerModel customerModel;
    private String imei, headset_name, price;

    public CustomerModel getCustomerModel() {
        return customerModel;
    }

    public void setCustomerModel(CustomerModel customerModel) {
        this.customerModel = customerModel;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getHeadset_name() {
        return headset_name;
    }

    public void setHeadset_name(String headset_name) {
        this.headset_name = headset_name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }


}

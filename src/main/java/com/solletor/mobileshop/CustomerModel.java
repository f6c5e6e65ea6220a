/*
 * Holds a customer together with their cart lines, shop addresses and taxes, and flattens itself
 * into a Parcel field by field. The Parcel constructor reads the same fields back. A Parcel
 * carries no field names, so writeToParcel and the Parcel constructor must keep exactly the same
 * order: seven strings, then three serialized lists, then the int. A new field has to be added at
 * the same position in both.
 */
package com.solletor.mobileshop;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A customer and the bill stored with them. Parcelable so it can be passed to GenerateBillActivity;
 * the three lists travel as Serializable values.
 */
public class CustomerModel implements Parcelable {
    private String name, mob_numb, address, email, discount, date, id;
    private ArrayList<CartModel> pro_list;
    private ArrayList<ShopAddrsModel> shopAddressList;
    private ArrayList<TaxModel> taxList;
    /**
     * A plain int, so it is 0 when setCust_position was never called.
     */
    private int cust_position;

    public CustomerModel() {
    }

    /**
     * readSerializable returns a plain Serializable, hence the unchecked casts; a list written as
     * null comes back as null.
     */
    @SuppressWarnings("unchecked")
    protected CustomerModel(Parcel in) {
        name = in.readString();
        mob_numb = in.readString();
        address = in.readString();
        email = in.readString();
        discount = in.readString();
        date = in.readString();
        id = in.readString();
        pro_list = (ArrayList<CartModel>) in.readSerializable();
        shopAddressList = (ArrayList<ShopAddrsModel>) in.readSerializable();
        taxList = (ArrayList<TaxModel>) in.readSerializable();
        cust_position = in.readInt();
    }

    /**
     * The framework looks up this public static final field by name to rebuild instances, so its
     * name and modifiers must stay.
     */
    public static final Creator<CustomerModel> CREATOR = new Creator<CustomerModel>() {
        @Override
        public CustomerModel createFromParcel(Parcel in) {
            return new CustomerModel(in);
        }

        @Override
        public CustomerModel[] newArray(int size) {
            return new CustomerModel[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(mob_numb);
        dest.writeString(address);
        dest.writeString(email);
        dest.writeString(discount);
        dest.writeString(date);
        dest.writeString(id);
        // Each ArrayList goes as one serialized object, so every element class must itself be
        // Serializable or writing the parcel fails.
        dest.writeSerializable(pro_list);
        dest.writeSerializable(shopAddressList);
        dest.writeSerializable(taxList);
        dest.writeInt(cust_position);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMob_numb() {
        return mob_numb;
    }

    public void setMob_numb(String mob_numb) {
        this.mob_numb = mob_numb;
    }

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

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<CartModel> getPro_list() {
        return pro_list;
    }

    public void setPro_list(ArrayList<CartModel> pro_list) {
        this.pro_list = pro_list;
    }

    public ArrayList<ShopAddrsModel> getShopAddressList() {
        return shopAddressList;
    }

    public void setShopAddressList(ArrayList<ShopAddrsModel> shopAddressList) {
        this.shopAddressList = shopAddressList;
    }

    public ArrayList<TaxModel> getTaxList() {
        return taxList;
    }

    public void setTaxList(ArrayList<TaxModel> taxList) {
        this.taxList = taxList;
    }

    public int getCust_position() {
        return cust_position;
    }

    public void setCust_position(int cust_position) {
        this.cust_position = cust_position;
    }
}

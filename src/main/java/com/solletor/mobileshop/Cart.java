/*
 * Keeps the cart in one static list of CartModel shared by every caller and matched by IMEI.
 * Separate per-instance lists hold mobile numbers and emails without repeats. insert adds without
 * any duplicate check; isExists is the IMEI test.
 */
package com.solletor.mobileshop;

import android.util.Log;

import java.util.ArrayList;

public class Cart {

    private static ArrayList<CartModel> lists = new ArrayList<>();

    /**
     * Returns the live list, so changing it changes the cart. CartActivity copies it first.
     */
    static ArrayList<CartModel> getContents() {

        return lists;
    }

    static void insert(CartModel cart) {
        lists.add(cart);
    }

    /**
     * Sums the price strings parsed as doubles. An empty cart gives 0.0, and a non-numeric price
     * throws NumberFormatException.
     */
    static double total_price() {
        double totalprice = 0.00;
        for (CartModel u : lists) {
            totalprice += Double.valueOf(u.getPrice());
        }
        return totalprice;
    }


    static boolean isExists(CartModel cart) {
        return getIndex(cart) != -1;
    }

    public static void remove(CartModel cartModel) {
        int index = getIndex(cartModel);
        if (index != -1) {
            lists.remove(index);
        }
    }

    /**
     * Two items count as the same when their IMEI strings are equal. The first match wins.
     */
    private static int getIndex(CartModel cartModel) {
        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).getImei().equals(cartModel.getImei()))
                return i;
        }
        return -1;
    }

    private ArrayList<String> list_mobile = new ArrayList<>();


    /**
     * Adds the number only if it is not already present.
     */
    void insert_number(String unique) {
        if (!list_mobile.contains(unique)) {
            list_mobile.add(unique);
        }
    }

    ArrayList<String> contents_number() {
        return list_mobile;
    }

    public void remove_number() {
        if (!list_mobile.isEmpty()) {
            list_mobile.clear();
        }
    }

    /**
     * A missing number is logged and nothing changes.
     */
    public void remove_single_number(String mobile) {
        if (getIndex_number(mobile) != -1) {
            list_mobile.remove(getIndex_number(mobile));
        } else {
            Log.e("mjerrorrr", (-1 + " " + mobile));
        }
    }

    private int getIndex_number(String mobile) {
        for (int i = 0; i < list_mobile.size(); i++) {
            if ((list_mobile.get(i).equals(mobile)))
                return i;
        }
        return -1;
    }


    void remove_sngle(String mobile) {
        if (list_mobile.contains(mobile)) {
            list_mobile.remove(mobile);
        }
    }

    void reset() {
        list_mobile = null;
    }

    private ArrayList<String> list_email = new ArrayList<>();

    void insert_email(String email) {
        // Skips the "Not Provided" placeholder in any letter case, and skips repeats.
        if (!email.equalsIgnoreCase("Not Provided") && !list_email.contains(email)) {
            list_email.add(email);
        }
    }

    ArrayList<String> contents_email() {
        return list_email;
    }


    void remove_sngle_email(String email) {
        if (list_email.contains(email)) {
            list_email.remove(email);
        }
    }
}

package com.solletor.mobileshop;

import android.view.View;

/**
 * Immutable item pairing an int resource, a category label and a click listener, all set once in
 * the constructor and read through getters.
 */
public class HomeModel {
    private int resource;
    private String category;
    private View.OnClickListener clickListener;

    public HomeModel(int resource, String category, View.OnClickListener clickListener) {
        this.resource = resource;
        this.category = category;
        this.clickListener = clickListener;
    }

    public int getResource() {
        return resource;
    }

    public String getCategory() {
        return category;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }
}

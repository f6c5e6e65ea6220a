/*
 * Ordered list of mobile numbers that allows duplicates, plus a Context that can be replaced with
 * setContext.
 */
package com.solletor.mobileshop;

import android.content.Context;

import java.util.ArrayList;

public class ListMessage {

    ArrayList<String> list_mobile=new ArrayList<>();
    Context context;

    public ListMessage(Context context){
        this.context=context;
    }

    public void setContext(Context context){
        this.context=context;
    }

    public void insert_number(String mobile){
        // No duplicate check, so the same number can be added twice.
        list_mobile.add(mobile);
    }
    public ArrayList<String> contents_number(){
        return list_mobile;
    }

    public void remove_number(){
        if(!list_mobile.isEmpty())
            list_mobile.clear();
    }

    public void remove_single_number(String mobile){
        // The index comes from getIndex_number and is passed to remove(int), so only the first
        // matching entry is removed.
        list_mobile.remove(getIndex_number(mobile));
    }

    private int getIndex_number(String mobile){
        int i;
        for(i=0;i<list_mobile.size();i++){
            if(list_mobile.get(i).equals(mobile)){
                return i;
            }
        }
        return -1;
    }
}

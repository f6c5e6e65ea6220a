/*
 * Keeps a list of phone numbers and a list of emails, each without duplicates. The getters return
 * the live lists, so a change made through them is seen here.
 */
package com.solletor.mobileshop;

import java.util.ArrayList;

class ListEnquiry {
    private ArrayList<String> list=new ArrayList<>();
    private ArrayList<String> listEmail=new ArrayList<>();
    void insertNumber(String mobile){
        if(!list.contains(mobile))
            list.add(mobile);
    }
    ArrayList<String> getListNumbers(){
        return list;
    }
    void deleteNumber(String mobile){
        try {
            // remove(Object) deletes the first element equal to the given one; absent values leave
            // the list unchanged.
            if(list.contains(mobile))
                list.remove(mobile);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    void insertEmail(String email){
        // An email equal to "Not Provided" in any case is never added; the email must not be null,
        // since equalsIgnoreCase is called on it.
        if(!listEmail.contains(email) && !email.equalsIgnoreCase("Not Provided"))
            listEmail.add(email);
    }

    ArrayList<String> getListEmail(){
        return listEmail;
    }

    void deleteEmail(String email){
        try {
            if(listEmail.contains(email))
                listEmail.remove(email);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

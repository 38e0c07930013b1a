/*
 * Holds a settlement record's document number and amount, both null until set, for display by
 * Settlement_Adapter.
 */
package com.galberia.minipos_sunshine.Object;

public class Settlement_Object {

    String Doc_Num;
    Double Price;

    public String getDoc_Num() {
        return Doc_Num;
    }

    public void setDoc_Num(String doc_Num) {
        Doc_Num = doc_Num;
    }

    public Double getPrice() {
        return Price;
    }

    public void setPrice(Double price) {
        Price = price;
    }
}

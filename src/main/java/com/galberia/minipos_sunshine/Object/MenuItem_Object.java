/*
 * Holds one menu entry in boxed fields with getters and setters, and each field stays null until
 * its setter runs. The adapters dereference Selected and PriceType, so both must be set before an
 * item is shown.
 */
package com.galberia.minipos_sunshine.Object;

public class MenuItem_Object {

    String Month;
    String Name;
    String CN;
    /**
     * The value "s" makes Ordered_Adapter show Price, and any other value makes it show OpenPrice.
     */
    String PriceType;
    Double Price;
    Double OpenPrice;
    /**
     * Decides whether Menu_Adapter draws the row with the selected background.
     */
    Boolean Selected;

    public String getMonth() {
        return Month;
    }

    public void setMonth(String month) {
        Month = month;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getCN() {
        return CN;
    }

    public void setCN(String CN) {
        this.CN = CN;
    }

    public String getPriceType() {
        return PriceType;
    }

    public void setPriceType(String priceType) {
        PriceType = priceType;
    }

    public Double getPrice() {
        return Price;
    }

    public void setPrice(Double price) {
        Price = price;
    }

    public Boolean getSelected() {
        return Selected;
    }

    public Double getOpenPrice() {
        return OpenPrice;
    }

    public void setOpenPrice(Double openPrice) {
        OpenPrice = openPrice;
    }

    public void setSelected(Boolean selected) {
        Selected = selected;
    }
}

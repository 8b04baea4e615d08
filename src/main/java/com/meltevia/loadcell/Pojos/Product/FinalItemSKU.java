/*
 * A plain bean that keeps one bill row entirely as strings. Quantities and totals are stored as
 * given, with no parsing or arithmetic here.
 */
package com.meltevia.loadcell.Pojos.Product;

/**
 * One row of the proposed bill. placeholder holds a ProposedItemBillingFragment.PlaceHolder name.
 */
public class FinalItemSKU {
    private String id;
    private String name;
    private String quantity;
    private String skuTotal;
    /**
     * Stored as a name rather than an enum value, so a name that matches no PlaceHolder constant
     * is not rejected here.
     */
    private String placeholder;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getQuantity() { return quantity; }
    public void setQuantity(String quantity) { this.quantity = quantity; }
    public String getSkuTotal() { return skuTotal; }
    public void setSkuTotal(String skuTotal) { this.skuTotal = skuTotal; }
    public String getPlaceholder() { return placeholder; }
    public void setPlaceholder(String placeholder) { this.placeholder = placeholder; }
}

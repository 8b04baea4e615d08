/*
 * A plain bean for an invoiced item, with getters and setters only.
 */
package com.meltevia.loadcell.Pojos;

/**
 * One invoiced item. Amounts and quantities are kept as the strings shown on the bill.
 */
public class SKU {
    /**
     * The id is a boxed Long, so until it is set getId returns null rather than 0.
     */
    private Long id;
    private String name;
    private String qty;
    private String skuTotal;
    private String sellingPrice;
    /**
     * The URL is kept as given; nothing here loads or checks it.
     */
    private String imageUrl;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getQty() { return qty; }
    public void setQty(String qty) { this.qty = qty; }
    public String getSkuTotal() { return skuTotal; }
    public void setSkuTotal(String skuTotal) { this.skuTotal = skuTotal; }
    public String getSellingPrice() { return sellingPrice; }
    public void setSellingPrice(String sellingPrice) { this.sellingPrice = sellingPrice; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
}

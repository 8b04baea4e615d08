/*
 * A plain bean for one payment option, with getters and setters only; nothing here checks or
 * converts the values.
 */
package com.meltevia.loadcell.Pojos;

/**
 * One payment method of a section of active_payment_gateway. status is its "active" flag.
 */
public class Payments {
    private String name;
    private String label;
    private String desc;
    private int status;
    /**
     * faded is a separate display flag; no accessor here links it to status.
     */
    private boolean faded;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public boolean getFaded() { return faded; }
    public void setFaded(boolean faded) { this.faded = faded; }
}

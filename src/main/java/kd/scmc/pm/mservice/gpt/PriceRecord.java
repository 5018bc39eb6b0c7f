/*
 * Mutable holder for one price observation: a material id, the entry creation time, and the price
 * kept as text. Values are set through the three-argument constructor or the setters and read
 * through the getters.
 */
package kd.scmc.pm.mservice.gpt;

import java.util.Date;

public class PriceRecord {
    private Long materialid;
    private Date entrycreatetime;
    private String price;

    public PriceRecord(Long materialid, Date entrycreatetime, String price){
        this.materialid = materialid;
        this.entrycreatetime = entrycreatetime;
        this.price = price;
    }

    public PriceRecord() {

    }

    // Getters and Setters

    public Long getMaterialid() {
        return materialid;
    }

    public void setMaterialid(Long materialid) {
        this.materialid = materialid;
    }

    public Date getEntrycreatetime() {
        return entrycreatetime;
    }

    public void setEntrycreatetime(Date entrycreatetime) {
        this.entrycreatetime = entrycreatetime;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}

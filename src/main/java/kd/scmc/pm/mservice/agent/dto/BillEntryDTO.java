/*
 * Serializable bean for one line of a purchase request the AI builds. It holds the material id and
 * the supplier id as text, the requested quantity, the price with and without tax, and the unit
 * and supplier names. No field has a default and nothing is checked: each getter returns the field
 * as it was set.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 描述：AI 生成采购申请单的分录
 */
public class BillEntryDTO implements Serializable {

    /**
     * 物料主档id，文本保存，避免长整型在前端丢失精度
     */
    private String materialMasterId;

    //申请数量
    private BigDecimal applyQty;

    //单价
    private BigDecimal price;

    //含税单价
    private BigDecimal priceAndTax;

    //计量单位名称
    private String unitName;

    //供应商名称
    private String supplierName;

    //供应商id
    private String supplierId;

    /**
     * Text, not a number, so a caller that needs the id as a long has to parse it.
     */
    public String getMaterialMasterId() {
        return materialMasterId;
    }

    public void setMaterialMasterId(String materialMasterId) {
        this.materialMasterId = materialMasterId;
    }

    /**
     * Null unless it was set; nothing here turns a missing quantity into zero.
     */
    public BigDecimal getApplyQty() {
        return applyQty;
    }

    public void setApplyQty(BigDecimal applyQty) {
        this.applyQty = applyQty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    /**
     * Held apart from price; neither one is derived from the other in this class.
     */
    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(BigDecimal priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    /**
     * Text like the material id, while supplierName is only for display.
     */
    public String getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(String supplierId) {
        this.supplierId = supplierId;
    }
}

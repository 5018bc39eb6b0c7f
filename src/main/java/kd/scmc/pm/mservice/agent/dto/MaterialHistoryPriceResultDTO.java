/*
 * Serializable bean for one purchase-order line in a material's price history. It holds the
 * material, the supplier, the unit price in local currency with tax as text, the unit name and the
 * business date of the order. No conversion happens here: the values are formatted before they are
 * set.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 描述：物料历史采购价格，一笔采购订单分录一行
 */
public class MaterialHistoryPriceResultDTO implements Serializable {

    private String materialId;

    private String materialName;

    private Long supplierId;

    private String supplierName;

    /**
     * 本位币含税单价，按金额精度保存为文本
     */
    private String price;

    private String unitName;

    /**
     * 采购订单业务日期
     */
    private Date entryCreateTime;

    public String getMaterialId() {
        return materialId;
    }

    public void setMaterialId(String materialId) {
        this.materialId = materialId;
    }

    public String getMaterialName() {
        return materialName;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }

    /**
     * A Long, while materialId is text, so the two ids come out as different JSON types.
     */
    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    /**
     * Text at amount precision, so comparing or sorting it as a string goes by character: "9.00"
     * sorts after "10.00".
     */
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    /**
     * Holds the order's business date, whatever the field name says.
     */
    public Date getEntryCreateTime() {
        return entryCreateTime;
    }

    public void setEntryCreateTime(Date entryCreateTime) {
        this.entryCreateTime = entryCreateTime;
    }
}

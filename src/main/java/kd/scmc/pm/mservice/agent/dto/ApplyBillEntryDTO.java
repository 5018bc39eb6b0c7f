/*
 * Carries one purchase requisition entry line as plain fields with getters and setters, and shapes
 * how fastjson writes it. The requirement date goes out as yyyy-MM-dd, and every BigDecimal field
 * is written in plain notation. Codes and names of material, units, supplier and requirement type
 * travel side by side as separate strings, and no field is derived from another here.
 */
package kd.scmc.pm.mservice.agent.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * <p>description:申请单实体DTO</p>
 */
public class ApplyBillEntryDTO implements Serializable {
    //序号
    private int seq;
    //需求日期
    @JSONField(format = "yyyy-MM-dd")
    private Date reqDate;
    //申请数量
    @JSONField(serialzeFeatures = {SerializerFeature.WriteBigDecimalAsPlain})
    private BigDecimal applyQty;
    //采购数量
    @JSONField(serialzeFeatures = {SerializerFeature.WriteBigDecimalAsPlain})
    private BigDecimal qty;
    //需求业务类型编码
    private String requireTypeNumber;
    //需求业务类型
    private String requireTypeName;
    //物料型号
    private String materialMasterIdModelNum;
    //物料名称
    private String materialMasterIdName;
    //物料编码
    private String materialMasterIdNumber;
    //基本计量单位名称
    private String baseUnitName;
    //基本计量单位编码
    private String baseUnitNumber;
    //计量单位名称
    private String unitName;
    //计量单位编码
    private String unitNumber;
    //供应商编码
    private String supplierNumber;
    //供应商名称
    private String supplierName;
    //价税合计
    @JSONField(serialzeFeatures = {SerializerFeature.WriteBigDecimalAsPlain})
    private BigDecimal amountAndTax;
    //金额
    @JSONField(serialzeFeatures = {SerializerFeature.WriteBigDecimalAsPlain})
    private BigDecimal amount;
    //单价
    @JSONField(serialzeFeatures = {SerializerFeature.WriteBigDecimalAsPlain})
    private BigDecimal price;
    //含税单价
    @JSONField(serialzeFeatures = {SerializerFeature.WriteBigDecimalAsPlain})
    private BigDecimal priceAndTax;
    //基本单位数量
    private String baseQty;

    /**
     * baseQty is a String, unlike the BigDecimal quantities, so it gets no plain-number feature
     * and is written exactly as stored.
     */
    public String getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(String baseQty) {
        this.baseQty = baseQty;
    }

    /**
     * Primitive int, so an unset sequence reads as 0 rather than null.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Because of the format on the field, fastjson writes only year, month and day, so any time of
     * day is lost in the JSON.
     */
    public Date getReqDate() {
        return reqDate;
    }

    public void setReqDate(Date reqDate) {
        this.reqDate = reqDate;
    }

    /**
     * WriteBigDecimalAsPlain makes a value such as new BigDecimal("1E+3") come out as 1000 instead
     * of 1E+3.
     */
    public BigDecimal getApplyQty() {
        return applyQty;
    }

    public void setApplyQty(BigDecimal applyQty) {
        this.applyQty = applyQty;
    }

    /**
     * qty and applyQty are set independently; nothing here keeps them equal or converts one from
     * the other.
     */
    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    /**
     * Number and name are separate fields; nothing keeps them consistent.
     */
    public String getRequireTypeNumber() {
        return requireTypeNumber;
    }

    public void setRequireTypeNumber(String requireTypeNumber) {
        this.requireTypeNumber = requireTypeNumber;
    }

    public String getRequireTypeName() {
        return requireTypeName;
    }

    public void setRequireTypeName(String requireTypeName) {
        this.requireTypeName = requireTypeName;
    }

    public String getMaterialMasterIdModelNum() {
        return materialMasterIdModelNum;
    }

    public void setMaterialMasterIdModelNum(String materialMasterIdModelNum) {
        this.materialMasterIdModelNum = materialMasterIdModelNum;
    }

    public String getMaterialMasterIdName() {
        return materialMasterIdName;
    }

    public void setMaterialMasterIdName(String materialMasterIdName) {
        this.materialMasterIdName = materialMasterIdName;
    }

    /**
     * Material code, name and model are three free strings; none is looked up from the others.
     */
    public String getMaterialMasterIdNumber() {
        return materialMasterIdNumber;
    }

    public void setMaterialMasterIdNumber(String materialMasterIdNumber) {
        this.materialMasterIdNumber = materialMasterIdNumber;
    }

    public String getBaseUnitName() {
        return baseUnitName;
    }

    public void setBaseUnitName(String baseUnitName) {
        this.baseUnitName = baseUnitName;
    }

    /**
     * Two unit pairs are kept, the base unit and the entry unit, each with its own code and name.
     */
    public String getBaseUnitNumber() {
        return baseUnitNumber;
    }

    public void setBaseUnitNumber(String baseUnitNumber) {
        this.baseUnitNumber = baseUnitNumber;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getUnitNumber() {
        return unitNumber;
    }

    public void setUnitNumber(String unitNumber) {
        this.unitNumber = unitNumber;
    }

    public String getSupplierNumber() {
        return supplierNumber;
    }

    public void setSupplierNumber(String supplierNumber) {
        this.supplierNumber = supplierNumber;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    /**
     * amountAndTax is not computed from amount or price, so whoever fills the DTO must set each
     * one.
     */
    public BigDecimal getAmountAndTax() {
        return amountAndTax;
    }

    public void setAmountAndTax(BigDecimal amountAndTax) {
        this.amountAndTax = amountAndTax;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * price and priceAndTax are both written plain, so new BigDecimal("1E-7") appears as
     * 0.0000001.
     */
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(BigDecimal priceAndTax) {
        this.priceAndTax = priceAndTax;
    }
}

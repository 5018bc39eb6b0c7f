/*
 * Describes one material line of a purchase order, keeping only the fields the analysis needs:
 * material identity, model, unit, prices and the auxiliary-property id. Instances serve as the
 * materialEntries of both PurOrderMaterialAnalyzeQueryDTO and StatisticAndHistoryQueryDTO. The
 * Builder and the setters write the same fields, so either can be used, and fields left unset stay
 * null.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;

/**
 * @Description 采购订单物料分录dto，只存储需要用的字段
 */
public class PurOrderMaterialEntryDTO implements Serializable {

    /**
     * 物料id
     */
    private String materialId;

    /**
     * 物料名称
     */
    private String materialName;

    /**
     * 物料编码
     */
    private String materialNumber;

    /**
     * 规格型号
     */
    private String modelNum;

    /**
     * 基本单位id
     */
    private Long unitId;

    /**
     * 基本单位名称
     */
    private String unitName;

    /**
     * 基本单位不含税单价
     */
    private String price;

    /**
     * 基本单位含税单价
     */
    private String priceAndTax;

    // 辅助属性id
    private Long auxptyId;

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

    public String getMaterialNumber() {
        return materialNumber;
    }

    public void setMaterialNumber(String materialNumber) {
        this.materialNumber = materialNumber;
    }

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    /**
     * price and priceAndTax are kept as text, not numbers, so any arithmetic on them needs parsing
     * first; PurOrderEntryAnalyzeResultDTO holds the same kinds of values as BigDecimal.
     */
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(String priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    /**
     * auxptyId is a Long here but a String in PurOrderEntryAnalyzeResultDTO. When converting,
     * String.valueOf on a null Long yields the text "null", not null, so test for null first.
     */
    public Long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(Long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each Builder owns exactly one DTO, created in its constructor. build() hands out that same
     * instance, so reusing a Builder after build() changes the returned object instead of starting
     * a new one.
     */
    public static class Builder {
        private PurOrderMaterialEntryDTO message;

        public Builder() {
            message = new PurOrderMaterialEntryDTO();
        }

        public PurOrderMaterialEntryDTO build() {
            return message;
        }

        /**
         * Each builder method assigns one field and returns this, so calls chain:
         * builder().materialId("1001").unitId(5L).build() yields a DTO with those two fields set
         * and all others null.
         */
        public Builder materialId(String materialid) {
            message.materialId = materialid;
            return this;
        }

        public Builder materialName(String materialname) {
            message.materialName = materialname;
            return this;
        }

        public Builder materialNumber(String materialnumber) {
            message.materialNumber = materialnumber;
            return this;
        }

        public Builder modelNum(String modelnum) {
            message.modelNum = modelnum;
            return this;
        }

        public Builder unitId(Long unitid) {
            message.unitId = unitid;
            return this;
        }

        public Builder unitName(String unitname) {
            message.unitName = unitname;
            return this;
        }

        public Builder price(String price) {
            message.price = price;
            return this;
        }

        public Builder priceAndTax(String priceandtax) {
            message.priceAndTax = priceandtax;
            return this;
        }

        public Builder auxptyId(Long auxptyid) {
            message.auxptyId = auxptyid;
            return this;
        }

    }

}

/*
 * Bundles one purchase-order header and its material entries into the input of a per-line
 * analysis. It can be filled either through setters or through the fluent Builder, and both write
 * the same two fields.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 采购订单分录智能分析的查询入参dto
 */
public class PurOrderMaterialAnalyzeQueryDTO implements Serializable {

    /**
     * 采购订单dto
     */
    private PurOrderDTO purOrder;

    /**
     * 物料
     */
    private List<PurOrderMaterialEntryDTO> materialEntries;


    public PurOrderDTO getPurOrder() {
        return purOrder;
    }

    public void setPurOrder(PurOrderDTO purOrder) {
        this.purOrder = purOrder;
    }

    public List<PurOrderMaterialEntryDTO> getMaterialEntries() {
        return materialEntries;
    }

    public void setMaterialEntries(List<PurOrderMaterialEntryDTO> materialEntries) {
        this.materialEntries = materialEntries;
    }

    /**
     * Each call returns a fresh Builder that wraps a new, empty DTO.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private PurOrderMaterialAnalyzeQueryDTO message;

        public Builder() {
            message = new PurOrderMaterialAnalyzeQueryDTO();
        }

        /**
         * Returns the wrapped instance itself, not a copy: repeated build() calls return the same
         * object, and any builder call made afterwards still changes it.
         */
        public PurOrderMaterialAnalyzeQueryDTO build() {
            return message;
        }

        public Builder purOrder(PurOrderDTO purOrder) {
            message.purOrder = purOrder;
            return this;
        }

        /**
         * The list reference is stored as given, so later changes to the caller's list show
         * through in the DTO.
         */
        public Builder materialEntries(List<PurOrderMaterialEntryDTO> materialEntries) {
            message.materialEntries = materialEntries;
            return this;
        }

    }

}

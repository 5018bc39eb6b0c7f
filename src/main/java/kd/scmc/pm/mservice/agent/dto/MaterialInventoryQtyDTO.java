/*
 * Holds inventory totals for a material and organization, each given twice, as a plain quantity
 * and in the base unit, for on-hand, locked and available stock.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 描述： 物料库存数量DTO
 */
public class MaterialInventoryQtyDTO implements Serializable {

	/**
	 * Material id is a String while orgId is a Long; anything comparing ids must match these
	 * types.
	 */
	private String materialId;

	private Long orgId;

	private BigDecimal totalQty;

	private BigDecimal totalBaseQty;

	/**
	 * Nothing here computes available from total minus locked; each total is set by whoever fills
	 * the DTO and may be null.
	 */
	private BigDecimal totalLockQty;

	private BigDecimal totalLockBaseQty;

	private BigDecimal totalCanUseQty;

	/**
	 * Each Qty field pairs with a BaseQty field; no unit conversion happens here.
	 */
	private BigDecimal totalCanUseBaseQty;

	public String getMaterialId() {
		return materialId;
	}

	public void setMaterialId(String materialId) {
		this.materialId = materialId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public BigDecimal getTotalQty() {
		return totalQty;
	}

	public void setTotalQty(BigDecimal totalQty) {
		this.totalQty = totalQty;
	}

	public BigDecimal getTotalBaseQty() {
		return totalBaseQty;
	}

	public void setTotalBaseQty(BigDecimal totalBaseQty) {
		this.totalBaseQty = totalBaseQty;
	}

	public BigDecimal getTotalLockQty() {
		return totalLockQty;
	}

	public void setTotalLockQty(BigDecimal totalLockQty) {
		this.totalLockQty = totalLockQty;
	}

	public BigDecimal getTotalLockBaseQty() {
		return totalLockBaseQty;
	}

	public void setTotalLockBaseQty(BigDecimal totalLockBaseQty) {
		this.totalLockBaseQty = totalLockBaseQty;
	}

	public BigDecimal getTotalCanUseQty() {
		return totalCanUseQty;
	}

	public void setTotalCanUseQty(BigDecimal totalCanUseQty) {
		this.totalCanUseQty = totalCanUseQty;
	}

	public BigDecimal getTotalCanUseBaseQty() {
		return totalCanUseBaseQty;
	}

	public void setTotalCanUseBaseQty(BigDecimal totalCanUseBaseQty) {
		this.totalCanUseBaseQty = totalCanUseBaseQty;
	}
}

/*
 * Describes one material's inventory settings: identity, creating organization, inventory unit,
 * and four thresholds, each a flag plus a quantity, for minimum, maximum, safety stock and reorder
 * point, along with reorder batch and consumption. Plain fields only; no alert is computed from
 * the quantities here.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 描述：物料库存信息结果DTO
 */
public class MaterialInventoryResultDTO implements Serializable {

	private String materialId;

	private String materialName;

	private String materialNumber;

	/**
	 * Organization id is a Long and may be null; material and unit ids are Strings.
	 */
	private Long createOrgId;

	private String createOrgName;

	private String inventoryUnitId;

	private String inventoryUnitName;

	/**
	 * Primitive boolean, false until set; its accessors are isMinInvAlert and setMinInvAlert, so
	 * the bean property is minInvAlert, not isMinInvAlert.
	 */
	private boolean isMinInvAlert;

	/**
	 * Quantity that goes with the flag above; null when unset, and setting it does not change the
	 * flag.
	 */
	private BigDecimal minInvQty;

	private boolean isMaxInvAlert;

	private BigDecimal maxInvQty;

	private boolean isSafetyInvAlert;

	private BigDecimal safetyInvQty;

	/**
	 * The reorder point has two quantities, reorderPointQty and reorderBatchQty, against one flag.
	 */
	private boolean isReorderPointAlert;

	private BigDecimal reorderPointQty;

	private BigDecimal reorderBatchQty;

	/**
	 * consumption has no alert flag, and no period or unit is fixed for it here.
	 */
	private BigDecimal consumption;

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

	public Long getCreateOrgId() {
		return createOrgId;
	}

	public void setCreateOrgId(Long createOrgId) {
		this.createOrgId = createOrgId;
	}

	public String getCreateOrgName() {
		return createOrgName;
	}

	public void setCreateOrgName(String createOrgName) {
		this.createOrgName = createOrgName;
	}

	public String getInventoryUnitId() {
		return inventoryUnitId;
	}

	public void setInventoryUnitId(String inventoryUnitId) {
		this.inventoryUnitId = inventoryUnitId;
	}

	public String getInventoryUnitName() {
		return inventoryUnitName;
	}

	public void setInventoryUnitName(String inventoryUnitName) {
		this.inventoryUnitName = inventoryUnitName;
	}

	public boolean isMinInvAlert() {
		return isMinInvAlert;
	}

	public void setMinInvAlert(boolean minInvAlert) {
		isMinInvAlert = minInvAlert;
	}

	public BigDecimal getMinInvQty() {
		return minInvQty;
	}

	public void setMinInvQty(BigDecimal minInvQty) {
		this.minInvQty = minInvQty;
	}

	/**
	 * Like the other flags, reading uses the is prefix and writing uses set without it.
	 */
	public boolean isMaxInvAlert() {
		return isMaxInvAlert;
	}

	public void setMaxInvAlert(boolean maxInvAlert) {
		isMaxInvAlert = maxInvAlert;
	}

	public BigDecimal getMaxInvQty() {
		return maxInvQty;
	}

	public void setMaxInvQty(BigDecimal maxInvQty) {
		this.maxInvQty = maxInvQty;
	}

	/**
	 * The safety flag defaults to false, so an unset safety result looks the same as no alert.
	 */
	public boolean isSafetyInvAlert() {
		return isSafetyInvAlert;
	}

	public void setSafetyInvAlert(boolean safetyInvAlert) {
		isSafetyInvAlert = safetyInvAlert;
	}

	public BigDecimal getSafetyInvQty() {
		return safetyInvQty;
	}

	public void setSafetyInvQty(BigDecimal safetyInvQty) {
		this.safetyInvQty = safetyInvQty;
	}

	public boolean isReorderPointAlert() {
		return isReorderPointAlert;
	}

	public void setReorderPointAlert(boolean reorderPointAlert) {
		isReorderPointAlert = reorderPointAlert;
	}

	public BigDecimal getReorderPointQty() {
		return reorderPointQty;
	}

	public void setReorderPointQty(BigDecimal reorderPointQty) {
		this.reorderPointQty = reorderPointQty;
	}

	public BigDecimal getReorderBatchQty() {
		return reorderBatchQty;
	}

	public void setReorderBatchQty(BigDecimal reorderBatchQty) {
		this.reorderBatchQty = reorderBatchQty;
	}

	public BigDecimal getConsumption() {
		return consumption;
	}

	public void setConsumption(BigDecimal consumption) {
		this.consumption = consumption;
	}
}

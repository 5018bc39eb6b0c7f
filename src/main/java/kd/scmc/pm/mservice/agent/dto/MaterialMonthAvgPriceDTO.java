/*
 * Holds one material's average purchase price for one month, with its id, code and name.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 描述：物料月度平均价格
 */
public class MaterialMonthAvgPriceDTO implements Serializable {

	/**
	 * Year and month share a single String; no format is enforced here.
	 */
	private String yearAndMonth;

	/**
	 * Material id is a String, as in the inventory DTOs.
	 */
	private String materialId;

	/**
	 * Null when no average was set.
	 */
	private BigDecimal avgPrice;

	private String materialNumber;

	private String materialName;

	public String getYearAndMonth() {
		return yearAndMonth;
	}

	public void setYearAndMonth(String yearAndMonth) {
		this.yearAndMonth = yearAndMonth;
	}

	public String getMaterialId() {
		return materialId;
	}

	public void setMaterialId(String materialId) {
		this.materialId = materialId;
	}

	public BigDecimal getAvgPrice() {
		return avgPrice;
	}

	public void setAvgPrice(BigDecimal avgPrice) {
		this.avgPrice = avgPrice;
	}

	public String getMaterialNumber() {
		return materialNumber;
	}

	public void setMaterialNumber(String materialNumber) {
		this.materialNumber = materialNumber;
	}

	public String getMaterialName() {
		return materialName;
	}

	public void setMaterialName(String materialName) {
		this.materialName = materialName;
	}
}

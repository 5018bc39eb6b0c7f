/*
 * Groups inventory settings and inventory quantity results for materials, plus a recommended flag,
 * as plain fields.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 描述：物料库存信息和库存数量结果DTO
 */
public class MaterialInvInfoAndInvQtyResultDTO implements Serializable {

	private List<MaterialInventoryResultDTO> inventoryResult;

	private List<MaterialInventoryQtyDTO> inventoryQtyResult;

	/**
	 * Boolean object, so it can be null when unset, apart from false.
	 */
	private Boolean isRecommended;

	public List<MaterialInventoryResultDTO> getInventoryResult() {
		return inventoryResult;
	}

	public void setInventoryResult(List<MaterialInventoryResultDTO> inventoryResult) {
		this.inventoryResult = inventoryResult;
	}

	public List<MaterialInventoryQtyDTO> getInventoryQtyResult() {
		return inventoryQtyResult;
	}

	public void setInventoryQtyResult(List<MaterialInventoryQtyDTO> inventoryQtyResult) {
		this.inventoryQtyResult = inventoryQtyResult;
	}

	/**
	 * Both getters return the same field, so a getter-based serializer can see it under two
	 * property names.
	 */
	public Boolean getIsRecommended() {
		return isRecommended;
	}

	public Boolean getRecommended() {
		return isRecommended;
	}

	public void setRecommended(Boolean recommended) {
		isRecommended = recommended;
	}
}

/*
 * Bundles a material's price statistics, its inventory results and the materials that matched the
 * query into one response object. Each part is set on its own and stays null if never set, and the
 * setters store the given lists themselves rather than copies.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 描述：物料价格和库存信息
 */
public class PriceAndInventoryInfoDTO implements Serializable {
	/**
	 * 平均采购价格
	 */
	private StatisticAndHistoryDataResultDTO priceInfo;

	/**
	 * 库存信息
	 */
	private List<MaterialInvInfoAndInvQtyResultDTO> invInfoList;

	/**
	 * 匹配到的物料
	 */
	private List<MaterialQueryDTO> matchMaterialResults;

	public List<MaterialQueryDTO> getMatchMaterialResults() {
		return matchMaterialResults;
	}

	public void setMatchMaterialResults(List<MaterialQueryDTO> matchMaterialResults) {
		this.matchMaterialResults = matchMaterialResults;
	}

	public StatisticAndHistoryDataResultDTO getPriceInfo() {
		return priceInfo;
	}

	public void setPriceInfo(StatisticAndHistoryDataResultDTO priceInfo) {
		this.priceInfo = priceInfo;
	}

	public List<MaterialInvInfoAndInvQtyResultDTO> getInvInfoList() {
		return invInfoList;
	}

	public void setInvInfoList(List<MaterialInvInfoAndInvQtyResultDTO> invInfoList) {
		this.invInfoList = invInfoList;
	}
}

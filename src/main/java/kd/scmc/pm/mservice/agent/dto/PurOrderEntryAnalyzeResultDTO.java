/*
 * Holds the outcome of price analysis for one purchase-order line. It has three groups of fields:
 * the line's identity, copied from the order header and the material entry; the price statistics,
 * meaning minimum, average, maximum and last price with the suppliers behind them; and an
 * exception text. There is no builder, so a result is filled field by field through setters, and
 * any field left unset stays null. Lists of these objects form analyzeStatisticDataList in
 * StatisticAndHistoryDataResultDTO.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * @Description 对采购订单分录智能分析的处理结果DTO
 */
public class PurOrderEntryAnalyzeResultDTO implements Serializable {

	// 规格型号
	private String modelNum;

	// 物料id
	private String materialId;

	// 物料名称
	private String materialName;

	// 物料编码
	private String materialNumber;

	// 采购订单id
	private Long billId;

	// 采购订单编码
	private String billNo;

	// 当前单据所属人事组织id，数字
	private Long operatorGroup;

	// 当前单据的操作人id，数字
	private Long operator;

	// 物料筛选后在所有订单中的最低单价
	private BigDecimal minPrice;

	// 物料筛选后在所有订单中的平均单价
	private BigDecimal avgPrice;

	// 物料筛选后在所有订单中的最高单价
	private BigDecimal maxPrice;

	// 与采购订单对应的特殊属性辅助属性id
	private String auxptyId;

	// 结算币别
	private Long settleCurrency;

	// 币种符号
	private String currencySign;

	// 业务单元id
	private Long orgId;

	// 折算数量
	private BigDecimal qty;

	// 基本单位名称
	private String baseUnitName;

	// 采购订单单位id
	private Long unitId;

	// 采购订单单位名称
	private String unitName;

	// 含税单价
	private BigDecimal priceAndTax;

	// 单据录入价格
	private BigDecimal price;

	// 供应商id
	private Long supplierId;

	// 供应商名称
	private String supplierName;

	// 最近一次采购单价
	private BigDecimal lastPrice;

	// 该物料在所有供应商中的最高价格所在供应商
	private String maxSupplierName;

	// 该物料在所有供应商中的最低价格所在供应商
	private String minSupplierName;

	// 该物料最近一次采购记录供应商
	private String lastSupplierName;

	// 异常信息
	private String priceExceptionInfo;

	public String getModelNum() {
		return modelNum;
	}

	public void setModelNum(String modelNum) {
		this.modelNum = modelNum;
	}

	/**
	 * materialId is a String here, as in PurOrderMaterialEntryDTO, while the other ids in this
	 * class (billId, unitId, supplierId) are Long, so compare ids only with matching types.
	 */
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

	/**
	 * billId, billNo, operator and operatorGroup mirror the fields of the same names in
	 * PurOrderDTO, so they can be copied straight across for every line of one order.
	 */
	public Long getBillId() {
		return billId;
	}

	public void setBillId(Long billId) {
		this.billId = billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public Long getOperatorGroup() {
		return operatorGroup;
	}

	public void setOperatorGroup(Long operatorGroup) {
		this.operatorGroup = operatorGroup;
	}

	public Long getOperator() {
		return operator;
	}

	public void setOperator(Long operator) {
		this.operator = operator;
	}

	/**
	 * minPrice, avgPrice and maxPrice start null and stay null unless a setter is called, so
	 * readers must check for null before comparing them with price or priceAndTax.
	 */
	public BigDecimal getMinPrice() {
		return minPrice;
	}

	public void setMinPrice(BigDecimal minPrice) {
		this.minPrice = minPrice;
	}

	public BigDecimal getAvgPrice() {
		return avgPrice;
	}

	public void setAvgPrice(BigDecimal avgPrice) {
		this.avgPrice = avgPrice;
	}

	public BigDecimal getMaxPrice() {
		return maxPrice;
	}

	public void setMaxPrice(BigDecimal maxPrice) {
		this.maxPrice = maxPrice;
	}

	/**
	 * auxptyId is a String here but a Long in PurOrderMaterialEntryDTO, so the value must be
	 * converted when copied from an entry, e.g. String.valueOf(123L) gives "123".
	 */
	public String getAuxptyId() {
		return auxptyId;
	}

	public void setAuxptyId(String auxptyId) {
		this.auxptyId = auxptyId;
	}

	public Long getSettleCurrency() {
		return settleCurrency;
	}

	public void setSettleCurrency(Long settleCurrency) {
		this.settleCurrency = settleCurrency;
	}

	/**
	 * currencySign is free text kept next to the numeric settleCurrency id; nothing in this class
	 * derives one from the other, so both must be set.
	 */
	public String getCurrencySign() {
		return currencySign;
	}

	public void setCurrencySign(String currencySign) {
		this.currencySign = currencySign;
	}

	/**
	 * orgId corresponds to org in PurOrderDTO and to orgId in StatisticAndHistoryQueryDTO.
	 */
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public String getBaseUnitName() {
		return baseUnitName;
	}

	public void setBaseUnitName(String baseUnitName) {
		this.baseUnitName = baseUnitName;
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
	 * priceAndTax and price are BigDecimal here, while PurOrderMaterialEntryDTO carries them as
	 * String, so copying requires parsing: new BigDecimal("12.50") gives 12.50, and a non-numeric
	 * string makes the constructor throw NumberFormatException.
	 */
	public BigDecimal getPriceAndTax() {
		return priceAndTax;
	}

	public void setPriceAndTax(BigDecimal priceAndTax) {
		this.priceAndTax = priceAndTax;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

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

	public BigDecimal getLastPrice() {
		return lastPrice;
	}

	public void setLastPrice(BigDecimal lastPrice) {
		this.lastPrice = lastPrice;
	}

	/**
	 * maxSupplierName, minSupplierName and lastSupplierName hold names only, with no supplier id,
	 * unlike the line's own supplierId and supplierName pair.
	 */
	public String getMaxSupplierName() {
		return maxSupplierName;
	}

	public void setMaxSupplierName(String maxSupplierName) {
		this.maxSupplierName = maxSupplierName;
	}

	public String getMinSupplierName() {
		return minSupplierName;
	}

	public void setMinSupplierName(String minSupplierName) {
		this.minSupplierName = minSupplierName;
	}

	public String getLastSupplierName() {
		return lastSupplierName;
	}

	public void setLastSupplierName(String lastSupplierName) {
		this.lastSupplierName = lastSupplierName;
	}

	/**
	 * priceExceptionInfo is plain text; null simply means no message was set.
	 */
	public String getPriceExceptionInfo() {
		return priceExceptionInfo;
	}

	public void setPriceExceptionInfo(String priceExceptionInfo) {
		this.priceExceptionInfo = priceExceptionInfo;
	}

}

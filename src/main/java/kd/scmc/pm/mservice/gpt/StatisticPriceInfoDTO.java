/*
 * Plain bean for one price statistic (highest, lowest, latest or average): the price as text at
 * amount precision and the supplier's name.
 */
package kd.scmc.pm.mservice.gpt;

/**
 * 物料价格统计值（最高、最低、最新、平均）及对应供应商
 */
public class StatisticPriceInfoDTO {

    /**
     * 价格，按金额精度保存为文本
     */
    private String price;

    /**
     * 供应商名称；平均价没有供应商
     */
    private String supplierName;

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }
}

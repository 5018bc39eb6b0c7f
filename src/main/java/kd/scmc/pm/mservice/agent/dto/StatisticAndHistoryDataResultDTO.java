/*
 * Groups three result collections from one statistical analysis: per-line statistics as a flat
 * list, history price rows as a list of lists, and monthly average prices as a list of lists. Only
 * getters and setters exist, and every list is stored by reference.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 采购订单辅助属性统计分析并将最近历史数据铺展结果
 */
public class StatisticAndHistoryDataResultDTO implements Serializable {

    /**
     * 采购订单辅助属性统计数据
     */
    private List<PurOrderEntryAnalyzeResultDTO> analyzeStatisticDataList;


    /**
     * 根据采购订单辅助属性统计数据铺展的辅助属性历史数据二维数组
     */
    private List<List<MaterialHistoryPriceResultDTO>> historyPriceDataList;

    /**
     *查询物料统计单价月均值
     */
    private List<List<MaterialMonthAvgPriceDTO>> everyMonthAvgList;


    public List<PurOrderEntryAnalyzeResultDTO> getAnalyzeStatisticDataList() {
        return analyzeStatisticDataList;
    }

    public void setAnalyzeStatisticDataList(List<PurOrderEntryAnalyzeResultDTO> analyzeStatisticDataList) {
        this.analyzeStatisticDataList = analyzeStatisticDataList;
    }

    /**
     * The outer list holds one inner list per group of history rows. Nothing here makes its size
     * or order match analyzeStatisticDataList, so pairing the two by index is up to the code that
     * fills them.
     */
    public List<List<MaterialHistoryPriceResultDTO>> getHistoryPriceDataList() {
        return historyPriceDataList;
    }

    public void setHistoryPriceDataList(List<List<MaterialHistoryPriceResultDTO>> historyPriceDataList) {
        this.historyPriceDataList = historyPriceDataList;
    }

    /**
     * Has the same two-level shape as historyPriceDataList, with MaterialMonthAvgPriceDTO
     * elements; either level may be null or empty.
     */
    public List<List<MaterialMonthAvgPriceDTO>> getEveryMonthAvgList() {
        return everyMonthAvgList;
    }

    public void setEveryMonthAvgList(List<List<MaterialMonthAvgPriceDTO>> everyMonthAvgList) {
        this.everyMonthAvgList = everyMonthAvgList;
    }
}

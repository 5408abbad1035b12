/*
 * Data holder, marked for jsoniter binding, with income and expense totals, an overall result with
 * its ratio, and three spending categories. No code here writes any field, so each getter returns
 * 0 or null unless something outside this class sets the field.
 */
package com.lormevio.accounting.data;

import com.jsoniter.annotation.JsonObject;

@JsonObject
public class ConsumeAnalysis {
    /**
     * The totals are doubles, while the comparison ratios below are floats, so the ratios carry
     * about seven significant digits.
     */
    private double totalIncome;
    private double totalExpand;

    private String analysisResult;
    /**
     * The three category amounts; each has a matching block below of three float ratios and a text
     * description.
     */
    private double necessaryConsume;
    private double heartConsume;
    private double unnecessaryConsume;

    /**
     * Each block compares one category by age, sex and region; the region fields lack the Ratio
     * suffix that the other two carry.
     */
    private float necessaryConsumeVsAgeRatio;
    private float necessaryConsumeVsSexRatio;
    private float necessaryConsumeVsRegion;
    private String necessaryConsumeDesc;

    private float heartConsumeVsAgeRatio;
    private float heartConsumeVsSexRatio;
    private float heartConsumeVsRegion;
    private String heartConsumeDesc;

    private float unnecessaryConsumeVsAgeRatio;
    private float unnecessaryConsumeVsSexRatio;
    private float unnecessaryConsumeVsRegion;
    private String unnecessaryConsumeDesc;

    /**
     * Ratio paired with analysisResult, kept apart from the per-category blocks.
     */
    private float analysisResultRatio;

    public double getTotalExpand() {
        return totalExpand;
    }

    public double getTotalIncome() {
        return totalIncome;
    }

    public String getAnalysisResult() {
        return analysisResult;
    }

    public double getNecessaryConsume() {
        return necessaryConsume;
    }

    public double getHeartConsume() {
        return heartConsume;
    }

    public double getUnnecessaryConsume() {
        return unnecessaryConsume;
    }

    public float getNecessaryConsumeVsAgeRatio() {
        return necessaryConsumeVsAgeRatio;
    }

    public float getNecessaryConsumeVsSexRatio() {
        return necessaryConsumeVsSexRatio;
    }

    public float getNecessaryConsumeVsRegion() {
        return necessaryConsumeVsRegion;
    }

    public String getNecessaryConsumeDesc() {
        return necessaryConsumeDesc;
    }

    public float getHeartConsumeVsAgeRatio() {
        return heartConsumeVsAgeRatio;
    }

    public float getHeartConsumeVsSexRatio() {
        return heartConsumeVsSexRatio;
    }

    public float getHeartConsumeVsRegion() {
        return heartConsumeVsRegion;
    }

    public String getHeartConsumeDesc() {
        return heartConsumeDesc;
    }

    public float getUnnecessaryConsumeVsAgeRatio() {
        return unnecessaryConsumeVsAgeRatio;
    }

    public float getUnnecessaryConsumeVsSexRatio() {
        return unnecessaryConsumeVsSexRatio;
    }

    public float getUnnecessaryConsumeVsRegion() {
        return unnecessaryConsumeVsRegion;
    }

    public String getUnnecessaryConsumeDesc() {
        return unnecessaryConsumeDesc;
    }

    public float getAnalysisResultRatio() {
        return analysisResultRatio;
    }
}

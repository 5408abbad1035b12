/*
 * A jsoniter-bound wrapper holding one LotteryInfo, whose fields expose only getters. Nothing in
 * LotteryInfo writes a field, so each getter returns null or 0 unless something outside sets the
 * fields.
 */
package com.lormevio.accounting.data;

import com.jsoniter.annotation.JsonObject;

@JsonObject
public class LotteryResponse {

    private LotteryInfo lotteryInfo;

    public LotteryInfo getLotteryInfo() {
        return lotteryInfo;
    }

    /**
     * This is the only setter in this file; LotteryInfo has none.
     */
    public void setLotteryInfo(LotteryInfo lotteryInfo) {
        this.lotteryInfo = lotteryInfo;
    }

    @JsonObject
    public static class LotteryInfo {

        private String gameId;
        private String projId;
        private String gameName;
        private String awardCode;
        /**
         * The times are held as plain strings and nothing here parses them, so comparing them as
         * dates requires parsing first.
         */
        private String beginTime;
        private String periodId;
        /**
         * codes and awardCode are plain strings; nothing here splits or checks them.
         */
        private String codes;

        private String awardTime;
        private String winInfo;
        private String url;

        /**
         * money and bonus are floats, so they carry about seven significant digits; the counts
         * below are ints.
         */
        private float money;
        private int prizes;
        private int mulity;
        private int joinCounts;
        private int cast;
        private int award;
        private float bonus;


        public int getAward() {
            return award;
        }

        public String getBeginTime() {
            return beginTime;
        }

        public int getCast() {
            return cast;
        }

        public String getProjId() {
            return projId;
        }

        public String getGameId() {
            return gameId;
        }

        public String getGameName() {
            return gameName;
        }

        public String getPeriodId() {
            return periodId;
        }

        public float getMoney() {
            return money;
        }

        public int getPrizes() {
            return prizes;
        }

        public String getWinInfo() {
            return winInfo;
        }

        public int getMulity() {
            return mulity;
        }

        public int getJoinCounts() {
            return joinCounts;
        }

        public String getCodes() {
            return codes;
        }

        public String getAwardCode() {
            return awardCode;
        }

        public String getAwardTime() {
            return awardTime;
        }

        public float getBonus() {
            return bonus;
        }

        public String getUrl() {
            return url;
        }
    }
}

package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

import java.util.List;

/** Ranking of the tips and the latest tip. */
@JsonObject
public class PayRecordData {
    /**
     * Ranking entries in the order sent; each item carries its own rank instead of taking it from
     * list position.
     */
    private List<RankingItem> rankings;
    /**
     * The newest tip, held apart from the ranking list.
     */
    private RankingItem latest;

    public List<RankingItem> getRankings() {
        return rankings;
    }

    public void setRankings(List<RankingItem> rankings) {
        this.rankings = rankings;
    }

    public RankingItem getLatest() {
        return latest;
    }

    public void setLatest(RankingItem latest) {
        this.latest = latest;
    }

    @JsonObject
    public static class RankingItem {
        private String name;
        private String motto;
        /**
         * Rank and score are kept as text, exactly as sent; nothing here parses or sorts by them.
         */
        private String rank;
        private String score;
        /**
         * Address of the tipper's head image.
         */
        private String headUrl;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMotto() {
            return motto;
        }

        public void setMotto(String motto) {
            this.motto = motto;
        }

        public String getRank() {
            return rank;
        }

        public void setRank(String rank) {
            this.rank = rank;
        }

        public String getScore() {
            return score;
        }

        public void setScore(String score) {
            this.score = score;
        }

        public String getHeadUrl() {
            return headUrl;
        }

        public void setHeadUrl(String headUrl) {
            this.headUrl = headUrl;
        }
    }
}

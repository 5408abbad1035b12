package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

import java.util.List;

/** The message headlines; a new first id lights the message dot. */
@JsonObject
public class HeadlineData {
    /**
     * Kept in the order sent, since the class relies on which id comes first.
     */
    private List<Headline> headlines;

    public List<Headline> getHeadlines() {
        return headlines;
    }

    public void setHeadlines(List<Headline> headlines) {
        this.headlines = headlines;
    }

    @JsonObject
    public static class Headline {
        /**
         * Held as text, so ids are not parsed as numbers here.
         */
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}

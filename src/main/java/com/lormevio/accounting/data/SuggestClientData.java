/*
 * A suggestion entry that holds text content with its Date and is exposed through SuggestData by
 * that date. Its fields match those of SuggestServerData; only the class and the name in toString
 * tell the two apart.
 */
package com.lormevio.accounting.data;

import java.util.Date;

public class SuggestClientData implements SuggestData {
    private Date date;
    private String content;

    @Override
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public SuggestClientData(Date date, String content) {
        this.date = date;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
    /**
     * Builds the text from the class name, the Date's default string form and the content in
     * single quotes.
     */
    @Override
    public String toString() {
        return "SuggestClientData{" +
                "date=" + date +
                ", content='" + content + '\'' +
                '}';
    }
}

/*
 * A suggestion entry that holds text content with its Date and is exposed through SuggestData by
 * that date. Both values can be replaced through setters after construction.
 */
package com.lormevio.accounting.data;

import java.util.Date;

public class SuggestServerData implements SuggestData {
    private Date date;
    private String content;

    public SuggestServerData(Date date, String content) {
        this.date = date;
        this.content = content;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public Date getDate() {
        return date;
    }

    /**
     * Builds the text from the class name, the Date's default string form and the content in
     * single quotes, and a null content prints as null.
     */
    @Override
    public String toString() {
        return "SuggestServerData{" +
                "date=" + date +
                ", content='" + content + '\'' +
                '}';
    }
}

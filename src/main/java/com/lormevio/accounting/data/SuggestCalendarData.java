/*
 * A suggestion entry that pairs a Date with a preformatted date string, exposed through
 * SuggestData by its date. The two values are set separately, and nothing keeps strDate in step
 * with date.
 */
package com.lormevio.accounting.data;

import java.util.Date;

public class SuggestCalendarData implements SuggestData {
    private Date date;
    private String strDate;

    public SuggestCalendarData(Date date, String strDate) {
        this.date = date;
        this.strDate = strDate;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getStrDate() {
        return strDate;
    }

    public void setStrDate(String strDate) {
        this.strDate = strDate;
    }

    @Override
    public Date getDate() {
        return date;
    }
    @Override
    public String toString() {
        return "SuggestCalendarData{" +
                "date=" + date +
                ", strDate='" + strDate + '\'' +
                '}';
    }
}

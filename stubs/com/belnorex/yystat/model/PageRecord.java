// Stand-in for the yystat telemetry SDK's PageRecord (com.belnorex.yystat.model.PageRecord): one
// visit to a page, from startTime to endTime.
package com.belnorex.yystat.model;

import java.io.Serializable;

public class PageRecord implements Serializable {
    public String name;
    public long startTime;
    public long endTime;

    public PageRecord(String name, long startTime) {
        this.name = name;
        this.startTime = startTime;
    }

    /**
     * A visit seen only by its exit (the marker tells this constructor apart): time is its end.
     */
    public PageRecord(String name, long endTime, byte marker) {
        this.name = name;
        this.endTime = endTime;
    }
}

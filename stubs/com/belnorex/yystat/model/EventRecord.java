// Stand-in for the yystat telemetry SDK's EventRecord (com.belnorex.yystat.model.EventRecord).
package com.belnorex.yystat.model;

import java.io.Serializable;

public class EventRecord implements Serializable {
    public String id;
    public long time;
    public String extra;

    public EventRecord(String id, long time, String extra) {
        this.id = id;
        this.time = time;
        this.extra = extra;
    }
}

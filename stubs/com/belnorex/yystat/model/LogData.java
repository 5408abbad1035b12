// Stand-in for the yystat telemetry SDK's LogData (com.belnorex.yystat.model.LogData): the contents
// of one log file.
package com.belnorex.yystat.model;

import java.io.Serializable;
import java.util.List;

public class LogData implements Serializable {
    public BaseInfo baseInfo;
    public List<EventRecord> events;
    public List<PageRecord> pages;
}

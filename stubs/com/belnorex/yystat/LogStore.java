// Stand-in for the yystat telemetry SDK's LogStore (com.belnorex.yystat.LogStore): the log data of
// the current file, kept in memory and written to it (Java serialization) on flush.
package com.belnorex.yystat;

import com.belnorex.yystat.model.LogData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LogStore {
    public File file;
    public LogData data;

    public static class Instance {
        public static final LogStore store = new LogStore();
    }

    /**
     * Makes file the current log file, holding data.
     */
    public synchronized void write(LogData data, File file) {
        this.data = data;
        this.file = file;
    }

    public synchronized void flush() {
        if (file == null || data == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(data);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Returns null for a file that cannot be read back.
     */
    public static LogData read(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (LogData) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}

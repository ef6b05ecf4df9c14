/*
 * Renders each record as one line: local time to the millisecond, level, and the message after
 * formatMessage fills in its parameters.
 */
package com.teltafen.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level and message.
 */
public class LogMessageFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        // A new SimpleDateFormat per call means no instance is shared, which matters because
        // SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis()))
                + " " + record.getLevel() + " " + formatMessage(record) + "\n";
    }
}

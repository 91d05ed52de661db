/*
 * Static state for logging: a shared lock, a millisecond timestamp format, and a log directory
 * that other threads can see.
 */
package pl.dalvorix.reactmap.util;

import java.io.File;
import java.time.format.DateTimeFormatter;

public abstract class LogStore {
    public static final Object lock = new Object();
    public static final DateTimeFormatter timeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    public static volatile File dir;
}

/*
 * Holds one log call. The level and message are stored, and the source location comes from a
 * throwable made in CBLogger.dispatch. The time and thread id are read when their getters run, not
 * when the event is made.
 */
package com.lanvelix.cbframework.log;

public class CBLoggingEvent {

  private int level;
  private Object message;
  private StackTraceElement location;

  public CBLoggingEvent(int level, Object message, Throwable throwable) {
    this.message = message;
    this.level = level;
    // Frame 0 is dispatch and frame 1 is the public CBLogger method, so frame 2 is the code that
    // asked to log.
    this.location = throwable.getStackTrace()[2];
  }

  public int getLevel() {
    return level;
  }

  public String getPriority() {
    switch (level) {
    case CBLogger.INFO:
      return "INFO";
    case CBLogger.DEBUG:
      return "DEBUG";
    case CBLogger.ERROR:
      return "ERROR";
    default:
      return "{level:" + level + "}";
    }
  }

  public String getMessage() {
    return message.toString();
  }

  public String getFileName() {
    return location.getFileName();
  }

  public String getClassName() {
    return location.getClassName();
  }

  public long getLineNumber() {
    return location.getLineNumber();
  }

  public long getDatatime() {
    return System.currentTimeMillis();
  }

  public long getThreadId() {
    return Thread.currentThread().getId();
  }

}

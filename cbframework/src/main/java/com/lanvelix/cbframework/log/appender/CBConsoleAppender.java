/*
 * Writes each formatted event to Android logcat under a fixed tag, choosing Log.d, Log.i or Log.e
 * from the event's level; close has nothing to release.
 */
package com.lanvelix.cbframework.log.appender;

import android.util.Log;

import com.lanvelix.cbframework.log.CBBaseAppender;
import com.lanvelix.cbframework.log.CBLayout;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.log.CBLoggingEvent;

public class CBConsoleAppender extends CBBaseAppender {

  private CBLayout layout;

  public CBConsoleAppender(CBLayout layout) {
    super(layout);
    this.layout = layout;
  }

  @Override
  public void doAppend(CBLoggingEvent event) {
    String msg = this.layout.format(event);
    switch (event.getLevel()) {
    case CBLogger.DEBUG:
      Log.d("ConsoleAppender", msg);
      break;
    case CBLogger.INFO:
      Log.i("ConsoleAppender", msg);
      break;
    case CBLogger.ERROR:
      Log.e("ConsoleAppender", msg);
      break;
    // A level that is not exactly one of the three constants logs a fixed error line instead of
    // the event's text.
    default:
      Log.e("ConsoleAppender", "log level err.");
      break;
    }
  }

  @Override
  public void close() {
  }
}

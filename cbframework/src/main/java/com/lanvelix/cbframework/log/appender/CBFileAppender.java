/*
 * Appends each formatted event and a newline to log.txt in a log folder under the app's internal
 * files directory, flushing after every event. The stream is opened once in the constructor in
 * append mode, so earlier logs are kept, and it is held until close. Write failures are reported
 * through CBLogger.t rather than thrown.
 */
package com.lanvelix.cbframework.log.appender;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.log.CBBaseAppender;
import com.lanvelix.cbframework.log.CBLayout;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.log.CBLoggingEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CBFileAppender extends CBBaseAppender {

  private OutputStream outputStream;
  private CBLayout layout;

  public CBFileAppender(CBLayout layout) {
    super(layout);
    try {
      final String folder = CBFramework.getApplication().getFilesDir() + "/log/";
      // The result of mkdirs is not checked; if the folder is still missing, the open below fails
      // with FileNotFoundException.
      new File(folder).mkdirs();
      String logFile = folder + "log.txt";
      outputStream = new FileOutputStream(logFile, true);
    } catch (FileNotFoundException e) {
      CBLogger.t(e);
    }
    this.layout = layout;
  }

  @Override
  public void doAppend(CBLoggingEvent event) {
    String msg = this.layout.format(event);
    try {
      // getBytes encodes with the platform default charset.
      outputStream.write(msg.getBytes());
      outputStream.write("\n".getBytes());
      outputStream.flush();
    } catch (Exception e) {
      CBLogger.t(e);
    }
  }

  @Override
  public void close() {
    try {
      if (outputStream != null) outputStream.close();
    } catch (IOException e) {
      CBLogger.t(e);
    }
  }

}

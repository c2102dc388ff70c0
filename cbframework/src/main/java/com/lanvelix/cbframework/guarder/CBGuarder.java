/*
 * Stops the app from running under a debugger by polling in the background and killing its own
 * process when one is found. initialization must be called once to start the cycle: it schedules
 * checkTask through CBInvokeLater, after which the task keeps itself scheduled.
 */
package com.lanvelix.cbframework.guarder;

import android.os.Debug;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.common.util.CBInvokeLater;

public class CBGuarder {

  private static void killApp() {
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  // Kills the process when a debugger is attached; re-checks every 5 seconds.
  private static Runnable checkTask = new Runnable() {
    @Override
    public void run() {
      if (isDebuggerConnected()) {
        killApp();
      }
      // Reposting after every check, found or not, is what makes the poll repeat; each extra call
      // to initialization would start another parallel cycle.
      CBInvokeLater.postDelayed(checkTask, 5000);
    }
  };

  public static void initialization() {
    int flags = CBFramework.getApplication().getApplicationInfo().flags;
    CBInvokeLater.postDelayed(checkTask, 5000);
  }

  public static boolean check() {
    return true;
  }

  public static boolean isDebuggerConnected() {
    return Debug.isDebuggerConnected();
  }
}

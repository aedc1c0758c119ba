/*
 * Logs any uncaught exception under the class's simple name, then kills the app process and exits
 * with status 1.
 */
package com.obdarix.pos.teatime.printer;

import android.content.Context;
import android.util.Log;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance = new CrashHandler();
    public final String tag = getClass().getSimpleName();

    private CrashHandler(){

    }

    public static CrashHandler getInstance(){
        return instance;
    }

    public void register(Context context){
        // Replaces the default handler for every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(tag, "error : ", ex);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }
}

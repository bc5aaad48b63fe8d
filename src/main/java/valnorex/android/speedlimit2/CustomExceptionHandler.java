/*
 * Handles an uncaught exception by logging it, appending a timestamped stack trace to logFile and
 * then killing the process. An IOException while writing is printed and ignored, so the process is
 * still killed.
 */
package valnorex.android.speedlimit2;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private File logFile = null;

    public CustomExceptionHandler(File logFile) {
        this.logFile = logFile;
    }

    public void uncaughtException(Thread thread, Throwable ex) {

        Log.e("tag", "thread" + thread);
        Log.e("tag", "ex" + ex);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        String stacktrace = sw.toString();
        pw.close();

        try {

            if (!logFile.exists()) logFile.createNewFile();
            // Append mode keeps earlier crash reports; each entry is the Date text on one line
            // followed by the trace.
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
            bufferedWriter.write(new Date() + "\n" + stacktrace);
            bufferedWriter.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }


        // The previous handler is not called; the process ends here.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

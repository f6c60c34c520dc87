/*
 * Records a crashing thread's details and stack trace, then hands the crash to the handler that
 * was the default when this one was built. Each crash appends a timestamped thread line and the
 * rendered trace to a log file under external storage. It also passes both through L.d, so they
 * reach logcat and, if L was initialized and enabled, its send queue. The file path is chosen on
 * the first write and kept for the life of the instance.
 */
package com.dralato.android.debug;

import android.os.Environment;

import com.dralato.android.log.L;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DralatoUncaughtExceptionHandler
	implements Thread.UncaughtExceptionHandler {

    /**
     * Read once in the constructor; whichever handler was the default at that moment receives each
     * crash after this one has logged it.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    private String logFilePath;
    private File logDir;
    private static SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private static SimpleDateFormat timestampDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss-SSS");

    public DralatoUncaughtExceptionHandler() {
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Switched on before the L.d calls below, so the sender thread also writes these crash
        // lines over TCP and not only by UDP.
        L.tcpEnable(true);
        String exInfo = L.render(ex);
        //首先把当前线程相关信息打印在最终的crash信息上面
        //其次把真正的异常信息打印在最终的crash信息上面
        this.writeLog(getThrdInfo(thread));
        this.writeLog(exInfo, true);

        writeLogToServer(getThrdInfo(thread));
        writeLogToServer(exInfo);

        //重新抛给系统执行crash
        defaultUEH.uncaughtException(thread, ex);
    }

    private void writeLogToServer(String logInfo) {
        L.d(logInfo);
    }

    private String getThrdInfo(Thread thread) {
        return "Thread.getName()=" + thread.getName() + " id=" + thread.getId() + " state=" + thread.getState();
    }

    private void writeLog(String logInfo) {
        writeLog(logInfo, false);
    }

    private void writeLog(String logInfo, boolean close) {
        if (!this.checkLogFile()) {
            return;
        }

        BufferedWriter bf = null;
        try {
            // FileWriter opens in append mode, so each crash adds to the file. Each entry is a
            // newline, the timestamp, a newline, then the text.
            bf = new BufferedWriter(new FileWriter(logFilePath, true));
            bf.write(
                    "\n" + getTimeStamp() + "\n"
            );

            bf.write(logInfo);
            bf.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private boolean checkLogDir() {
        File sdcardDir = Environment.getExternalStorageDirectory();

        // Rebuilt on every check. If mkdirs fails, checkLogFile returns false and writeLog drops
        // the text without any error.
        this.logDir = new File(sdcardDir, "./dralato/log/");
        if (this.logDir.exists()) {
            return true;
        } else {
            return this.logDir.mkdirs();
        }
    }

    private boolean checkLogFile() {
        if (!this.checkLogDir()) {
            return false;
        }

        // Named once as yyyyMMdd_HHmmss plus ".log" from the first write's time. Because the path
        // is cached, the thread line and the trace of one crash land in the same file.
        if (this.logFilePath == null) {
            Date now = new Date();

            String logFileName = df.format(now) + ".log";
            File logFile = new File(this.logDir, logFileName);
            logFilePath = logFile.getAbsolutePath();
        }

        return true;
    }

    private String getTimeStamp() {
        return timestampDF.format(new Date());
    }
}

// Stand-in for the com.dylan common library (not served by any registry): copies this process's logcat into dated files under the app's storage.
package com.dylan.common.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogcatHelper {
    private static LogcatHelper instance;
    private final File dir;
    private Thread worker;

    private LogcatHelper(Context context) {
        File base = context.getExternalFilesDir(null);
        dir = new File(base != null ? base : context.getFilesDir(), "logs");
    }

    public static synchronized LogcatHelper getInstance(Context context) {
        if (instance == null) instance = new LogcatHelper(context.getApplicationContext());
        return instance;
    }

    /** Starts copying once; files are named prefix + date + ".log". */
    public synchronized void start(final String filePrefix) {
        if (worker != null) return;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Process process = null;
                try {
                    dir.mkdirs();
                    String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                    process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "--pid=" + android.os.Process.myPid()});
                    try (InputStream in = process.getInputStream();
                         OutputStream out = new FileOutputStream(new File(dir, filePrefix + day + ".log"), true)) {
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            out.flush();
                        }
                    }
                } catch (Exception ignored) {
                    // No logcat on this device: nothing to keep.
                } finally {
                    if (process != null) process.destroy();
                }
            }
        }, "logcat-helper");
        worker.setDaemon(true);
        worker.start();
    }
}

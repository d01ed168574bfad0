/*
 * Records uncaught exceptions to a file before the previous default handler sees them. init on the
 * shared instance keeps the application context and version and installs the instance as the
 * default handler, remembering the one it replaces. uncaughtException writes version, device,
 * thread name and stack trace to a new crash-<millis>.log in private app storage, then passes the
 * same thread and throwable on.
 */
package com.lk.sdk.exception;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * 未捕获异常处理：把崩溃报告写入应用私有文件，再交给原来的处理器.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context mContext;
	private String mVersion;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context, String version) {
		mContext = context.getApplicationContext();
		mVersion = version;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping when already installed keeps mDefaultHandler from pointing at this handler,
		// which would make a crash call itself without end.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter report = new StringWriter();
		PrintWriter writer = new PrintWriter(report);
		writer.println("version=" + mVersion);
		writer.println("device=" + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE
				+ " (" + Build.VERSION.SDK_INT + ")");
		writer.println("thread=" + thread.getName());
		ex.printStackTrace(writer);
		writer.flush();
		String name = "crash-" + System.currentTimeMillis() + ".log";
		// Any failure while writing, including a null mContext before init, is only logged and
		// does not stop the handoff below.
		try (FileOutputStream out = mContext.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(report.toString().getBytes(StandardCharsets.UTF_8));
			Log.d(TAG, "crash report written: " + name);
		} catch (Exception e) {
			Log.e(TAG, "crash report not written: " + e);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}

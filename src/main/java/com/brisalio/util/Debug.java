/*
 * Logging helpers that prefix each message with the thread id and the calling class, line and
 * method, plus a dump of query results row by row. A check of the app's signing certificate
 * decides whether throwIfDebug rethrows or only prints. Also holds switches for method tracing and
 * a Profiler that gathers timing statistics over repeated runs. Log output goes through tag(),
 * which returns the mutable static tag, so changing tag affects every later message.
 */
package com.brisalio.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Throwables;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class Debug {
	public static final boolean DEBUG = true;
	
	public static String tag = "Tristan";
	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
	
    /**
     * Set when the class is initialized, so time() measures milliseconds since Debug was first
     * used, not since the app started.
     */
    private static long start_time = System.currentTimeMillis();
    public static long time() {
        return System.currentTimeMillis() - start_time;
    }
	
    public static String caller() {
        // The fixed depth assumes caller() is called directly from a Debug logging method that
        // user code called; an extra wrapper in between makes the wrong frame get reported.
        StackTraceElement from = Thread.currentThread().getStackTrace()[4]; // skip VM, Thread.getStackTrace, caller, Debug logging method
        String classname = from.getClassName();
        String pkg = "com.brisalio.";
        
        // For example "com.brisalio.util.FileCache" becomes "util.FileCache"; classes outside the
        // package keep their full name.
        if (classname.startsWith(pkg))
            classname = classname.substring(pkg.length());
        
        return classname + ":" + from.getLineNumber() + ":" + from.getMethodName() + "() ";
    }
    
    public static boolean isDebugBuild(Context ctx) {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : pinfo.signatures) {
				X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
				// One matching certificate among all signers is enough; if the package or
				// certificate lookup fails, the stack trace is printed and the result is false.
				if (cert.getSubjectX500Principal().equals(DEBUG_DN)) {
					return true; // yes, this is a debug build
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		return false;
	}
    
	private static String tag() {
	    return tag;
	}
	
	public static final void print(String s) {
	    // The prefix is added once, so only the first chunk of a long message carries the thread
	    // id and caller.
	    s = Thread.currentThread().getId() + ";" + caller() +  s;
	    // Splits into pieces of at most 4000 characters: a 9000-character message is logged as
	    // 4000, 4000 and 1000; an empty message logs nothing.
	    while (s.length() > 0) {
	        int len = 4000;
	        if (s.length() < len)
	            len = s.length();
	        String subs = s.substring(0, len);
	        Log.i(tag(),subs);
	        s = s.substring(len);
	    }
	}

	public static final void print(String s, boolean log) {
	    if (log)
	        Log.i(tag(), Thread.currentThread().getId() + ";" + caller() + s);
	}

	public static final void error(String s) {
		Log.e(tag(), Thread.currentThread().getId() + ";" + caller() + s);
	}

	public static final void error(String s, boolean log) {
		if (log)
            Log.e(tag(), Thread.currentThread().getId() + ";" + caller() + s);
	}
	
	public static final void startTrace(String name, boolean debug) {
        // The second argument is the trace buffer size, 400 << 20 = 419,430,400 bytes.
        if (debug)
            android.os.Debug.startMethodTracing(name, 400 << 20);
	}
	
	public static final void stopTrace(boolean debug) {
	    if (debug)
	        android.os.Debug.stopMethodTracing();
	}
	
	public static void logQuery(Context context, Uri uri) {
        Debug.print("Querying " + uri.toString());
        Cursor cursor = context.getContentResolver().query(
                uri,
                null,
                null,
                null,
                null);
        logQuery(cursor);
	}
	
	public static void logQuery(SQLiteDatabase db, String query) {
	    Debug.print("Querying " + query);
	    Cursor cursor = db.rawQuery(query, null);
	    logQuery(cursor);
	}
	    
	/**
	 * Logs one line of column names, then one comma-separated line per row, and closes the cursor;
	 * a null cursor logs nothing.
	 */
	private static void logQuery(Cursor cursor) {
        if (cursor == null)
            return;

        String names = "";
        for (String columnName : cursor.getColumnNames())
            names += columnName + ",";
        Debug.print(names);
        while (cursor.moveToNext()) {
            String values = "";

            for (int i = 0; i < cursor.getColumnCount(); ++i) {
                String val = cursor.getString(i);
                // A null column keeps val null, so it is logged as unknown.
                if (val == null && !cursor.isNull(i))
                    val = Long.toString(cursor.getLong(i));
                if (val == null)
                    val = "<?>";
                values = values + val + ",";
            }
            Debug.print(values);
        }
        cursor.close();
	}
	
	public static void printTrace(String s) {
        ByteArrayOutputStream traceStream = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(traceStream);
        // The exception is never thrown; it only captures the current stack so its trace can be
        // written into the buffer.
        new RuntimeException().printStackTrace(stream);
        stream.flush();
        stream.close();
        Debug.print(s + "\n" + traceStream.toString());
	}
	    
	public static void throwIfDebug(Exception e) {
        throwIfDebug(e, null);
    }
    
    public static void throwIfDebug(Exception e, String message) {
        // Throwables.propagate rethrows a RuntimeException unchanged and wraps a checked exception
        // in a RuntimeException; release builds only print the trace and return.
        if(isDebugBuild(Preferences.context)){
            if(message != null){
                throw new RuntimeException(message, e);
            } else {
                throw Throwables.propagate(e);
            }
        } else {
            e.printStackTrace();
        }
    }
   
    /**
     * Bracket each measured run with startRun and stopRun; because nsBefore is one field,
     * overlapping or nested runs on the same instance overwrite each other's start time.
     */
    public static class Profiler {
        private int count = 0;
        private long nsBefore, nsAccum = 0, nsMin = Long.MAX_VALUE, nsMax = Long.MIN_VALUE;
        
        public void reset() {
            count = 0;
            nsAccum = 0;
            // The extreme sentinels let the first stopRun set both nsMin and nsMax to its own
            // elapsed time.
            nsMin = Long.MAX_VALUE;
            nsMax = Long.MIN_VALUE;
        }
        
        public void startRun() {
            nsBefore = System.nanoTime();
        }
        
        public void stopRun() {
            long nsElapsed = System.nanoTime() - nsBefore;
            ++count;
            
            nsAccum += nsElapsed;
            nsMin = Math.min(nsMin, nsElapsed);
            nsMax = Math.max(nsMax, nsElapsed);
        }
        
        @Override
        public String toString() {
            // Before any run the average is 0, not a division by zero.
            return count + " runs, " + (count == 0 ? 0 : nsAccum / count) / 1e6 + "ms avg, " + nsMin / 1e6 + "ms min, " + nsMax / 1e6 + "ms max";
        }
    };
    
}

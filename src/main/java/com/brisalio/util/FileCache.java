package com.brisalio.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.brisalio.threading.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class FileCache {
    private static FileCache fileCache = null;
	/**
	 * DAYS_ALWAYS_STALE and DAYS_NO_EXPIRY share the value 0. Their meaning depends on which
	 * parameter receives them.
	 */
	public static final int DAYS_DONT_UPDATE = -1, DAYS_ALWAYS_STALE = 0, DAYS_NO_EXPIRY = 0;
    
    public static File cacheDir(Context context) {
    	return cacheFile(context, null);
    }
    
    public static File cacheFile(Context context, String filename) {
        File cacheDir = context.getExternalCacheDir();
        // Uses external storage when it is present and writable, otherwise the app's internal
        // cache directory.
        if (cacheDir == null || !cacheDir.exists() || !cacheDir.canWrite())
            cacheDir = context.getCacheDir();
        if (filename != null)
        	cacheDir = new File(cacheDir, filename);
        return cacheDir;
    }
    
    private File directoryPath;
    private SQLiteDatabase db;
    
    public FileCache(File directoryPath) {
    	this.directoryPath = directoryPath;
    	// The directory must exist before openOrCreateDatabase can create the file inside it.
    	directoryPath.mkdirs();
    	
        db = SQLiteDatabase.openOrCreateDatabase(new File(directoryPath, "filecache.db"), null);
        // key is the primary key, so there is at most one row per key. INSERT OR REPLACE in
        // pathForCachedFile depends on this. A NULL expires means the entry never expires.
        String query = "CREATE TABLE IF NOT EXISTS cache (" +
                "key TEXT PRIMARY KEY, " +
                "filename TEXT, " +
                "expires INTEGER, " +
                "lastUpdate INTEGER)";
        db.execSQL(query);
        
        // This index serves the expires comparisons in removeExpired.
        query = "CREATE INDEX IF NOT EXISTS idx_expires ON cache(expires)";
        db.execSQL(query);
    }
    
    public FileCache(Context context) {
    	this(cacheFile(context, "filecache"));
    }
    
    public void close() {
        db.close();
    }
    
    public static FileCache get(Context context) {
        // Lazily creates one shared instance, stored under "filecache" in the cache directory.
        if (fileCache == null)
        	fileCache = new FileCache(context);
        return fileCache;
    }
    
    /**
     * Get a File for the given key, inserting it into the cache database with the given expiration time if necessary.
     * Note that if the file already exists, the expiration time will be updated.
     * 
     * @param key a key identifying the file you wish to cache, used to detect if it's already in the cache
     * @param daysToExpire the number of days to wait before purging this file from the cache, or {@code DAYS_NO_EXPIRY} to keep the file indefinitely,
     *        or {@code DAYS_DONT_UPDATE} to only look up an existing entry
     * @return a {@link File} corresponding to the cache slot, or {@code null} if the key is not in the cache and {@code daysToExpire} is {@code DAYS_DONT_UPDATE}
     */
    public File pathForCachedFile(String key, int daysToExpire) {
        String query = "SELECT filename, lastUpdate FROM cache WHERE key = ?";
        String[] args = {key};
        String path = null;
        Long tsLastUpdate = null;
        
        Cursor cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
        	path = cursor.getString(0);
        	if (!cursor.isNull(1))
        		tsLastUpdate = cursor.getLong(1);
        }
        cursor.close();
        
        if (daysToExpire != DAYS_DONT_UPDATE) {
            // A new entry gets a random UUID filename, so keys never need to be valid file names.
            if (path == null) {
                String ext = "";
                
                // The extension is kept only if it is letters, '_' or '-'. Examples: "a/b.png"
                // gives "png", "x.mp3" gives "" because of the digit, and a key with no dot gives
                // "", so the name ends in a bare ".".
                String[] keyparts = key.split("\\.");
                if (keyparts.length > 1) {
                    ext = keyparts[keyparts.length - 1];
                    if (!ext.matches("[a-zA-Z_-]+"))
                        ext = "";
                }
                
                path = UUID.randomUUID() + "." + ext;
            }

        	Long tsNew = null;
        	if (daysToExpire != DAYS_NO_EXPIRY) {
	        	Calendar calendar = Calendar.getInstance();
	        	// Example: daysToExpire 7 means the entry expires seven days from now, in epoch
	        	// milliseconds.
	        	calendar.add(Calendar.DAY_OF_YEAR, daysToExpire);
	        	tsNew = calendar.getTimeInMillis();
        	}
        	
            // Rewriting the row keeps the existing filename and lastUpdate, so only expires
            // changes for a known key.
            query = "INSERT OR REPLACE INTO cache (key, filename, expires, lastUpdate) VALUES (?, ?, ?, ?)";
            db.execSQL(query, new Object[] {key, path, tsNew, tsLastUpdate});
        }
        
        return path == null ? null : new File(directoryPath, path);
    }
    
    /**
     * Just like {@link #pathForCachedFile(String, int)} with {@code daysToExpire = DAYS_DONT_UPDATE} - get the {@link File} cached under this key,
     * or return null if the key isn't in the cache.
     * 
     * @param key the key identifying the file you wish to cache, used to detect if it's already in the cache
     */
    public File pathForCachedFile(String key) {
    	// DAYS_DONT_UPDATE never creates or modifies a row.
    	return pathForCachedFile(key, DAYS_DONT_UPDATE);
    }
    
    /**
     * Remove any record of the file cached under the given key, and delete it from the filesystem.
     * 
     * @param key to whichever file you would like to delete
     */
    public void removeCachedFile(String key) {
        // A lookup with no side effects, so an unknown key leaves the database untouched.
        File file = pathForCachedFile(key);
        if (file != null) {
            // cache database entry
            String query = "DELETE FROM cache WHERE key = ?";
            db.execSQL(query, new String[] { key });
            
            // file
            file.delete();
        }
    }
    
    private static long tsNow() {
    	// Epoch milliseconds, the unit stored in expires and lastUpdate.
    	return Calendar.getInstance().getTimeInMillis();
    }
    
    /**
     * Remove all expired files from the cache.
     */
    public void removeExpired() {
        // One timestamp is used for both statements, so the rows deleted are exactly the rows
        // listed. Rows with NULL expires never satisfy "<" and are kept.
        long tsNow = tsNow();
        
        // build list of files to delete
        String query = "SELECT filename FROM cache WHERE expires < " + tsNow;
        Cursor cursor = db.rawQuery(query, null);
        
        ArrayList<File> files = new ArrayList<File>(cursor.getCount());
        while (cursor.moveToNext()) {
        	File file = new File(directoryPath, cursor.getString(0));
        	files.add(file);
        }
        cursor.close();
        
        // delete from database
        query = "DELETE FROM cache WHERE expires < " + tsNow;
        db.execSQL(query);
        
        // delete files
        for (File file : files)
        	file.delete();
    }
    
    /**
     * Get the last time the given file was updated, by retrieving its entry in the cache database.
     * @param key the key identifying the file you wish to cache, used to detect if it's already in the cache
     * @return the time the file was updated, or {@code null} if the file isn't in the cache or no last-updated time is present
     */
    public Date getLastUpdated(String key) {
    	String query = "SELECT lastUpdate FROM cache WHERE key = ?";
    	Cursor cursor = db.rawQuery(query, new String[] {key});
    	
    	Date date = null;
		// Null when there is no row, or when the row was never marked as updated.
		if (cursor.moveToFirst() && !cursor.isNull(0))
			date = new Date(cursor.getLong(0));
		cursor.close();
    	
    	return date;
    }
    
    /**
     * @param key a key to identify the file you wish to cache, used to detect if it's already in the cache
     * @param daysStale the number of days to wait before re-downloading a newer cached file, or {@code DAYS_ALWAYS_STALE} to force an update
     * @return whether the file in the cache is too old and should be updated
     */
    public boolean isFileStale(String key, int daysStale) {
    	boolean stale = true;	
    	if (daysStale != DAYS_ALWAYS_STALE) {
    		Date lastUpdated = getLastUpdated(key);
    		Calendar staleCalendar = Calendar.getInstance();
    		// Example: daysStale 1 and an update 20 hours ago is not before the cutoff of now
    		// minus one day, so it is fresh. A missing lastUpdate is always stale.
    		staleCalendar.add(Calendar.DAY_OF_YEAR, -daysStale);
    		if (lastUpdated != null && !lastUpdated.before(staleCalendar.getTime()))
    			stale = false;
    	}
    	return stale;
    }
    
    /**
     * Mark the file identified by the given key (which ideally is in the cache already) as updated right now.
     * 
     * @param key the key identifying the file to mark
     */
    public void markAsUpdated(String key) {
    	// Matches no row, and does nothing, if pathForCachedFile has not created the entry yet.
    	String query = "UPDATE cache SET lastUpdate = ? WHERE key = ?";
    	Object[] args = new Object[] { tsNow(), key };
    	db.execSQL(query, args);
    }
    
    /**
     * Async {@code downloadFile} call in which the key is the {@code URL} the {@link File} will be downloaded from.
     * 
     * @param url the {@link URL} the {@link File} will be downloaded from
     * @param daysToExpire 0 for no expiration, or more to set the file to expire in that many days
     * @return a ListenableFuture whose value will give you the {@link File}
     */
    public ListenableFuture<File> downloadFile(final URL url, int daysToExpire) {
        return downloadFile(url, url.toString(), daysToExpire);
    }
    
    /**
     * Download the file at the given key (a URL) into the cache, making it expire {@code daysToExpire} days in the future.
     * 
     * @param key also the {@link URL} to GET the {@link File} from
     * @param daysToExpire 0 for no expiration, or more to set the file to expire in that many days
     * @return a ListenableFuture whose value will give you the {@link File}
     */
    public ListenableFuture<File> downloadFile(String key, int daysToExpire) {
    	// DAYS_ALWAYS_STALE means this overload always downloads.
    	return downloadFile(key, daysToExpire, DAYS_ALWAYS_STALE);
    }
    
    /**
     * Attempt to get the file at the given URL or string key, fetching a new one if the cached version is {@code daysBeforeStale} days old or more,
     * and applying the given expiration ({@code daysToExpire}) to the newly downloaded file.
     * 
     * @param key also the {@link URL} to GET the {@link File} from if it doesn't exist
     * @param daysToExpire 0 for no expiration, or more to set the file to expire in that many days
     * @param daysBeforeStale 0 to force an update, or more to update only if the cached file is older than this many days
     * @return a ListenableFuture whose value will give you the {@link File}
     */
    public ListenableFuture<File> downloadFile(String key, int daysToExpire, int daysBeforeStale) {
    	try {
	    	URL url = new URL(key);
			return downloadFile(url, key, daysToExpire, daysBeforeStale);
		} catch (MalformedURLException e) {
			e.printStackTrace();
	    	// A bad key becomes a failed future instead of an exception thrown to the caller.
	    	return CancellableFutureTask.immediateFailure(e);
		}
    }
    
    /**
     * Attempt to get the file for the given key, downloading from the URL if necessary, which will expire in {@code daysToExpire} days from now.
     * 
     * @param url a valid {@link URL} from which to download the file at {@code key}, should it be stale
     * @param key the key with which to identify the file in the database
     * @param daysToExpire the number of days before the file should be deleted from the cache, or {@code DAYS_NO_EXPIRY} to allow it to reside in the cache forever
     * @param daysBeforeStale number of days after which the file at {@code key} should be considered stale and re-downloaded from the given {@code url}
     * @return a ListenableFuture whose value will give you the {@link File}
     */
    public ListenableFuture<File> downloadFile(URL url, String key, int daysToExpire, int daysBeforeStale) {
    	if (isFileStale(key, daysBeforeStale))
    		return downloadFile(url, key, daysToExpire);
    	else
    		return CancellableFutureTask.immediate(pathForCachedFile(key, daysToExpire));
    }
    
    /**
     * Run a GET on the {@link URL} and place the binary contents in {@link File} returned by {@code pathForCachedFile(key, daysExpire)}, which will expire in {@code daysToExpire} days.
     * Additionally, mark the file as updated.
     * 
     * @param url a valid {@link URL} from which to download the file at {@code key}
     * @param key the key with which to identify the file in the database
     * @param daysToExpire the number of days before the file should be deleted from the cache, or {@code DAYS_NO_EXPIRY} to allow it to reside in the cache forever
     * @return a ListenableFuture whose value will give you the {@link File}
     */
    public ListenableFuture<File> downloadFile(final URL url, final String key, final int daysToExpire) {
        // Runs on the calling thread, so the row and filename exist before the download starts.
        final File file = pathForCachedFile(key, daysToExpire);
        CancellableFutureTask<File> future = new CancellableFutureTask<File>(new Callable<File>() {
            public File call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    boolean partialDownload = false;
                    try {
	                    conn = (HttpURLConnection)url.openConnection();
	                    final InputStream stream = conn.getInputStream();
	                    // This is set only after the connection yields a stream. A failure while
	                    // connecting keeps any earlier copy, but a failure during the copy deletes
	                    // the half-written file.
	                    partialDownload = true;
	                    Files.asByteSink(file).writeFrom(stream);
	                    markAsUpdated(key);
	                    return file;
                    } catch (IOException e) {
                    	e.printStackTrace();
                    	if (partialDownload) {
                    		file.delete();
                    		throw e;
                    	} else if (!file.exists())
                    		throw e;
	                    // The connection failed but an earlier copy exists, so that copy is
	                    // returned without being marked as updated.
	                    return file;
                    }
                    
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
            }
        });
        ThreadUtil.threadpool.execute(future);
        return future;
    }
    
	/*
	 * Use the cached copy of the file at the given URL unless it is stale or missing, otherwise download it again.
	 * The result (or null on error) is passed to the handler on the given executor.
	 * 
	 * Arguments:
	 * 		daysStale - number of days after which the cached copy is re-downloaded, 0 to always download
	 * 		daysToExpire - number of days for which the file should be kept in cache
	 * 		url - URL to download file from
	 */
	
	public ListenableFuture<File> retrieveFile(URL url) {
		// Errors are delivered as a null value, not as a failed future.
		final SettableFuture<File> future = SettableFuture.create();
		final int daysStale = 1;
		final int daysToExpire = 7;
		retrieveFile(url, daysStale, daysToExpire, ThreadUtil.threadpool, new FileHandler() {
			@Override
			public void onFileRetrieved(File file) {
				future.set(file); // give null back upon error
			}
		});
		return future;
	}

	public interface FileHandler {
		public void onFileRetrieved(File file);
	}

	public void retrieveFile(URL url, FileHandler handler) {
		final int daysStale = 1;
		final int daysToExpire = 7;
		retrieveFile(url, daysStale, daysToExpire, handler);
	}
	
	public void retrieveFile(URL url, int daysStale, int daysToExpire, FileHandler handler) {
		retrieveFile(url, daysStale, daysToExpire, ThreadUtil.getUiThreadExecutor(), handler);
	}

	public void retrieveFile(final URL url, final int daysStale, final int daysToExpire, Executor executor, final FileHandler handler) {
		// URL.toString returns toExternalForm, so these keys match those used by downloadFile(URL,
		// int).
		retrieveFile(url, url.toExternalForm(), daysStale, daysToExpire, executor, handler);
	}
	
	public void retrieveFile(final URL url, final String key, final int daysStale, final int daysToExpire, Executor executor, final FileHandler handler) {
		ListenableFuture<File> future = null;
		
		if (!isFileStale(key, daysStale)) {
			File file = pathForCachedFile(key, daysToExpire);
			// A fresh row whose file has disappeared falls through to a new download.
			if (file.exists())
				future = Futures.immediateFuture(file);
		}
		
		if (future == null)
			future = downloadFile(url, key, daysToExpire);
		
		ThreadUtil.addFutureListener(future, new ThreadUtil.IFutureListener<File>() {
			@Override
			public void onFutureComplete(File result) {
				handler.onFileRetrieved(result);
			}
			@Override
			public void onFutureError(Exception e) {
				e.printStackTrace();
				// The handler sees null on any failure. It is always called exactly once, on the
				// given executor.
				handler.onFileRetrieved(null);
			}
		}, executor);
	}
	
}

/*
 * Callers queue file uids, and missing() looks each one up as a FileVersion of the snapshot,
 * keeping those whose file is absent on disk. queueDownloads fixes that list and its total size,
 * then fetches the files in order on a new thread, updating progress as bytes arrive. When the run
 * ends, running and progress are reset under the lock and the complete listener is called. Both
 * listeners are called on the download thread, not the main thread.
 */
package com.brisalio.network;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.util.Platform;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A set of stored files of one snapshot that are fetched together, with the size still to fetch
 * and the progress of the current download.
 */
public class DownloadSet {
    public interface IOnDownloadCompleteListener {
        /** The download ended; isDownloadComplete() tells whether every file arrived. */
        void onDownloadComplete();
    }

    public interface IOnDownloadProgressListener {
        void onDownloadProgress(long progress, long total);
    }

    private final long snapshotId;
    /**
     * Keeps the queueing order, which is the download order, and ignores a uid that is queued
     * twice.
     */
    private final Set<Long> files = new LinkedHashSet<Long>();
    private IOnDownloadCompleteListener completeListener;
    private IOnDownloadProgressListener progressListener;
    private boolean running;
    private long total;
    /**
     * Volatile because the download thread writes it while getDownloadProgress reads it without
     * the lock.
     */
    private volatile long progress;

    public DownloadSet(long snapshotId) {
        this.snapshotId = snapshotId;
    }

    public long getSnapshotID() {
        return snapshotId;
    }

    public synchronized void queueFile(long fileUid) {
        files.add(fileUid);
    }

    public void setOnDownloadCompleteListener(IOnDownloadCompleteListener listener) {
        completeListener = listener;
    }

    public void setOnDownloadProgressListener(IOnDownloadProgressListener listener) {
        progressListener = listener;
    }

    /** The queued files not yet on the device. */
    private synchronized List<FileVersion> missing() {
        List<FileVersion> missing = new ArrayList<FileVersion>();
        for (long uid : files) {
            // A uid with no version in this snapshot is not counted as missing, so it adds no size
            // and does not stop completion.
            FileVersion version = Datastore.getVersionById(uid, snapshotId, FileVersion.class);
            if (version != null && !Platform.getFile(version.get_path()).exists())
                missing.add(version);
        }
        return missing;
    }

    private static long sizeOf(List<FileVersion> versions) {
        long size = 0;
        for (FileVersion version : versions)
            size += version.size;
        return size;
    }

    public boolean isDownloadComplete() {
        return missing().isEmpty();
    }

    /** Bytes to fetch: those of the running download, else those missing now. */
    public synchronized int getDownloadSize() {
        return (int) (running ? total : sizeOf(missing()));
    }

    /** Bytes fetched by the running download; 0 when none runs. */
    public int getDownloadProgress() {
        return (int) progress;
    }

    /** Starts fetching the missing files, one after the other; does nothing while that runs. */
    public synchronized void queueDownloads() {
        if (running)
            return;
        // The list and total are fixed here, so files queued while the run is in progress are left
        // for a later run.
        final List<FileVersion> missing = missing();
        total = sizeOf(missing);
        progress = 0;
        running = true;
        new Thread("download-" + snapshotId) {
            @Override
            public void run() {
                long done = 0;
                for (FileVersion version : missing) {
                    WebConnection.Request request = new WebConnection.Request(null, Hosts.address_for_blob(version.uid, version.version_id));
                    request.setFilename(version.get_path());
                    // Bytes of the files already finished. For example, with files of 100 and 50
                    // bytes, a count of 20 on the second file gives progress 120 of total 150.
                    final long before = done;
                    request.setProgressListener(new WebConnection.ProgressListener() {
                        @Override
                        public void onBytes(long count) {
                            progress = before + count;
                            if (progressListener != null)
                                progressListener.onDownloadProgress(progress, total);
                        }
                    });
                    // The first failed file ends the run, and it and any later files stay missing,
                    // so isDownloadComplete reports false.
                    if (request.perform().getResult() != WebConnection.ConnectionStatus.SUCCESS)
                        break;
                    // Advances by the stored size of the file rather than by the bytes the
                    // listener saw.
                    done += version.size;
                }
                // Both fields change under the lock so that getDownloadSize and queueDownloads see
                // them reset together.
                synchronized (DownloadSet.this) {
                    running = false;
                    progress = 0;
                }
                // Called outside the lock after running is cleared, so the listener may call
                // queueDownloads again to retry.
                if (completeListener != null)
                    completeListener.onDownloadComplete();
            }
        }.start();
    }
}

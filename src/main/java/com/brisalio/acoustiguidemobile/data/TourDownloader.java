/*
 * Keeps one DownloadSet per tour-and-language pair in guide_to_downloadset, built lazily by
 * getDownloadSet or eagerly by prime, and tells registered listeners on the main thread when that
 * state changes. A set holds the media file ids of a tour's stops for one language, taken from
 * sections of type 1 with a positive media id; for tours that allow streaming only files flagged
 * mandatory are queued. When any set finishes downloading, every cached set is dropped and rebuilt
 * on a background thread, while deleting a tour removes its files and rebuilds just that pair. The
 * map is guarded by its own monitor, listeners by the set's monitor.
 */
package com.brisalio.acoustiguidemobile.data;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.ScheduleOnceTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.codehaus.jackson.type.TypeReference;

public class TourDownloader {

    /**
     * The handler is bound to the main Looper, so listener callbacks run on the main thread
     * whichever thread calls notifyListenerTask.schedule().
     */
    public TourDownloader() {
        final Handler handler = new Handler(Looper.getMainLooper());
        notifyListenerTask = new ScheduleOnceTask() {
            @Override
            protected void scheduleTask(Runnable runnable) {
                handler.post(runnable);
            }
            @Override
            public void run() {
                notifyListeners();
            }
        };
    }
    
    /**
     * Callbacks carry only the downloader, so a listener must query getDownloadSet itself to learn
     * the new state.
     */
    public interface Listener {
        public void onTourDownloadStateUpdated(TourDownloader downloader);
    }
    
    /**
     * Listeners are held weakly, so one with no other strong reference can be collected and
     * silently stop receiving updates; adding the same listener twice keeps one entry.
     */
    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
    
    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public DownloadSet getDownloadSet(long tourId, String language) {
        // An indicator built from XML has no tour and language until setTour.
        if (language == null || Datastore.getTour(tourId) == null)
            return null;
        // Building, when needed, happens synchronously on the calling thread and walks every stop
        // of the tour.
        Guide guide = new Guide(tourId, language);
        // Builds the set when this tour and language have none yet.
        updateDownloadset(guide);
        // A concurrent recache or recache_all can remove the entry between building and this read,
        // so callers must handle a null result.
        synchronized (guide_to_downloadset) {
            return guide_to_downloadset.get(guide);
        }
    }

    /**
     * Uses the snapshot active at call time; sets built earlier keep their own snapshot.
     */
    public static Iterable<Long> mediaFileIds(Tour tour, final String language) {
        return mediaFileIds(tour, language, Datastore.get_active_snapshot().uid);
    }

    /**
     * The chain is lazy, so every iteration reloads the stops from Datastore; a stop missing from
     * the snapshot or lacking the language contributes nothing. Sections of type 1 with media 7,
     * type 2 with media 8, and type 1 with media 0 yield only 7.
     */
    public static Iterable<Long> mediaFileIds(Tour tour, final String language, final long snapshotID){
        return (FluentIterable.from(tour.stops))
             .transformAndConcat(new Function<Long, Iterable<? extends Stop.StopSectionByLanguage>>() {
                    @Override
                    public Iterable<? extends Stop.StopSectionByLanguage> apply(Long stopId) {
                        Stop stop = Datastore.getVersionById(stopId.longValue(), snapshotID, Stop.class);
                        if (stop == null) {
                            return ImmutableSet.of();
                        }
                        Stop.StopByLanguage i18n = stop.i18n.get(language);
                        if (i18n == null) {
                            return ImmutableSet.of();
                        }
                        return i18n.sections;
                    } 
                })
             .filter(Predicates.notNull())
             .filter(new Predicate<Stop.StopSectionByLanguage>() {
                    @Override
                    public boolean apply(Stop.StopSectionByLanguage section) {
                        return section.media > 0 && section.type == 1;
                    }
                })
                     .transform(new Function<Stop.StopSectionByLanguage, Long>(){
            @Override
            public Long apply(Stop.StopSectionByLanguage input) {
                return input.media;
            }
        });
    }

    /** Add the files that are necessary to this download set for the given tour and language. */
    public static void addToDownloadSet(DownloadSet ds, Tour tour, String language) {
        // Reading ids at the set's own snapshot keeps them consistent with the files the set will
        // fetch.
        Iterable<Long> fileIds = mediaFileIds(tour, language, ds.getSnapshotID());
        for (long fileId : fileIds) {

            // Support for streaming files. Only the files that are mandatory
            // will get downloaded.
            if(!TourData.isAllowStreamingTour(tour))
                ds.queueFile(fileId);
            else {
                if(Datastore.get_file(fileId).mandatory)
                    ds.queueFile(fileId);
            }
        }
    }
    
    /** Delete the tour's media files and recache */
    public void deleteTour(Tour tour, String language) {
        // The cached set is dropped and listeners told before files are deleted, so observers do
        // not keep using a set whose files are going away; missing files are skipped and delete
        // results are ignored.
        final Guide g = new Guide(tour.uid, language);
        synchronized (guide_to_downloadset) {
            guide_to_downloadset.remove(g);
        }
        notifyListenerTask.schedule();
        final Iterable<Long> fileIds = mediaFileIds(tour, language);
        for (long id : fileIds) {
            final File f = Datastore.getFile(id);
            if (f != null) {
                f.delete();
            }
        }
        recache(g);
        notifyListenerTask.schedule();
    }

    /** Build a DownloadSet for the given tour and language.  Will look up stops. */
    public static DownloadSet buildDownloadSet(Tour tour, String language) {
        // The set is tied to the snapshot active when it is built.
        DownloadSet ds = new DownloadSet(Datastore.get_active_snapshot().uid);
        addToDownloadSet(ds, tour, language);
        return ds;
    }

    /** Recache just this tour/language */
    private void recache(Guide g) {
        // Removing the entry first makes updateDownloadset's containsKey check fail, so it builds
        // a fresh set.
        synchronized (guide_to_downloadset) {
            guide_to_downloadset.remove(g);
        }
        // Rebuilding runs off the caller's thread because it loads every stop through Datastore.
        new Thread() {
            public void run() {
                updateDownloadset(g);
            }
        }.start();
    }

    /** Recache all of the guides */
    private void recache_all() {
        // Between clearing and prime finishing, getDownloadSet builds any missing pair on demand
        // on its caller's thread.
        synchronized (guide_to_downloadset) {
            guide_to_downloadset.clear();
        }
        new Thread() {
            public void run() {
                prime();
            }
        }.start();
    }

    /** Build and store the DownloadSet for one tour and language */
    private void updateDownloadset(Guide guide) {
        // The lock is not held while building, so two threads may both build a set for one pair;
        // the second check under the lock keeps whichever is stored first and discards the other.
        synchronized (guide_to_downloadset) {
            // See if this is already there and bail if it is.
            if (guide_to_downloadset.containsKey(guide)) {
                return;
            }
        }
        // No one else has made this thing yet.  Just do it myself
        final DownloadSet ds = buildDownloadSet(Datastore.getTour(guide.getId()), guide.getLanguage());
        // Finishing any one set invalidates all cached sets, so every pair is recomputed against
        // current file state.
        ds.setOnDownloadCompleteListener(new DownloadSet.IOnDownloadCompleteListener() {
            @Override public void onDownloadComplete() {
                // download has completed, so re-build the entire set
                recache_all();
                notifyListenerTask.schedule();
            }
        });
        // Every progress report schedules a notification.
        ds.setOnDownloadProgressListener(new DownloadSet.IOnDownloadProgressListener() {
            @Override public void onDownloadProgress(long progress, long total) {
                notifyListenerTask.schedule();
            }
        });
            
        // check for an existing download set before adding
        synchronized (guide_to_downloadset) {
            if (guide_to_downloadset.containsKey(guide)) {
                return; // run away
            }
            guide_to_downloadset.put(guide, ds);
        }
        notifyListenerTask.schedule();
    }

    /** Fill in the empty DownloadSet objects */
    public void prime() {
        // Walks every stored tour and each language key of its i18n map, on the caller's thread.
        for (final Tour tour : Datastore.iterate(new TypeReference<Tour>() {})) {
            for (final String language : tour.i18n.keySet()) {
                updateDownloadset(new Guide(tour.uid, language));
            } 
        }
    }
    
    /**
     * Listeners are copied under the lock and called outside it, so a callback can add or remove
     * listeners without concurrent modification.
     */
    private void notifyListeners() {
        final List<Listener> listeners;
        synchronized (TourDownloader.this.listeners) {
            listeners = new ArrayList<>(TourDownloader.this.listeners);
        }
        for (final Listener l : listeners) {
            l.onTourDownloadStateUpdated(this);
        }
    }
    
    /** for storing the downloadset info for one guide */
    private static class Guide extends Pair<Long, String> {
        public Guide(long id, String language) {
            super(id, Preconditions.checkNotNull(language));
        }
        
        public long getId() {
            return first;
        }
        
        public String getLanguage() {
            return second;
        }
    }

    private final ScheduleOnceTask notifyListenerTask;
    private final Set<Listener> listeners = Collections.newSetFromMap(new WeakHashMap<Listener, Boolean>());
    private final Map<Guide, DownloadSet> guide_to_downloadset = new HashMap<Guide, DownloadSet>();
}

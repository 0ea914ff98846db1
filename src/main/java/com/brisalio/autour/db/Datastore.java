/*
 * Keeps downloaded content in one SQLite database, in three kinds of table. A versions table holds
 * each version's JSON, keyed by version id. Snapshots list which version of each uid belongs to
 * them. A settings table holds key-value pairs. A new snapshot's list is stored beside the active
 * one, and activate_snapshot swaps it in and drops the others. Lookups join a snapshot's items to
 * their versions, map the JSON to model classes through a per-process cache, and use the active
 * snapshot unless given another. open must run before the database methods, since they read the
 * handle it sets.
 */
package com.brisalio.autour.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brisalio.util.Platform;
import com.brisalio.util.TagParser;
import com.google.common.base.Supplier;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content on the device: snapshots of versioned items, kept in SQLite, and the files they
 * name, kept under the app's files. One snapshot is active; a new one is filled beside it while it
 * loads. Safe to call from any thread.
 */
public class Datastore {
    /**
     * These are parallel arrays: the type string at an index is the one stored for the class at
     * the same index, so both must keep the same order and length.
     */
    private static final String[] TYPES = { "tour", "stop", "map", "file", "device" };
    private static final Class<?>[] CLASSES = { Tour.class, Stop.class, SiteMap.class, FileVersion.class, Device.class };

    private static SQLiteDatabase db;
    /**
     * Caches the language setting. open clears it, and while it is null each get_language call
     * reads the settings table again.
     */
    private static volatile String language;
    /** Parsed models by version id and class; versions never change once stored. */
    private static final Map<String, Object> parsed = new HashMap<String, Object>();

    /** Opens the application's datastore; the application does so when it starts. */
    public static synchronized void open(Context context) {
        language = null;
        // Schema version 1 with an empty onUpgrade, so the tables are created only when the file
        // is new. snapshot_items has one row per (snapshot, uid) naming the version id it uses,
        // and versions holds each version's JSON once, shared by every snapshot that lists it.
        db = new SQLiteOpenHelper(context, "autour.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
                d.execSQL("CREATE TABLE versions (version_id TEXT PRIMARY KEY, uid INTEGER, type TEXT, name TEXT, json TEXT)");
                d.execSQL("CREATE TABLE snapshots (uid INTEGER PRIMARY KEY, active INTEGER)");
                d.execSQL("CREATE TABLE snapshot_items (snapshot INTEGER, uid INTEGER, type TEXT, version_id TEXT, size INTEGER, mandatory INTEGER, PRIMARY KEY (snapshot, uid))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {
            }
        }.getWritableDatabase();
    }

    private static synchronized SQLiteDatabase db() {
        return db;
    }

    // Settings

    public static String get_setting(String key) {
        Cursor c = db().rawQuery("SELECT value FROM settings WHERE key = ?", new String[] { key });
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static void set_setting(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        // CONFLICT_REPLACE on the key makes this an upsert: any old row for that key is replaced.
        db().insertWithOnConflict("settings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The content language's code, or null before one is chosen. */
    public static String get_language() {
        if (language == null)
            language = get_setting("language");
        return language;
    }

    public static void set_language(String code) {
        set_setting("language", code);
        language = code;
    }

    public static <T> T byLanguage(Map<String, T> map, String lang) {
        return map == null ? null : map.get(lang);
    }

    public static Site get_active_application_configuration() {
        String json = get_setting("application_configuration");
        try {
            return json == null ? null : Model.objectmapper.readValue(json, Site.class);
        } catch (IOException e) {
            return null;
        }
    }

    public static Site get_active_site() {
        return get_active_application_configuration();
    }

    // Snapshots

    public static class Snapshot {
        public final long uid;

        Snapshot(long uid) {
            this.uid = uid;
        }
    }

    /** The active snapshot, or null while no content is on the device. */
    public static Snapshot get_active_snapshot() {
        Cursor c = db().rawQuery("SELECT uid FROM snapshots WHERE active = 1", null);
        try {
            // activate_snapshot leaves at most one row, and store_snapshot sets the flag only for
            // the snapshot already active.
            return c.moveToFirst() ? new Snapshot(c.getLong(0)) : null;
        } finally {
            c.close();
        }
    }

    private static long activeId() {
        Snapshot s = get_active_snapshot();
        return s == null ? 0 : s.uid;
    }

    /** Records the items of a snapshot being loaded, replacing any earlier list for it. */
    public static void store_snapshot(long snapshotId, List<SnapshotItem> items) {
        SQLiteDatabase d = db();
        d.beginTransaction();
        try {
            // Clearing first lets a restarted load store its list again without primary-key
            // clashes.
            d.delete("snapshot_items", "snapshot = ?", new String[] { String.valueOf(snapshotId) });
            ContentValues s = new ContentValues();
            s.put("uid", snapshotId);
            // The flag is copied from the current state, so re-storing the active snapshot keeps
            // it active and any other snapshot starts inactive. For example, with snapshot 5
            // active, storing 7 writes (7, 0) and storing 5 again writes (5, 1).
            s.put("active", snapshotId == activeId() ? 1 : 0);
            d.insertWithOnConflict("snapshots", null, s, SQLiteDatabase.CONFLICT_REPLACE);
            for (SnapshotItem item : items) {
                ContentValues v = new ContentValues();
                v.put("snapshot", snapshotId);
                v.put("uid", item.uid);
                v.put("type", item.type);
                v.put("version_id", item.version);
                v.put("size", item.size);
                v.put("mandatory", item.mandatory ? 1 : 0);
                // Items sharing a uid clash on the (snapshot, uid) key; insert returns -1 instead
                // of throwing, so the first of them is kept.
                d.insert("snapshot_items", null, v);
            }
            // Without this mark endTransaction rolls back, so an exception in the loop restores
            // the earlier list.
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    public static List<SnapshotItem> snapshot_items(long snapshotId) {
        List<SnapshotItem> items = new ArrayList<SnapshotItem>();
        Cursor c = db().rawQuery("SELECT uid, type, version_id, size, mandatory FROM snapshot_items WHERE snapshot = ? ORDER BY uid",
                new String[] { String.valueOf(snapshotId) });
        try {
            while (c.moveToNext()) {
                SnapshotItem item = new SnapshotItem();
                item.uid = c.getLong(0);
                item.type = c.getString(1);
                item.version = c.getString(2);
                item.size = c.getLong(3);
                item.mandatory = c.getInt(4) != 0;
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    /** Makes a loaded snapshot the active one and forgets the others. */
    public static void activate_snapshot(long snapshotId) {
        String[] id = { String.valueOf(snapshotId) };
        SQLiteDatabase d = db();
        d.beginTransaction();
        try {
            // Other snapshots and their item rows go, while rows in versions stay. Every remaining
            // row is then flagged active: that is this snapshot's row if store_snapshot wrote one,
            // and none otherwise.
            d.delete("snapshots", "uid != ?", id);
            d.delete("snapshot_items", "snapshot != ?", id);
            d.execSQL("UPDATE snapshots SET active = 1");
            // All three steps commit together; if one fails, the previous active snapshot stays.
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    public static void store_application_configuration(String json) {
        set_setting("application_configuration", json);
    }

    // Versions

    public static boolean has_version(String versionId) {
        Cursor c = db().rawQuery("SELECT 1 FROM versions WHERE version_id = ?", new String[] { versionId });
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public static void store_version(SnapshotItem item, String json) throws JSONException {
        ContentValues v = new ContentValues();
        v.put("version_id", item.version);
        v.put("uid", item.uid);
        v.put("type", item.type);
        // The top-level "name" string becomes a searchable column, or null when absent. JSON that
        // is not an object throws JSONException before anything is written.
        v.put("name", new JSONObject(json).optString("name", null));
        v.put("json", json);
        // Replacing on version_id means storing the same version twice overwrites its row; models
        // already in the parse cache for that id are not refreshed.
        db().insertWithOnConflict("versions", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The raw JSON of an item in the active snapshot, or null. */
    public static String get_version(long uid) {
        // Gives null when the uid is not in the active snapshot or its version row is missing,
        // since the inner join drops unmatched items.
        Cursor c = db().rawQuery("SELECT v.json FROM snapshot_items s JOIN versions v ON v.version_id = s.version_id WHERE s.snapshot = ? AND s.uid = ?",
                new String[] { String.valueOf(activeId()), String.valueOf(uid) });
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Writes a JSON array of {"type", "id", "version"} for the active items of a type. */
    public static void get_versions_by_type(OutputStream out, String type, int offset, int limit) throws IOException {
        JSONArray array = new JSONArray();
        // Paging follows uid order: offset 20 and limit 10 give the 21st to 30th items of that
        // type.
        Cursor c = db().rawQuery("SELECT uid, version_id FROM snapshot_items WHERE snapshot = ? AND type = ? ORDER BY uid LIMIT ? OFFSET ?",
                new String[] { String.valueOf(activeId()), type, String.valueOf(limit), String.valueOf(offset) });
        try {
            while (c.moveToNext())
                array.put(new JSONObject().put("type", type).put("id", c.getLong(0)).put("version", c.getString(1)));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            c.close();
        }
        // The array is written as UTF-8 after the cursor is closed, and out is left open for the
        // caller.
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String typeOf(Class<?> cls) {
        // Matches the exact class, so a subclass of a listed class has no type and throws.
        for (int i = 0; i < CLASSES.length; i++)
            if (CLASSES[i] == cls)
                return TYPES[i];
        throw new IllegalArgumentException("no stored type for " + cls);
    }

    @SuppressWarnings("unchecked")
    private static <T> T parse(String versionId, String json, Class<T> cls) {
        String key = versionId + "/" + cls.getName();
        // The lock covers only the map access, not the parsing, so two threads can parse the same
        // version at once; the later put wins. Cached models are shared by every later caller, and
        // the map has no removal.
        synchronized (parsed) {
            Object model = parsed.get(key);
            if (model != null)
                return (T) model;
        }
        try {
            T model = Model.objectmapper.readValue(json, cls);
            synchronized (parsed) {
                parsed.put(key, model);
            }
            return model;
        } catch (IOException e) {
            // A stored version that fails to map surfaces as an unchecked exception, so callers
            // need no catch.
            throw new IllegalStateException("bad stored version " + versionId, e);
        }
    }

    private static <T> List<T> query(Class<T> cls, String where, String... args) {
        List<T> models = new ArrayList<T>();
        // where is pasted into the SQL text; the callers here pass fixed fragments and bind every
        // value through args. The inner join skips items whose version was never stored.
        Cursor c = db().rawQuery("SELECT v.version_id, v.json FROM snapshot_items s JOIN versions v ON v.version_id = s.version_id WHERE " + where + " ORDER BY s.uid", args);
        try {
            while (c.moveToNext())
                models.add(parse(c.getString(0), c.getString(1), cls));
        } finally {
            c.close();
        }
        return models;
    }

    /** The item of that uid in the given snapshot, which need not be the active one; or null. */
    public static <T> T getVersionById(long uid, long snapshotId, Class<T> cls) {
        List<T> found = query(cls, "s.snapshot = ? AND s.uid = ? AND s.type = ?", String.valueOf(snapshotId), String.valueOf(uid), typeOf(cls));
        // (snapshot, uid) is the key, so at most one row matches; the type filter makes a uid of
        // another type give null.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The active item of that class whose "name" is name, or null. */
    public static <T> T getVersionByName(String name, Class<T> cls) {
        // Several items can share a name; the one with the lowest uid wins.
        List<T> found = query(cls, "s.snapshot = ? AND s.type = ? AND v.name = ?", String.valueOf(activeId()), typeOf(cls), name);
        return found.isEmpty() ? null : found.get(0);
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(TypeReference<T> ref) {
        Type t = ref.getType();
        // A TypeReference reports the type given to its anonymous subclass. For a generic type
        // only the raw class is kept, which typeOf must then match exactly.
        return (Class<T>) (t instanceof ParameterizedType ? ((ParameterizedType) t).getRawType() : t);
    }

    public static <T> List<T> iterate(TypeReference<T> ref) {
        return iterate(ref, activeId());
    }

    public static <T> List<T> iterate(TypeReference<T> ref, long snapshotId) {
        Class<T> cls = classOf(ref);
        return query(cls, "s.snapshot = ? AND s.type = ?", String.valueOf(snapshotId), typeOf(cls));
    }

    public static <T> List<T> sortedVersions(TypeReference<T> ref, Comparator<? super T> comparator) {
        List<T> list = iterate(ref);
        Collections.sort(list, comparator);
        return list;
    }

    /** Orders tours and maps by their "ordinal" tag; those without one come last, by uid. */
    public static class TaggedOrdinalComparator<T> implements Comparator<T> {
        private static double ordinal(Object o) {
            // Only Tour and SiteMap give tags here; any other object passes null tags to the
            // parser.
            String tags = o instanceof Tour ? ((Tour) o).tags : o instanceof SiteMap ? ((SiteMap) o).tags : null;
            try {
                return Double.parseDouble(new TagParser().valueForTag(tags, "ordinal", null, null, null));
            } catch (RuntimeException e) {
                // Any runtime failure, such as a missing tag or text that is not a number, counts
                // as the largest value, so those items sort after every tagged one.
                return Double.MAX_VALUE;
            }
        }

        @Override
        public int compare(T a, T b) {
            int byOrdinal = Double.compare(ordinal(a), ordinal(b));
            // Ordinals compare as numbers, so 2 sorts before 10. Ties, including two untagged
            // items, fall back to ascending uid, and both arguments must be VersionedModel for the
            // cast.
            return byOrdinal != 0 ? byOrdinal : Long.compare(((VersionedModel) a).uid, ((VersionedModel) b).uid);
        }
    }

    // Tours and stops of the active snapshot

    public static Tour getTour(long uid) {
        return getVersionById(uid, activeId(), Tour.class);
    }

    public static List<Long> getTourIds() {
        List<Long> ids = new ArrayList<Long>();
        for (Tour tour : iterate(new TypeReference<Tour>() {}))
            ids.add(tour.uid);
        return ids;
    }

    public static Stop getStopById(long uid) {
        return getVersionById(uid, activeId(), Stop.class);
    }

    public static List<Tour> toursFromStopId(long stopUid) {
        List<Tour> tours = new ArrayList<Tour>();
        // Scans every active tour's stop list. The result keeps ascending tour uid order, so
        // tourFromStopId gives the lowest-uid tour.
        for (Tour tour : iterate(new TypeReference<Tour>() {}))
            if (tour.stops != null && tour.stops.contains(stopUid))
                tours.add(tour);
        return tours;
    }

    public static Tour tourFromStopId(long stopUid) {
        List<Tour> tours = toursFromStopId(stopUid);
        return tours.isEmpty() ? null : tours.get(0);
    }

    public static List<Stop> lookupStopsByCode(String code) {
        List<Stop> stops = new ArrayList<Stop>();
        for (Stop stop : iterate(new TypeReference<Stop>() {}))
            if (code != null && code.equals(stop.code))
                stops.add(stop);
        return stops;
    }

    public static Stop lookupStopByCode(String code) {
        List<Stop> stops = lookupStopsByCode(code);
        return stops.isEmpty() ? null : stops.get(0);
    }

    /** The uids of the active stops that have a word starting with each word of the text. */
    public static List<Long> lazyTextQuery(String text, SearchDb index) {
        // The index should be one that SearchDb.ensureStopFts returned for the current snapshot
        // and language; an index built earlier reflects the content it was built from.
        return index.stopsMatching(text);
    }

    /** The device's own record, found by its device id, or null. */
    public static Device get_active_device() {
        return getVersionByName(Platform.getDeviceID(), Device.class);
    }

    // Files

    public static FileVersion get_file(long uid) {
        return getVersionById(uid, activeId(), FileVersion.class);
    }

    public static FileVersion get_file(String name) {
        return getVersionByName(name, FileVersion.class);
    }

    /** Where a file's bytes are kept, whether or not they are downloaded yet; null for no file. */
    public static File getFile(long uid) {
        // Uids of zero or below stand for no file and skip the query.
        FileVersion version = uid > 0 ? get_file(uid) : null;
        // The path comes from the version, so a new version of a file gets a new location. For
        // example, uid 12, version id ab and name assets/json/config.json give
        // content/12/ab/config.json.
        return version == null ? null : Platform.getFile(version.get_path());
    }

    public static File getFile(String name) {
        FileVersion version = get_file(name);
        return version == null ? null : Platform.getFile(version.get_path());
    }

    public static Supplier<File> getFileSupplier(final long uid) {
        return new Supplier<File>() {
            @Override
            public File get() {
                // The lookup runs on each get, so the file follows whichever snapshot is active
                // then, not the one active when the supplier was made.
                return getFile(uid);
            }
        };
    }
}

package com.brisalio.autour.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;

import org.codehaus.jackson.type.TypeReference;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-text index of the active snapshot's stops in the content language, for the stop search:
 * code, titles, subtitles and the sections' titles, descriptions and transcripts. It lives in its
 * own database file and is rebuilt when the active snapshot or the language changes.
 */
public class SearchDb {
    private static final String NAME = "search.db";
    private static SearchDb current;

    private final String path;
    private final SQLiteDatabase db;

    private SearchDb(Context context) {
        path = context.getDatabasePath(NAME).getPath();
        db = new SQLiteOpenHelper(context, NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE built (content TEXT)");
                d.execSQL("CREATE VIRTUAL TABLE stops USING fts4(body, tokenize=unicode61)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {
            }
        }.getWritableDatabase();
    }

    /** The index of what is active now, built first when needed; call it off the UI thread. */
    public static synchronized SearchDb ensureStopFts(Context context) {
        if (current == null || !current.path.equals(context.getDatabasePath(NAME).getPath())) {
            if (current != null) {
                current.db.close();
            }
            current = new SearchDb(context.getApplicationContext());
        }
        Datastore.Snapshot snapshot = Datastore.get_active_snapshot();
        String content = (snapshot == null ? 0 : snapshot.uid) + "/" + Datastore.get_language();
        if (!content.equals(current.builtFor())) {
            current.build(content);
        }
        return current;
    }

    /** The uids of the stops that have a word starting with each word of the text. */
    List<Long> stopsMatching(String text) {
        StringBuilder match = new StringBuilder();
        for (String word : text.split("[^\\p{L}\\p{M}\\p{N}]+")) {
            if (word.length() > 0) {
                match.append(match.length() == 0 ? "\"" : " \"").append(word).append("*\"");
            }
        }
        List<Long> uids = new ArrayList<Long>();
        Cursor c = match.length() == 0
                ? db.rawQuery("SELECT docid FROM stops", null)
                : db.rawQuery("SELECT docid FROM stops WHERE body MATCH ?", new String[] { match.toString() });
        try {
            while (c.moveToNext()) {
                uids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return uids;
    }

    /** The snapshot and language the index holds, as "snapshot/language"; null before any. */
    private String builtFor() {
        Cursor c = db.rawQuery("SELECT content FROM built", null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private void build(String content) {
        String language = Datastore.get_language();
        db.beginTransaction();
        try {
            db.delete("stops", null, null);
            db.delete("built", null, null);
            for (Stop stop : Datastore.iterate(new TypeReference<Stop>() {})) {
                ContentValues v = new ContentValues();
                v.put("docid", stop.uid);
                v.put("body", text(stop, language));
                db.insert("stops", null, v);
            }
            ContentValues v = new ContentValues();
            v.put("content", content);
            db.insert("built", null, v);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String text(Stop stop, String language) {
        StringBuilder text = new StringBuilder();
        append(text, stop.code);
        Stop.StopByLanguage i18n = Datastore.byLanguage(stop.i18n, language);
        if (i18n != null) {
            append(text, i18n.title);
            append(text, i18n.subtitle);
            if (i18n.sections != null) {
                for (Stop.StopSectionByLanguage section : i18n.sections) {
                    append(text, section.title);
                    append(text, section.subtitle);
                    append(text, section.description);
                    if (section.fields != null) {
                        append(text, section.fields.text1);
                        append(text, section.fields.text2);
                    }
                }
            }
        }
        return text.toString();
    }

    /** Appends the words of a text that may hold HTML. */
    @SuppressWarnings("deprecation")
    private static void append(StringBuilder text, String html) {
        if (html != null) {
            text.append(Html.fromHtml(html)).append('\n');
        }
    }
}

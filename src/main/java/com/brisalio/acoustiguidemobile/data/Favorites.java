package com.brisalio.acoustiguidemobile.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The models the visitor marked as favourites. They are kept in SharedPreferences, one entry per
 * model class listing uids in the order they were added, so they survive restarts and content
 * updates.
 */
public class Favorites {
    public interface FavoritesListener {
        /** Called after a toggle; after clearFavorites, once with a null model. */
        void onFavoriteChanged(VersionedModel model, boolean nowFavorited);
    }

    private static final List<FavoritesListener> listeners = new CopyOnWriteArrayList<FavoritesListener>();

    private static SharedPreferences preferences() {
        return Autour.getAndroidApplication().getSharedPreferences("favorites", Context.MODE_PRIVATE);
    }

    private static List<String> uids(Class<?> cls) {
        return Lists.newArrayList(Splitter.on(',').omitEmptyStrings().split(preferences().getString(cls.getName(), "")));
    }

    /** The favourites of that class that the active snapshot still holds, oldest first. */
    public static <T extends VersionedModel> List<T> listFavorites(Class<T> cls) {
        List<T> favorites = new ArrayList<T>();
        Datastore.Snapshot snapshot = Datastore.get_active_snapshot();
        if (snapshot != null)
            for (String uid : uids(cls)) {
                T model = Datastore.getVersionById(Long.parseLong(uid), snapshot.uid, cls);
                if (model != null)
                    favorites.add(model);
            }
        return favorites;
    }

    public static boolean isFavorite(VersionedModel model) {
        return uids(model.getClass()).contains(String.valueOf(model.uid));
    }

    public static void toggleFavorite(VersionedModel model) {
        List<String> uids = uids(model.getClass());
        String uid = String.valueOf(model.uid);
        boolean nowFavorited = !uids.remove(uid);
        if (nowFavorited)
            uids.add(uid);
        preferences().edit().putString(model.getClass().getName(), Joiner.on(',').join(uids)).apply();
        for (FavoritesListener listener : listeners)
            listener.onFavoriteChanged(model, nowFavorited);
    }

    public static void clearFavorites() {
        preferences().edit().clear().apply();
        for (FavoritesListener listener : listeners)
            listener.onFavoriteChanged(null, false);
    }

    public static void registerListener(FavoritesListener listener) {
        listeners.add(listener);
    }

    public static void unregisterListener(FavoritesListener listener) {
        listeners.remove(listener);
    }
}

/*
 * Persists per-server favourite state in a local SQLite table. For each server id it stores a
 * single-favourite flag and a list of paired server ids, each followed by ';' (for example
 * "221;333;"). Every method opens its own ServersSQLiteHelper and database, and closes the cursor,
 * database and helper in a finally block, so no connection is held between calls.
 * ServersRepository drives it: it seeds rows through replace and changes flags through
 * setFavouriteServer and updateFavoriteDoubleServer. It reads rows back either raw or, through
 * fillSingleFavorite and fillDoubleFavorite, matched against its cached servers;
 * fillDoubleFavorite calls back into the repository's getServer.
 */
package net.braretro.androidvpn.data.repository.servers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.utils.AndroidUtils;
import net.braretro.androidvpn.utils.Utils;

public class ServersDiskDataStore {

    /**
     * Used only to build a fresh ServersSQLiteHelper inside each method.
     */
    private final Context context;

    public ServersDiskDataStore(Context context) {
        this.context = context;
    }

    /**
     * Inserts one row per model with its id, favourite flag and paired-id list. Because the id
     * column is UNIQUE and conflicts are ignored, an id already on disk keeps its stored flags and
     * only unseen ids are added; rows for ids missing from the list are not removed.
     */
    void replace(ArrayList<ServerModel> serverArrayList) {

        ServersSQLiteHelper serversSQLiteHelper = null;
        SQLiteDatabase database = null;

        try {
            serversSQLiteHelper = new ServersSQLiteHelper(context);
            database = serversSQLiteHelper.getWritableDatabase();

            // One ContentValues is reused: each pass puts the same three keys, overwriting the
            // previous model's values before its insert.
            ContentValues serverValues = new ContentValues();

            for (ServerModel serverModel : serverArrayList) {
                serverValues.put(ServersSQLiteHelper.COLUMN_ID, serverModel.getId());
                serverValues.put(ServersSQLiteHelper.COLUMN_FAVORITE, serverModel.isFavourite());
                serverValues.put(ServersSQLiteHelper.COLUMN_DOUBLE_FAVORITE, serverModel.getDoubleFavourite());

                database.insertWithOnConflict(ServersSQLiteHelper.SERVERS_TABLE_NAME, null, serverValues, SQLiteDatabase.CONFLICT_IGNORE);
            }

        } finally {
            if (database != null)
                database.close();
            if (serversSQLiteHelper != null)
                serversSQLiteHelper.close();
        }
    }

    /**
     * A null where clause deletes every row, dropping all stored favourite state.
     */
    void clear() {

        ServersSQLiteHelper serversSQLiteHelper = null;
        SQLiteDatabase database = null;

        try {
            serversSQLiteHelper = new ServersSQLiteHelper(context);
            database = serversSQLiteHelper.getWritableDatabase();

            database.delete(ServersSQLiteHelper.SERVERS_TABLE_NAME, null, null);
        } finally {
            if (database != null)
                database.close();
            if (serversSQLiteHelper != null)
                serversSQLiteHelper.close();
        }

    }

    /**
     * Maps the current cursor row to a ServerModel that carries only id, favourite and the
     * paired-id string. The favourite column holds the flag as an integer, so any non-zero value
     * reads as true.
     */
    private ServerModel fillServer(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex(ServersSQLiteHelper.COLUMN_ID));
        boolean favourite = cursor.getInt(cursor.getColumnIndex(ServersSQLiteHelper.COLUMN_FAVORITE)) != 0;
        String doubleFavourite = cursor.getString(cursor.getColumnIndex(ServersSQLiteHelper.COLUMN_DOUBLE_FAVORITE));

        ServerModel serverModel = new ServerModel();

        serverModel.setId(id);
        serverModel.setFavourite(favourite);
        serverModel.setDoubleFavourite(doubleFavourite);

        return serverModel;
    }

    /**
     * Overwrites the favourite flag of the row with this id; an id with no row updates nothing and
     * no row is created.
     */
    void setFavouriteServer(int id, boolean isFavourite) {
        ServersSQLiteHelper serversSQLiteHelper = null;
        SQLiteDatabase database = null;

        try {
            serversSQLiteHelper = new ServersSQLiteHelper(context);
            database = serversSQLiteHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(ServersSQLiteHelper.COLUMN_FAVORITE, isFavourite);

            database.update(ServersSQLiteHelper.SERVERS_TABLE_NAME, values, ServersSQLiteHelper.COLUMN_ID + "=" + id, null);

        } finally {
            if (database != null)
                database.close();
            if (serversSQLiteHelper != null)
                serversSQLiteHelper.close();
        }
    }

    /**
     * Adds outServerId to the paired-id list of the favServerId row when isFav is true, or removes
     * it when false, then writes the list back and returns it. Each entry ends in ';', so the
     * count of ';' is the entry count. If favServerId has no row, the list stays empty, the update
     * touches nothing, and the empty string is returned.
     */
    String updateFavoriteDoubleServer(final int favServerId, final int outServerId, final boolean isFav) {
        ServersSQLiteHelper serversSQLiteHelper = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;

        String doubleFavourite = "";

        try {
            serversSQLiteHelper = new ServersSQLiteHelper(context);
            database = serversSQLiteHelper.getWritableDatabase();

            String selection = ServersSQLiteHelper.COLUMN_ID + " = " + favServerId;

            cursor = database.query(
                    ServersSQLiteHelper.SERVERS_TABLE_NAME,
                    null,
                    selection,
                    null,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                do {
                    // The id column is UNIQUE, so at most one row matches and this body runs at
                    // most once.
                    doubleFavourite = cursor.getString(cursor.getColumnIndex(ServersSQLiteHelper.COLUMN_DOUBLE_FAVORITE));

                    final int count = Utils.countMatches(";", doubleFavourite);

                    // Empty list: adding 21223 gives "21223;"; removing leaves it empty.
                    if (count == 0) {

                        if (isFav) {
                            doubleFavourite = outServerId + ";";
                        }

                    } else if (count == 1) {
                        // 21223;

                        if (doubleFavourite.equals(outServerId + ";")) {
                            // The single entry is outServerId: removal empties the list, and
                            // adding it again changes nothing.
                            if (!isFav) {
                                doubleFavourite = "";
                            }
                        } else {
                            // The single entry is another id: adding appends, so "21223;" plus 5
                            // gives "21223;5;"; removing an absent id changes nothing.
                            if (isFav) {
                                doubleFavourite += outServerId + ";";
                            }
                        }

                    } else {
                        // 221;333;

                        if (doubleFavourite.contains(";" + outServerId + ";")) {
                            // outServerId is a later entry. It is matched together with its
                            // leading ';' so that 33 cannot match inside 333. Removing 333
                            // collapses ";333;" to ";", turning "221;333;" into "221;".
                            if (!isFav) {
                                doubleFavourite = doubleFavourite.replace(";" + outServerId + ";", ";");
                            }
                        } else if (doubleFavourite.startsWith(outServerId + ";")) {
                            // outServerId is the first entry, which has no leading ';'. Removal
                            // drops everything up to the first ';', turning "221;333;" into
                            // "333;".
                            if (!isFav) {
                                doubleFavourite = doubleFavourite.substring(doubleFavourite.indexOf(";") + 1, doubleFavourite.length());
                            }
                        } else if (isFav) {
                            // An absent id is appended only when adding; adding an id that is
                            // already present leaves the list unchanged.
                            doubleFavourite += outServerId + ";";
                        }
                    }

                } while (cursor.moveToNext());
            }

            // Written back even when nothing changed, using the same id selection as the read.
            ContentValues values = new ContentValues();
            values.put(ServersSQLiteHelper.COLUMN_DOUBLE_FAVORITE, doubleFavourite);

            database.update(ServersSQLiteHelper.SERVERS_TABLE_NAME, values, selection, null);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null)
                database.close();
            if (serversSQLiteHelper != null)
                serversSQLiteHelper.close();
        }

        // Returned after the finally block has closed the database; ServersRepository copies it
        // into the cached model.
        return doubleFavourite;
    }

    /**
     * Returns the same instance it was given, with the favourite flag of its stored row. A model
     * whose id is not stored keeps its flag.
     */
    ServerModel fillSingleFavorite(ServerModel serverModel) {
        ServersSQLiteHelper serversSQLiteHelper = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;

        try {
            serversSQLiteHelper = new ServersSQLiteHelper(context);
            database = serversSQLiteHelper.getReadableDatabase();

            String selection = ServersSQLiteHelper.COLUMN_ID + " = ?";

            cursor = database.query(
                    ServersSQLiteHelper.SERVERS_TABLE_NAME,
                    null,
                    selection,
                    new String[]{String.valueOf(serverModel.getId())},
                    null,
                    null,
                    null);

            // Only the favourite flag is copied; every other field of the passed model stays as it
            // was.
            if (cursor.moveToFirst()) {
                do {
                    boolean isFav = cursor.getInt(cursor.getColumnIndex(ServersSQLiteHelper.COLUMN_FAVORITE)) != 0;
                    serverModel.setFavourite(isFav);

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null)
                database.close();
            if (serversSQLiteHelper != null)
                serversSQLiteHelper.close();
        }
        return serverModel;
    }

    /**
     * Expands the paired-id list stored for serverId into one entry per pair. The base model is
     * serverId's entry in the repository cache. For each listed id also found in the cache, a
     * clone of the base takes the listed server's country names, the full paired-id string, the
     * listed server as embeddedFavoriteServerModel, and a favourite flag of true. Its city names
     * come from the through_server format, with the listed city first and the base city second.
     * Listed ids that are not cached are skipped.
     */
    List<ServerModel> fillDoubleFavorite(ServersRepository serversRepository, int serverId) {

        List<ServerModel> servers = new ArrayList<>();

        ServersSQLiteHelper serversSQLiteHelper = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;

        // Looked up before the database is opened; if it is null, matching rows are still read but
        // produce no entries.
        ServerModel doubleFavoriteServerModel = serversRepository.getServer(serverId);

        try {
            serversSQLiteHelper = new ServersSQLiteHelper(context);
            database = serversSQLiteHelper.getReadableDatabase();

            // Matches only the serverId row, and only when its list is not the empty string.
            String selection = ServersSQLiteHelper.COLUMN_DOUBLE_FAVORITE + " != '" + "" + "'"
                    + " AND " + ServersSQLiteHelper.COLUMN_ID + " = " + serverId;

            cursor = database.query(
                    ServersSQLiteHelper.SERVERS_TABLE_NAME,
                    null,
                    selection,
                    null,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                do {

                    if (doubleFavoriteServerModel != null) {

                        String doubleFavoriteString = cursor.getString(cursor.getColumnIndex(ServersSQLiteHelper.COLUMN_DOUBLE_FAVORITE));

                        // 333;823;919;
                        int doubleFavoriteCount = Utils.countMatches(";", doubleFavoriteString);

                        // Consumes the string from the front. For "333;823;919;" the loop runs
                        // three times and takes 333, then 823, then 919, cutting off each id and
                        // its ';' at the end of the pass.
                        for (int i = 0; i < doubleFavoriteCount; i++) {
                            final String fromServerId = doubleFavoriteString.substring(0, doubleFavoriteString.indexOf(";"));

                            // Integer.parseInt throws on a non-numeric entry; the catch below logs
                            // the exception and the entries built so far are returned.
                            final ServerModel fromServerModel = serversRepository.getServer(Integer.parseInt(fromServerId));

                            if (fromServerModel != null) {
                                final ServerModel fromServerModelClone = (ServerModel) fromServerModel.clone();
                                final ServerModel doubleFavoriteServerModelClone = (ServerModel) doubleFavoriteServerModel.clone();

                                doubleFavoriteServerModelClone.setCountryNameEn(fromServerModelClone.getCountryNameEn());
                                doubleFavoriteServerModelClone.setCountryNameRu(fromServerModelClone.getCountryNameRu());
                                doubleFavoriteServerModelClone.setDoubleFavourite(doubleFavoriteString);
                                doubleFavoriteServerModelClone.embeddedFavoriteServerModel = fromServerModelClone;

                                String cityNameEn = String.format(AndroidUtils.getString(R.string.through_server),
                                        fromServerModelClone.getCityNameEn(),
                                        doubleFavoriteServerModelClone.getCityNameEn());

                                String cityNameRu = String.format(AndroidUtils.getString(R.string.through_server),
                                        fromServerModelClone.getCityNameRu(),
                                        doubleFavoriteServerModelClone.getCityNameRu());

                                doubleFavoriteServerModelClone.setFavourite(true);
                                doubleFavoriteServerModelClone.setCityNameEn(cityNameEn);
                                doubleFavoriteServerModelClone.setCityNameRu(cityNameRu);

                                servers.add(doubleFavoriteServerModelClone);
                            }

                            doubleFavoriteString = doubleFavoriteString.substring(doubleFavoriteString.indexOf(";") + 1, doubleFavoriteString.length());
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any exception from parsing or lookup is reported to Crashlytics instead of being
            // thrown; the partly filled list is still returned.
            Crashlytics.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null)
                database.close();
            if (serversSQLiteHelper != null)
                serversSQLiteHelper.close();
        }

        return servers;
    }

    /**
     * Returns the raw rows whose paired-id list is not the empty string, mapped by fillServer,
     * with no cache lookup, so only id, favourite and that list are set.
     */
    List<ServerModel> getDoubleFavouriteServers() {
        List<ServerModel> serverModels = new ArrayList<>();
        ServersSQLiteHelper serversSQLiteHelper = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;

        try {
            serversSQLiteHelper = new ServersSQLiteHelper(context);
            database = serversSQLiteHelper.getReadableDatabase();

            String selection = ServersSQLiteHelper.COLUMN_DOUBLE_FAVORITE + " != '" + "" + "'";

            cursor = database.query(
                    ServersSQLiteHelper.SERVERS_TABLE_NAME,
                    null,
                    selection,
                    null,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                do {
                    ServerModel serverModel = fillServer(cursor);
                    serverModels.add(serverModel);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null)
                database.close();
            if (serversSQLiteHelper != null)
                serversSQLiteHelper.close();
        }
        return serverModels;
    }

    /**
     * Returns the raw rows whose favourite column equals 1, mapped the same way.
     */
    List<ServerModel> getSingleFavoriteServers() {
        List<ServerModel> serverModels = new ArrayList<>();
        ServersSQLiteHelper serversSQLiteHelper = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;

        try {
            serversSQLiteHelper = new ServersSQLiteHelper(context);
            database = serversSQLiteHelper.getReadableDatabase();

            String selection = ServersSQLiteHelper.COLUMN_FAVORITE + " = 1";

            cursor = database.query(
                    ServersSQLiteHelper.SERVERS_TABLE_NAME,
                    null,
                    selection,
                    null,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                do {
                    ServerModel serverModel = fillServer(cursor);
                    serverModels.add(serverModel);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null)
                database.close();
            if (serversSQLiteHelper != null)
                serversSQLiteHelper.close();
        }
        return serverModels;
    }
}

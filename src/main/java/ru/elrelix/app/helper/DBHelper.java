/*
 * Manages the ElrelixDB SQLite schema and the reads and writes on its six tables. One favorites
 * row per aId carries both an isFav flag and a status, so the favorite and status writers update
 * an existing row in place and insert only when checkItemInTable finds none, while deleteFavorite
 * removes the row only when no status remains. The lastview, likes and rating helpers key rows by
 * aId, and lastanime_notify is keyed by number and cleared all at once. Every method works on the
 * SQLiteDatabase the caller passes in.
 */
package ru.elrelix.app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.elrelix.app.model.FavModel;

/**
 * Helper for the ElrelixDB SQLite file. The caller owns the database handle; these methods only
 * open and close their own cursors.
 */
public class DBHelper extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 3;

    // Database Name
    private static final String DATABASE_NAME = "ElrelixDB";

    /**
     * The version passed here is what makes SQLite call onUpgrade with the old number for existing
     * files.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // aId is not declared unique; the writers keep one row per aId by checking before
        // inserting. status and isFav both default to 0, meaning not set.
        String CREATE_COLLECTION_TABLE = "CREATE TABLE `favorites` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,title TEXT,desc TEXT,genre TEXT,year TEXT,duber TEXT,country TEXT,image TEXT,status INTEGER DEFAULT 0,isFav INTEGER DEFAULT 0);";
        db.execSQL(CREATE_COLLECTION_TABLE);
        String CREATE_LASTVIEW_TABLE = "CREATE TABLE `lastview` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,episode INTEGER);";
        db.execSQL(CREATE_LASTVIEW_TABLE);
        String CREATE_RATINGS_TABLE = "CREATE TABLE `ratings` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,rating INTEGER,date TEXT);";
        db.execSQL(CREATE_RATINGS_TABLE);
        String CREATE_QUESTIONLIKES_TABLE = "CREATE TABLE `question_likes` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,like INTEGER);";
        db.execSQL(CREATE_QUESTIONLIKES_TABLE);
        String CREATE_COMMENTSLIKES_TABLE = "CREATE TABLE `comments_likes` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,like INTEGER);";
        db.execSQL(CREATE_COMMENTSLIKES_TABLE);
        String CREATE_LASTANIMENOTIFY_TABLE = "CREATE TABLE `lastanime_notify` (id INTEGER PRIMARY KEY AUTOINCREMENT,number INTEGER,aId INTEGER,title TEXT,image TEXT);";
        db.execSQL(CREATE_LASTANIMENOTIFY_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Create the tables missing in older versions
        if (oldVersion == 1) {
            // Version 1 files get three tables and version 2 files get two; each list must match
            // onCreate, since CREATE TABLE without IF NOT EXISTS throws when the table is already
            // there, and only the old version selects the branch.
            String CREATE_QUESTIONLIKES_TABLE = "CREATE TABLE `question_likes` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,like INTEGER);";
            db.execSQL(CREATE_QUESTIONLIKES_TABLE);
            String CREATE_COMMENTSLIKES_TABLE = "CREATE TABLE `comments_likes` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,like INTEGER);";
            db.execSQL(CREATE_COMMENTSLIKES_TABLE);
            String CREATE_LASTANIMENOTIFY_TABLE = "CREATE TABLE `lastanime_notify` (id INTEGER PRIMARY KEY AUTOINCREMENT,number INTEGER,aId INTEGER,title TEXT,image TEXT);";
            db.execSQL(CREATE_LASTANIMENOTIFY_TABLE);
        } else if (oldVersion == 2) {
            String CREATE_COMMENTSLIKES_TABLE = "CREATE TABLE `comments_likes` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,like INTEGER);";
            db.execSQL(CREATE_COMMENTSLIKES_TABLE);
            String CREATE_LASTANIMENOTIFY_TABLE = "CREATE TABLE `lastanime_notify` (id INTEGER PRIMARY KEY AUTOINCREMENT,number INTEGER,aId INTEGER,title TEXT,image TEXT);";
            db.execSQL(CREATE_LASTANIMENOTIFY_TABLE);
        }
    }

    // Get Path to Database
    public static String getDatabasePath(Context context) {
        // Builds the absolute path of the database file from its name; the path is returned
        // whether or not the file exists yet.
        return context.getDatabasePath(DATABASE_NAME).getAbsolutePath();
    }

    // Adding new favorite or updating the flag of an existing item
    public void insertFavorite(SQLiteDatabase db, String aId, String title, String desc, String genre, String year, String duber, String country, String image, Integer isFav) {
        // An existing row only has isFav replaced; its title, image and other details stay as
        // first stored. A new row takes status 0 from the column default.
        if (checkItemInTable(db, aId)) {
            db.execSQL("UPDATE favorites SET isFav = " + isFav + " WHERE aId=?", new Object[]{aId});
        } else {
            ContentValues values = new ContentValues();
            // aId arrives as a String while the column is INTEGER; SQLite's integer affinity
            // stores numeric text as an integer.
            values.put("aId", aId);
            values.put("title", title);
            values.put("desc", desc);
            values.put("genre", genre);
            values.put("year", year);
            values.put("duber", duber);
            values.put("country", country);
            values.put("image", image);
            values.put("isFav", isFav);


            // Inserting Row
            db.insert("favorites", null, values);
        }
        //2nd argument is String containing nullColumnHack
    }

    // Delete from Favorite
    public void deleteFavorite(SQLiteDatabase db, String id) {
        // getFavStatus also returns 0 when no row exists, so that case goes to the delete, which
        // then matches nothing. With status 2, the row stays and only isFav drops to 0, keeping
        // the item in its status list.
        Integer status = getFavStatus(db, id);
        if (status == 0) {
            deleteFromList(db, id);
        } else {
            db.execSQL("UPDATE favorites SET isFav = 0 WHERE aId=?", new Object[]{id});
        }
    }

    // Adding ratings
    public void insertRating(SQLiteDatabase db, String aId, Integer rating, String date) {
        // Rows are appended without checking for an existing rating, so one aId can collect
        // several; getRatingFromDB returns only the first row its query yields.
        ContentValues values = new ContentValues();
        values.put("aId", aId);
        values.put("rating", rating);
        values.put("date", date);

        // Inserting Row
        db.insert("ratings", null, values);
        //2nd argument is String containing nullColumnHack
    }

    public String[] getRatingFromDB(SQLiteDatabase db, String id) {
        String[] data;
        String selectQuery = "SELECT * FROM ratings WHERE aId=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        // Returns aId, rating and date as strings from the first row the query yields, or three
        // nulls when there is none.
        if (cursor.moveToFirst()) {
            int anime = cursor.getColumnIndex("aId");
            int rating = cursor.getColumnIndex("rating");
            int date = cursor.getColumnIndex("date");
            data = new String[]{cursor.getString(anime), cursor.getString(rating), cursor.getString(date)};
            cursor.close();
        } else {
            data = new String[]{null, null, null};
            cursor.close();
        }
        return data;
    }

    public void insertQuestionLikes(SQLiteDatabase db, Integer id, Integer like) {
        // At most one row per id is kept; a later call with a different like value is ignored
        // rather than updating the stored one.
        if (!checkLikeInTable(db, id)) {
            ContentValues values = new ContentValues();
            values.put("aId", String.valueOf(id));
            values.put("like", String.valueOf(like));
            // Inserting Row
            db.insert("question_likes", null, values);
            //2nd argument is String containing nullColumnHack
        }
    }

    public String[] getQuestionLikesFromDB(SQLiteDatabase db, Integer id) {
        String[] data;
        String selectQuery = "SELECT * FROM question_likes WHERE aId=" + id;
        Cursor cursor = db.rawQuery(selectQuery, null);
        // A found row gives a two-element array but a missing one gives three nulls, so callers
        // should test index 0 for null, not the length.
        if (cursor.moveToFirst()) {
            int ask = cursor.getColumnIndex("aId");
            int like = cursor.getColumnIndex("like");
            data = new String[]{cursor.getString(ask), cursor.getString(like)};
            cursor.close();
        } else {
            data = new String[]{null, null, null};
            cursor.close();
        }
        return data;
    }

    /**
     * Same shape as insertQuestionLikes, but writes to comments_likes. It inserts only when
     * comments_likes has no row for this id yet.
     */
    public void insertCommentLikes(SQLiteDatabase db, Integer id, Integer like) {
        if (getCommentLikesFromDB(db, id)[0] == null) {
            ContentValues values = new ContentValues();
            values.put("aId", String.valueOf(id));
            values.put("like", String.valueOf(like));
            // Inserting Row
            db.insert("comments_likes", null, values);
            //2nd argument is String containing nullColumnHack
        }
    }

    public String[] getCommentLikesFromDB(SQLiteDatabase db, Integer id) {
        String[] data;
        String selectQuery = "SELECT * FROM comments_likes WHERE aId=" + id;
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Same result shape as getQuestionLikesFromDB: two values when found, three nulls
        // otherwise; insertCommentLikes relies on index 0.
        if (cursor.moveToFirst()) {
            int comment = cursor.getColumnIndex("aId");
            int like = cursor.getColumnIndex("like");
            data = new String[]{cursor.getString(comment), cursor.getString(like)};
            cursor.close();
        } else {
            data = new String[]{null, null, null};
            cursor.close();
        }
        return data;
    }

    /**
     * No duplicate check is made, so one number can have several rows; getLastAnimeNotifyFromDB
     * reads the first one returned.
     */
    public void insertLastAnimeNotify(SQLiteDatabase db, Integer number, Integer id, String title, String image) {
        ContentValues values = new ContentValues();
        // String.valueOf turns a null argument into the four-letter text "null", so a missing
        // title or image is stored as that text rather than as SQL NULL.
        values.put("number", String.valueOf(number));
        values.put("aId", String.valueOf(id));
        values.put("title", String.valueOf(title));
        values.put("image", String.valueOf(image));
        // Inserting Row
        db.insert("lastanime_notify", null, values);
        //2nd argument is String containing nullColumnHack
    }

    public String[] getLastAnimeNotifyFromDB(SQLiteDatabase db, Integer number) {
        String[] data;
        String selectQuery = "SELECT * FROM lastanime_notify WHERE number=" + number;
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Returns number, aId, title and image as strings, or four nulls when no row has that
        // number.
        if (cursor.moveToFirst()) {
            int numberColIndex = cursor.getColumnIndex("number");
            int id = cursor.getColumnIndex("aId");
            int title = cursor.getColumnIndex("title");
            int image = cursor.getColumnIndex("image");
            data = new String[]{cursor.getString(numberColIndex), cursor.getString(id), cursor.getString(title), cursor.getString(image)};
            cursor.close();
        } else {
            data = new String[]{null, null, null, null};
            cursor.close();
        }
        return data;
    }


    public int getLastAnimeNotifyCount(SQLiteDatabase db) {
        // Counts rows by running a full SELECT and reading the cursor size; 0 means empty.
        String selectQuery = "SELECT * FROM lastanime_notify";
        Cursor cursor = db.rawQuery(selectQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void deleteLastAnimeNotify(SQLiteDatabase db) {
        // Clears every row in one call. If the table is missing it is created, so later inserts
        // succeed; any other SQLite error is caught and ignored.
        try {
            db.delete("lastanime_notify", null, null);
        } catch (SQLiteException e) {
            if (e.getMessage().contains("no such table")) {
                String CREATE_LASTANIMENOTIFY_TABLE = "CREATE TABLE `lastanime_notify` (id INTEGER PRIMARY KEY AUTOINCREMENT,number INTEGER,aId INTEGER,title TEXT,image TEXT);";
                db.execSQL(CREATE_LASTANIMENOTIFY_TABLE);
            }
        }
    }

    /**
     * True when question_likes has any row for this id; insertQuestionLikes uses it to skip
     * duplicates.
     */
    public boolean checkLikeInTable(SQLiteDatabase db, Integer aId) {
        String selectQuery = "SELECT * FROM question_likes WHERE aId=" + aId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        boolean cursorCheck = cursor.moveToFirst();
        cursor.close();
        return cursorCheck;
    }

    public boolean checkFavExists(SQLiteDatabase db, String id) {
        // Matches only rows with isFav 1, so an item kept in the table just for its status reports
        // false.
        String selectQuery = "SELECT * FROM favorites WHERE aId=? AND isFav=1";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{id});

        boolean cursorCheck = cursor.moveToFirst();
        cursor.close();
        return cursorCheck;
    }

    public int getFavoritesCount(SQLiteDatabase db) {
        // Counts only flagged favorites; rows held only for a status are left out.
        String selectQuery = "SELECT * FROM favorites WHERE isFav=1";
        Cursor cursor = db.rawQuery(selectQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * @param db SQLiteDatabase
     * @return ids of all items with status 1
     */
    public String[] getWatchIds(SQLiteDatabase db) {
        // Collects aId of every row with status 1. The array is sized from getCount, so each slot
        // is filled exactly once; the row order is whatever SQLite returns.
        String selectQuery = "SELECT * FROM favorites WHERE status=1";
        Cursor cursor = db.rawQuery(selectQuery, null);
        final String[] data = new String[cursor.getCount()];
        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                Log.e("dataDB", cursor.getString(cursor.getColumnIndex("aId")));
                data[i] = cursor.getString(cursor.getColumnIndex("aId"));
                i++;
            } while (cursor.moveToNext());
        }


        cursor.close();
        return data;
    }

    /**
     * @param category int, 0 checks favorites, any other value checks that status
     * @return true if the category has at least one item
     */
    public boolean isItemsInCategory(SQLiteDatabase db, int category) {
        String selectQuery;
        // Category 0 selects flagged favorites and any other number selects rows with that status,
        // the same rule getDataFromDB uses.
        if (category == 0) {
            selectQuery = "SELECT * FROM favorites WHERE isFav=1";
        } else {
            selectQuery = "SELECT * FROM favorites WHERE status=" + category;
        }

        Cursor cursor = db.rawQuery(selectQuery, null);
        boolean cursorCheck = cursor.moveToFirst();
        cursor.close();
        return cursorCheck;
    }

    /**
     * @param status Integer status to store for the item
     */
    public void insertStatus(SQLiteDatabase db, String aId, String title, String desc, String genre, String year, String duber, String country, String image, Integer status) {
        // An existing row only has status replaced and keeps its isFav flag, so status 0 leaves
        // the row in place. A new row gets isFav 0 from the column default.
        if (checkItemInTable(db, aId)) {
            db.execSQL("UPDATE favorites SET status = " + status + " WHERE aId=?", new Object[]{aId});
        } else if (checkItemInTable(db, aId) && status == 0) {
            deleteFromList(db, aId);
        } else {
            ContentValues values = new ContentValues();
            values.put("aId", aId);
            values.put("title", title);
            values.put("desc", desc);
            values.put("genre", genre);
            values.put("year", year);
            values.put("duber", duber);
            values.put("country", country);
            values.put("image", image);
            values.put("status", status);

            // Inserting Row
            db.insert("favorites", null, values);
        }
        //2nd argument is String containing nullColumnHack
    }

    /**
     * @param aId String id of anime
     */
    public void deleteFromList(SQLiteDatabase db, String aId) {
        // Deletes the whole row, dropping both the favorite flag and the status.
        db.execSQL("DELETE FROM favorites WHERE aId=?", new Object[]{aId});
    }

    /**
     * @param aId String id of anime
     * @return int the status
     */
    public int getFavStatus(SQLiteDatabase db, String aId) {
        // The loop runs through every row and keeps the last status read; 0 is returned both for
        // status 0 and for no row at all.
        String selectQuery = "SELECT status FROM favorites WHERE aId=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(aId)});
        int data = 0;
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext())
                data = cursor.getInt(0);
        }
        cursor.close();
        return data;
    }

    /**
     * @param aId String id of anime
     * @return int the highest viewed episode minus one
     */
    public int getLastEpisode(SQLiteDatabase db, String aId) {
        // Episodes are sorted ascending, so the loop ends on the highest one and returns it minus
        // one. For episodes 3 and 7 the result is 6; no rows and a lone episode 1 both give 0.
        String selectQuery = "SELECT episode FROM lastview WHERE aId=? ORDER BY episode ASC";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(aId)});
        int data = 0;
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext())
                data = cursor.getInt(0) - 1;
        }
        cursor.close();
        return data;
    }

    public boolean checkItemInTable(SQLiteDatabase db, String aId) {
        // True for any row with this aId, whatever its isFav or status, which is why both writers
        // use it to choose update or insert.
        String selectQuery = "SELECT * FROM favorites WHERE aId=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(aId)});
        boolean cursorCheck = cursor.moveToFirst();
        cursor.close();
        return cursorCheck;
    }

    public List<FavModel> getDataFromDB(SQLiteDatabase db, Integer category, Integer limit, Integer offset) {
        List<FavModel> modelList = new ArrayList<>();
        String selectQuery;
        // Category 0 means flagged favorites, any other value a status, as in isItemsInCategory.
        // Rows come newest first by id, and limit 20 with offset 40 returns the 41st to 60th
        // matches.
        if (category == 0) {
            selectQuery = "SELECT * FROM favorites WHERE isFav=1 ORDER BY id DESC LIMIT " + limit + " OFFSET " + offset;
        } else {
            selectQuery = "SELECT * FROM favorites WHERE status=" + category + " ORDER BY id DESC LIMIT " + limit + " OFFSET " + offset;
        }
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // Each row becomes a FavModel; desc and duber are not copied into it.
                FavModel favModel = new FavModel();
                favModel.setId(cursor.getString(cursor.getColumnIndex("aId")));
                favModel.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                favModel.setImage(cursor.getString(cursor.getColumnIndex("image")));
                favModel.setYear(cursor.getString(cursor.getColumnIndex("year")));
                favModel.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                favModel.setGenre(cursor.getString(cursor.getColumnIndex("genre")));
                favModel.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                favModel.setIsFav(cursor.getInt(cursor.getColumnIndex("isFav")));
                // Adding model to list
                modelList.add(favModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return modelList;
    }

    /**
     * @param aId     Anime id
     * @param episode Episode Digit
     */
    public void insertLastview(SQLiteDatabase db, Integer aId, Integer episode) {
        // Inserts only when this aId and episode pair is absent, so each viewed episode is stored
        // once.
        if (!getLastviewFromDB(db, aId, episode)) {
            ContentValues values = new ContentValues();
            values.put("aId", aId);
            values.put("episode", episode);


            // Inserting Row
            db.insert("lastview", null, values);
        }
        //2nd argument is String containing nullColumnHack
    }

    /**
     * @param aId     Anime id
     * @param episode Episode Digit
     */
    public void deleteLastview(SQLiteDatabase db, Integer aId, Integer episode) {
        // Removes the pair's row; getLastEpisode then falls back to the next highest stored
        // episode.
        db.execSQL("DELETE FROM lastview WHERE aId=" + aId + " AND episode=" + episode);
    }

    /**
     * @param aId     Anime id
     * @param episode Episode Digit
     * @return Returns boolean true still exists false doesn't exists
     */
    public boolean getLastviewFromDB(SQLiteDatabase db, Integer aId, Integer episode) {
        String selectQuery = "SELECT * FROM lastview WHERE aId=" + aId + " AND episode=" + episode;
        Cursor cursor = db.rawQuery(selectQuery, null);
        boolean cursorCheck = cursor.moveToFirst();
        cursor.close();
        return cursorCheck;
    }
}

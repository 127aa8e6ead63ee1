/*
 * Stores chat messages and name/value properties in a local SQLite database with two tables, msgs
 * and props, whose columns are named by the KEY_ constants. Static methods take an explicit
 * SQLiteDatabase so the nested open helper can reuse them during an upgrade, while instance
 * methods wrap them with the adapter's own database handle and app id. A caller must call open
 * before any instance query, because open builds the helper and obtains a writable database, and
 * should call close afterwards. Rows become ChatMessage and Property objects through the load
 * methods and go back through the save methods, which insert when the object's id is null and
 * update otherwise. Raising the version number makes the helper copy every row into memory, drop
 * and recreate both tables, and write the rows back.
 */
package com.cysato.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;

import java.util.LinkedList;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Instance methods other than isOpen dereference mDb or mDbHelper, which stay null until open
 * runs.
 */
public class DbAdapter {
    private static final String TAG = "com.wanderplayer.android.controller.DbAdapter";
    private static final String DATABASE_NAME = "cysato";
    /**
     * Opening a database stored with a lower number runs onUpgrade, which rebuilds both tables; a
     * higher stored number runs onDowngrade, which leaves them as they are.
     */
    private static final int DATABASE_VERSION = 8;
    /**
     * The _id, _created and _modified columns appear in both tables; _created holds epoch
     * milliseconds and is NOT NULL, so every save path supplies a value for it.
     */
    public static final String KEY_ROWID = "_id";
    public static final String DATABASE_TABLE_PROPS = "props";
    public static final String KEY_NAME = "_name";
    public static final String KEY_VALUE = "_value";
    public static final String KEY_CREATED = "_created";
    public static final String KEY_UPDATED = "_modified";
    // Table creation statement
    private static final String CREATE_DATABASE_TABLE_PROPS =
            "create table " + DATABASE_TABLE_PROPS + " (" +
                    KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    KEY_NAME + " TEXT," +
                    KEY_VALUE + " TEXT," +
                    KEY_CREATED + " NUMERIC NOT NULL," +
                    KEY_UPDATED + " NUMERIC)";

    /**
     * Used only by onUpgrade; IF EXISTS lets the drop succeed even when a table is absent.
     */
    private static final String DROP_DATABASE_TABLE_PROPS =
            "DROP TABLE IF EXISTS " + DATABASE_TABLE_PROPS;

    /**
     * Each message column maps to a ChatMessage field of matching meaning in loadMessage and
     * saveMessage, with _attributes holding the attributes object as JSON text.
     */
    public static final String DATABASE_TABLE_MESSAGES = "msgs";
    public static final String KEY_TYPE = "_type";
    public static final String KEY_SUBTYPE = "_subtype";
    public static final String KEY_CONTEXT = "_context";
    public static final String KEY_REMOTE_ID = "_rid";
    public static final String KEY_SENDER = "_sender";
    public static final String KEY_BODY = "_body";
    public static final String KEY_FROM = "_from";
    public static final String KEY_ATTRIBUTES = "_attributes";
    public static final String KEY_QUEUED = "_queued";
    public static final String KEY_TO = "_to";
    public static final String KEY_DISPLAYED = "_displayed";
    public static final String KEY_APP = "_app";
    public static final String KEY_SESSION = "_session";
    public static final String KEY_USER = "_user";
    // Table creation statement
    private static final String CREATE_DATABASE_TABLE_MESSAGES =
            "create table " + DATABASE_TABLE_MESSAGES + " (" +
                    KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    KEY_TYPE + " TEXT," +
                    KEY_SUBTYPE + " TEXT," +
                    KEY_CONTEXT + " TEXT," +
                    KEY_REMOTE_ID + " TEXT," +
                    KEY_SENDER + " TEXT," +
                    KEY_FROM + " TEXT," +
                    KEY_BODY + " TEXT," +
                    KEY_ATTRIBUTES + " TEXT," +
                    KEY_CREATED + " NUMERIC NOT NULL," +
                    KEY_UPDATED + " NUMERIC," +
                    KEY_QUEUED + " NUMERIC," +
                    KEY_TO + " TEXT," +
                    KEY_DISPLAYED + " NUMERIC," +
                    KEY_APP + " TEXT," +
                    KEY_SESSION + " TEXT," +
                    KEY_USER + " TEXT)";
    private static final String DROP_DATABASE_TABLE_MESSAGES =
            "DROP TABLE IF EXISTS " + DATABASE_TABLE_MESSAGES;
    private Context context;
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;

    /**
     * Scopes the app-filtered fetches and flushes, and is handed to the helper, which stamps it
     * onto migrated messages from versions below 5.
     */
    private String appid;
    public DbAdapter(Context context, String appid) {
        this.context = context;
        this.appid = appid;
    }

    /**
     * Fetch all messages
     *
     * @return Cursor over all messages
     */
    public static Cursor fetchAllMessages(SQLiteDatabase mDb, String sortby) {
        // sortby is appended as raw SQL text after ORDER BY; null gives "_created ASC", while "_id
        // DESC" gives "... a ORDER BY _id DESC". The caller owns and must close the returned
        // cursor.
        return mDb.rawQuery(
                "SELECT a.* FROM " +
                        DATABASE_TABLE_MESSAGES + " a ORDER BY " + (sortby == null ? (KEY_CREATED + " ASC") : sortby),
                null
        );
    }

    /**
     * Fetch all properties
     *
     * @return Cursor over all properties
     */
    public static Cursor fetchAllProperties(SQLiteDatabase mDb, String sortby) {
        return mDb.rawQuery(
                "SELECT a.* FROM " +
                        DATABASE_TABLE_PROPS + " a ORDER BY " + (sortby == null ? (KEY_CREATED + " ASC") : sortby),
                null
        );
    }

    /**
     * Fetch user-user messages
     *
     * @param deviceid The id of the device we want to chat with
     * @param sortby   the sort ordering (optional)
     * @return Cursor over all messages
     * @throws SQLException if message could not be found/retrieved
     */
    public static Cursor fetchPeerMessages(SQLiteDatabase mDb, String deviceid, String appid, String sortby) {
        // Matches type 'msg' rows in either direction with the device, the device id being bound
        // to both the _to and the _sender placeholder, and limited to one app.
        return mDb.rawQuery(
                "SELECT a.* FROM " +
                        DATABASE_TABLE_MESSAGES + " a WHERE a." + KEY_TYPE + " = 'msg' AND (a." + KEY_TO + " = ? OR a." + KEY_SENDER + " = ?) AND a." + KEY_APP + " = ? " + " ORDER BY " + (sortby == null ? (KEY_CREATED + " ASC") : sortby),
                new String[]{deviceid, deviceid, appid}
        );
    }

    /**
     * Fetch pending messages
     *
     * @return A cursor over all pending messages
     */
    public static Cursor fetchPendingMessages(SQLiteDatabase mDb) {
        // "Pending" is tested on the _context column, not on _queued; rows come back oldest first.
        return mDb.rawQuery(
                "SELECT a.* FROM " +
                        DATABASE_TABLE_MESSAGES + " a WHERE a." + KEY_CONTEXT + " = ? ORDER BY a." + KEY_CREATED + " ASC",
                new String[]{
                        ("pending")
                }
        );
    }

    /**
     * Fetch queued messages
     *
     * @return A cursor over all queued messages
     */
    public static Cursor fetchQueuedMessages(SQLiteDatabase mDb) {
        // The QUEUED marker is bound as its string form against the _queued column, with rows
        // oldest first.
        return mDb.rawQuery(
                "SELECT a.* FROM " +
                        DATABASE_TABLE_MESSAGES + " a WHERE a." + KEY_QUEUED + " = ? ORDER BY a." + KEY_CREATED + " ASC",
                new String[]{
                        (ChatMessage.QUEUED.toString())
                }
        );
    }

    /**
     * Fetch client-server messages
     *
     * @param user The id of the device we want to chat with
     * @param sortby   the sort ordering (optional)
     * @return Cursor over all messages
     * @throws SQLException if message could not be found/retrieved
     */
    public static Cursor fetchSupportMessages(SQLiteDatabase mDb, String user, String appid, String sortby) {
        // Selects type 'msg' rows of the app whose sender equals the bound app id, or which have
        // no recipient and the literal remote id "_"; appid fills both placeholders.
        return mDb.rawQuery(
                "SELECT a.* FROM " +
                        DATABASE_TABLE_MESSAGES + " a WHERE a." + KEY_TYPE + " = 'msg' AND (a." + KEY_SENDER + " = ? OR (a." + KEY_TO + " IS NULL AND a." + KEY_REMOTE_ID + " = '_')) AND a." + KEY_APP + " = ? ORDER BY " + (sortby == null ? (KEY_CREATED + " ASC") : sortby),
                new String[]{appid, appid}
        );
    }

    /**
     * Returns null both when the cursor has no such column (index -1) and when the value is SQL
     * NULL; the column check lets loadMessage read rows of an older schema during onUpgrade, where
     * newer columns are simply absent.
     */
    public static Double getDouble(Cursor result, String key) {
        int columnIndex = result.getColumnIndex(key);
        if (columnIndex != -1 && !result.isNull(columnIndex)) {
            return result.getDouble(columnIndex);
        }
        return null;
    }

    /**
     * Same null rule as getDouble, for int columns.
     */
    public static Integer getInteger(Cursor result, String key) {
        int columnIndex = result.getColumnIndex(key);
        if (columnIndex != -1 && !result.isNull(columnIndex)) {
            return result.getInt(columnIndex);
        }
        return null;
    }

    /**
     * Same null rule as getDouble, for long columns such as _id and the millisecond timestamps.
     */
    public static Long getLong(Cursor result, String key) {
        int columnIndex = result.getColumnIndex(key);
        if (columnIndex != -1 && !result.isNull(columnIndex)) {
            return result.getLong(columnIndex);
        }
        return null;
    }

    /**
     * Convenience method to get the number of stored messages.
     *
     * @return The number of stored messages
     */
    public static int getNumberOfMessages(SQLiteDatabase mDb) throws SQLException {
        // Yields 0 when the query returns no cursor or no row; the cursor is closed here, so
        // nothing leaks to the caller.
        int ret = 0;
        Cursor c = mDb.rawQuery("SELECT COUNT(a." + KEY_ROWID + ") FROM " + DATABASE_TABLE_MESSAGES + " a", null);
        if (c != null) {
            if (c.moveToFirst()) {
                ret = c.getInt(0);
            }
            c.close();
        }
        return ret;
    }

    /**
     * Convenience method to get the number of stored properties.
     *
     * @return The number of stored properties
     */
    public static int getPropertyCount(SQLiteDatabase mDb) throws SQLException {
        // Counts props rows with the same 0 fallback and cursor handling as getNumberOfMessages.
        int ret = 0;
        Cursor c = mDb.rawQuery("SELECT COUNT(a." + KEY_ROWID + ") FROM " + DATABASE_TABLE_PROPS + " a", null);
        if (c != null) {
            if (c.moveToFirst()) {
                ret = c.getInt(0);
            }
            c.close();
        }
        return ret;
    }

    public static String getString(Cursor result, String key) {
        return getString(result, key, null);
    }

    /**
     * defval is returned only for a missing column or SQL NULL; a stored empty string counts as
     * present and is returned as is.
     */
    public static String getString(Cursor result, String key, String defval) {
        int columnIndex = result.getColumnIndex(key);
        if (columnIndex != -1 && !result.isNull(columnIndex)) {
            return result.getString(columnIndex);
        }
        return defval;
    }

    public static ChatMessage loadMessage(Cursor result) {
        return DbAdapter.loadMessage(result, false);
    }

    /**
     * Reads the cursor's current row without moving it. With read set, a message whose _displayed
     * is NULL is stamped with the current time; onUpgrade uses this for databases older than
     * version 4.
     */
    public static ChatMessage loadMessage(Cursor result, boolean read) {
        ChatMessage msg = new ChatMessage(null);
        msg.id = getLong(result, KEY_ROWID);
        msg.type = getString(result, KEY_TYPE);
        // Missing subtype defaults by type: type "url" gives "url", any other type, including
        // null, gives "text".
        msg.subtype = getString(result, KEY_SUBTYPE, "url".equals(msg.type) ? "url" : "text");
        msg.context = getString(result, KEY_CONTEXT);
        msg.remoteId = getString(result, KEY_REMOTE_ID);
        msg.sender = getString(result, KEY_SENDER);
        msg.from = getString(result, KEY_FROM);
        msg.body = getString(result, KEY_BODY);
        msg.created = getLong(result, KEY_CREATED);
        msg.app = getString(result, KEY_APP);
        msg.session = getString(result, KEY_SESSION);
        msg.user = getString(result, KEY_USER);
        // _modified is assigned only when present, so a NULL leaves whatever value the ChatMessage
        // constructor set.
        Long updated = getLong(result, KEY_UPDATED);
        if (updated != null) {
            msg.updated = updated;
        }
        String json = getString(result, KEY_ATTRIBUTES);
        if (json != null) {
            // Any parse failure is swallowed, including the ClassCastException from text such as
            // "[1]", which parses to a JSONArray; msg.attributes then keeps its constructor value.
            try {
                msg.attributes = (JSONObject) new JSONTokener(json).nextValue();
            } catch (Exception e) {
            }
        }
        msg.queued = getInteger(result, KEY_QUEUED);
        msg.to = getString(result, KEY_TO);
        msg.displayed = getLong(result, KEY_DISPLAYED);
        if (read && msg.displayed == null) {
            msg.displayed = System.currentTimeMillis();
        }
        return msg;
    }

    /**
     * _created is unboxed without a null check, relying on its NOT NULL constraint; both
     * timestamps are rebuilt as Time objects from epoch milliseconds.
     */
    public static Property loadProperty(Cursor result) {
        Property prop = new Property();
        prop.id = getLong(result, KEY_ROWID);
        prop.name = getString(result, KEY_NAME);
        prop.value = getString(result, KEY_VALUE);
        prop.created = new Time();
        prop.created.set(getLong(result, KEY_CREATED).longValue());
        Long updated = getLong(result, KEY_UPDATED);
        if (updated != null) {
            prop.updated = new Time();
            prop.updated.set(updated.longValue());
        }
        return prop;
    }

    /**
     * Builds a complete row from the message; null text fields become NULL, but app, session and
     * user are stored as "" instead, so they never hold NULL.
     */
    public static long saveMessage(SQLiteDatabase mDb, ChatMessage msg) {
        ContentValues init = new ContentValues();
        DbAdapter.setStringOrNull(msg.type, KEY_TYPE, init);
        DbAdapter.setStringOrNull(msg.subtype, KEY_SUBTYPE, init);
        DbAdapter.setStringOrNull(msg.context, KEY_CONTEXT, init);
        DbAdapter.setStringOrNull(msg.remoteId, KEY_REMOTE_ID, init);
        DbAdapter.setStringOrNull(msg.sender, KEY_SENDER, init);
        DbAdapter.setStringOrNull(msg.from, KEY_FROM, init);
        DbAdapter.setStringOrNull(msg.body, KEY_BODY, init);
        DbAdapter.setStringOrNull(msg.to, KEY_TO, init);
        DbAdapter.setString(msg.app, KEY_APP, init, "");
        DbAdapter.setString(msg.session, KEY_SESSION, init, "");
        DbAdapter.setString(msg.user, KEY_USER, init, "");
        // A null creation time becomes the current time, on update as well as on insert.
        if (msg.created == null) {
            init.put(KEY_CREATED, System.currentTimeMillis());
        } else {
            DbAdapter.setLongOrNull(msg.created, KEY_CREATED, init);
        }
        // A null update time is left out of the values, so an update keeps the stored _modified
        // and an insert leaves it NULL.
        if (msg.updated != null) {
            DbAdapter.setLongOrNull(msg.updated, KEY_UPDATED, init);
        }
        // Null attributes are stored as "{}", which loadMessage parses back into an empty
        // JSONObject.
        if (msg.attributes != null) {
            DbAdapter.setStringOrNull(msg.attributes.toString(), KEY_ATTRIBUTES, init);
        } else {
            DbAdapter.setStringOrNull("{}", KEY_ATTRIBUTES, init);
        }
        DbAdapter.setIntegerOrNull(msg.queued, KEY_QUEUED, init);
        DbAdapter.setLongOrNull(msg.displayed, KEY_DISPLAYED, init);
        // SQLiteDatabase.insert returns -1 on failure, and that -1 then becomes msg.id; the
        // update's affected-row count is ignored, so an id with no matching row changes nothing
        // and still returns that id.
        if (msg.id == null) {
            msg.id = mDb.insert(DATABASE_TABLE_MESSAGES, null, init);
        } else {
            mDb.update(DATABASE_TABLE_MESSAGES, init, KEY_ROWID + "= ?", new String[]{msg.id.toString()});
        }
        return msg.id;
    }

    public static long saveProperty(SQLiteDatabase mDb, Property property) {
        ContentValues init = new ContentValues();
        DbAdapter.setStringOrNull(property.name, KEY_NAME, init);
        DbAdapter.setStringOrNull(property.value, KEY_VALUE, init);
        // Times are written with toMillis(true), which ignores the DST flag, and read back through
        // Time.set(millis) in loadProperty.
        if (property.created == null) {
            init.put(KEY_CREATED, System.currentTimeMillis());
        } else {
            DbAdapter.setLongOrNull(property.created.toMillis(true), KEY_CREATED, init);
        }
        if (property.updated != null) {
            DbAdapter.setLongOrNull(property.updated.toMillis(true), KEY_UPDATED, init);
        }
        if (property.id == null) {
            property.id = mDb.insert(DATABASE_TABLE_PROPS, null, init);
        } else {
            mDb.update(DATABASE_TABLE_PROPS, init, KEY_ROWID + "= ?", new String[]{property.id.toString()});
        }
        return property.id;
    }

    /**
     * Always inserts, so saving the same name twice yields two rows; getProperty then returns
     * whichever row the query yields first, and deleteProperty removes all of them.
     */
    public static long saveProperty(SQLiteDatabase mDb, String name, String value) {
        ContentValues init = new ContentValues();
        DbAdapter.setStringOrNull(name, KEY_NAME, init);
        DbAdapter.setStringOrNull(value, KEY_VALUE, init);
        init.put(KEY_CREATED, System.currentTimeMillis());
        return mDb.insert(DATABASE_TABLE_PROPS, null, init);
    }

    /**
     * Unlike leaving a key out, an explicit putNull makes an update clear the column instead of
     * keeping its old value.
     */
    public static void setDoubleOrNull(Double value, String key, ContentValues values) {
        if (value != null) {
            values.put(key, value);
        } else {
            values.putNull(key);
        }
    }

    public static void setIntegerOrNull(Integer value, String key, ContentValues values) {
        if (value != null) {
            values.put(key, value);
        } else {
            values.putNull(key);
        }
    }

    public static void setLongOrNull(Long value, String key, ContentValues values) {
        if (value != null) {
            values.put(key, value);
        } else {
            values.putNull(key);
        }
    }

    /**
     * Stores defval when value is null; defval may itself be null.
     */
    public static void setString(String value, String key, ContentValues values, String defval) {
        if (value != null) {
            values.put(key, value);
        } else {
            values.put(key, defval);
        }
    }

    public static void setStringOrNull(String value, String key, ContentValues values) {
        if (value != null) {
            values.put(key, value);
        } else {
            values.putNull(key);
        }
    }

    /**
     * Stamps _modified with the current time; a null name or value clears that column, and id must
     * be non-null because it is converted with toString.
     */
    public static void updateProperty(SQLiteDatabase mDb, Long id, String name, String value) {
        ContentValues args = new ContentValues();
        DbAdapter.setStringOrNull(name, KEY_NAME, args);
        DbAdapter.setStringOrNull(value, KEY_VALUE, args);
        args.put(KEY_UPDATED, System.currentTimeMillis());
        mDb.update(DATABASE_TABLE_PROPS, args, KEY_ROWID + "= ?", new String[]{id.toString()});
    }

    /**
     * Close the database
     */
    public void close() {
        // Closing the helper closes the database it opened; calling this before open dereferences
        // a null helper.
        mDbHelper.close();
    }

    /**
     * Deletes a individual message
     *
     * @param mid ID of message to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteMessage(long mid) {
        // Reports true when at least one row was removed, false when no row had that id.
        return mDb.delete(DATABASE_TABLE_MESSAGES, KEY_ROWID + "= ?",
                new String[]{String.valueOf(mid)}) > 0;
    }

    /**
     * Deletes a property
     *
     * @param name The name of the property to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteProperty(String name) {
        // Removes every row with that name, since names are not unique.
        return mDb.delete(DATABASE_TABLE_PROPS, KEY_NAME + "= ?",
                new String[]{name}) > 0;
    }

    /**
     * Fetch user-user messages
     *
     * @param deviceid The id of the device we want to chat with
     * @param sortby   the sort ordering (optional)
     * @return Cursor over all messages
     * @throws SQLException if message could not be found/retrieved
     */
    public Cursor fetchPeerMessages(String deviceid, String sortby) {
        // The instance wrappers supply the adapter's own mDb, and appid where the static query
        // needs one.
        return DbAdapter.fetchPeerMessages(mDb, deviceid, appid, sortby);
    }

    /**
     * Fetch pending messages
     *
     * @return A cursor over all pending messages
     */
    public Cursor fetchPendingMessages() {
        return DbAdapter.fetchPendingMessages(mDb);
    }

    /**
     * Fetch queued messages
     *
     * @return A cursor over all queued messages
     */
    public Cursor fetchQueuedMessages() {
        return DbAdapter.fetchQueuedMessages(mDb);
    }

    /**
     * Fetch user-support messages
     *
     * @param sortby the sort ordering (optional)
     * @return Cursor over all messages
     * @throws SQLException if message could not be found/retrieved
     */
    public Cursor fetchSupportMessages(String sortby) {
        // Looks up the device id property on each call and passes it as the user argument.
        return DbAdapter.fetchSupportMessages(mDb, getProperty("com.cysato.android.KEY_DEVICEID"), appid, sortby);
    }

    /**
     * Delete all messages
     *
     * @return The number of messages deleted
     */
    public int flushAllMessages() {
        // Removes messages of every app, not only this adapter's.
        return mDb.delete(DATABASE_TABLE_MESSAGES, null, null);
    }

    /**
     * Delete messages for an app
     *
     * @return The number of messages deleted
     */
    public int flushAppMessages() {
        // Removes only rows whose _app equals this adapter's appid.
        return mDb.delete(DATABASE_TABLE_MESSAGES, KEY_APP + " = ?", new String[]{appid});
    }

    /**
     * Delete user-user messages
     *
     * @param user     the user id
     * @param deviceid The id to flush
     * @return The number of messages deleted
     */
    public int flushPeerMessages(String user, String deviceid) {
        // Wider than fetchPeerMessages: it also removes type "queue" rows, and it requires _user
        // to match; the device id is bound to both the _sender and the _to test.
        return mDb.delete(
                DATABASE_TABLE_MESSAGES,
                KEY_APP + " = ? AND (" + DbAdapter.KEY_TYPE + " = ? OR " + DbAdapter.KEY_TYPE + " = ?) AND (" + KEY_SENDER + " = ? OR " +
                        DbAdapter.KEY_TO + " = ?) AND " + DbAdapter.KEY_USER + "= ?",
                new String[]{appid, "msg", "queue", deviceid, deviceid, user}
        );
    }

    /**
     * Delete user->support messages
     *
     * @param user the user id
     * @return The number of messages deleted
     */
    public int flushSupportMessages(String user) {
        // Mirrors the fetchSupportMessages condition, binding appid as the sender, but also covers
        // type "queue" rows and filters by _user.
        return mDb.delete(
                DATABASE_TABLE_MESSAGES,
                KEY_APP + " = ? AND (" + DbAdapter.KEY_TYPE + " = ? OR " + DbAdapter.KEY_TYPE + " = ?) AND (" + KEY_SENDER + " = ? OR (" +
                        DbAdapter.KEY_TO + " IS NULL AND " + DbAdapter.KEY_REMOTE_ID + " = ?)) AND " + DbAdapter.KEY_USER + "= ?",
                new String[]{appid, "msg", "queue", appid, "_", user}
        );
    }

    /**
     * Delete user messages
     *
     * @return The number of messages deleted
     */
    public int flushUserMessages(String user) {
        // Removes every message of the user within this app, whatever its type or peer.
        return mDb.delete(DATABASE_TABLE_MESSAGES, KEY_APP + " = ? AND " + DbAdapter.KEY_USER + "= ?", new String[]{appid, user});
    }

    /**
     * Convenience method to get the number of stored messages.
     *
     * @return The number of stored messages
     */
    public int getNumberOfMessages() throws SQLException {
        return DbAdapter.getNumberOfMessages(mDb);
    }

    /**
     * Returns the _value of the first row with that name, or null when no row exists or its value
     * is NULL.
     */
    public String getProperty(String name) {
        Cursor c = mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_PROPS + " a WHERE a." + DbAdapter.KEY_NAME + "= ?", new String[]{name});
        String value = null;
        if (c != null) {
            if (c.moveToFirst()) {
                value = getString(c, DbAdapter.KEY_VALUE);
            }
            c.close();
        }
        return value;
    }

    /**
     * False before open and after the handle reports itself closed.
     */
    public boolean isOpen() {
        return (mDb != null && mDb.isOpen());
    }

    /**
     * mid must be non-null for toString; returns null when no row has that id.
     */
    public ChatMessage loadMessage(Long mid) {
        Cursor c = mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_MESSAGES + " a WHERE a." + DbAdapter.KEY_ROWID + "= ?", new String[]{mid.toString()});
        ChatMessage msg = null;
        if (c != null) {
            if (c.moveToFirst()) {
                msg = loadMessage(c);
            }
            c.close();
        }
        return msg;
    }

    /**
     * Remote ids are not unique in the schema, so the first matching row is returned, or null when
     * none match.
     */
    public ChatMessage loadMessageUsingRemoteID(String rid) {
        Cursor c = mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_MESSAGES + " a WHERE a." + DbAdapter.KEY_REMOTE_ID + "= ?", new String[]{rid});
        ChatMessage msg = null;
        if (c != null) {
            if (c.moveToFirst()) {
                msg = loadMessage(c);
            }
            c.close();
        }
        return msg;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @throws SQLException if the database could be neither opened or created
     */
    public void open() throws SQLException {
        // getWritableDatabase creates or migrates the file as needed, running onCreate, onUpgrade
        // or onDowngrade before returning; each call builds a new helper and replaces the previous
        // one without closing it.
        mDbHelper = new DatabaseHelper(context, appid);
        mDb = mDbHelper.getWritableDatabase();
    }

    /**
     * Store a message
     *
     * @param msg The message
     * @return The id of the message
     */
    public long saveMessage(ChatMessage msg) {
        return DbAdapter.saveMessage(mDb, msg);
    }

    public long saveProperty(String name, String value) {
        return DbAdapter.saveProperty(mDb, name, value);
    }

    public void updateProperty(Long id, String name, String value) {
        DbAdapter.updateProperty(mDb, id, name, value);
    }

    /**
     * Creates the schema and migrates it between versions, reusing the static load and save
     * methods of the outer class.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private Context context;
        private String appid;

        DatabaseHelper(Context context, String appid) {
            // Every adapter opens the same file, named "cysato", with the default cursor factory.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
            this.appid = appid;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs for a new database and again from onUpgrade after the drops; the fixed index
            // names succeed there because dropping a table also drops its indexes.
            db.execSQL(DbAdapter.CREATE_DATABASE_TABLE_MESSAGES);
            db.execSQL(DbAdapter.CREATE_DATABASE_TABLE_PROPS);
            db.execSQL("CREATE INDEX msgs__created ON msgs(_created)");
            db.execSQL("CREATE INDEX msgs__sender ON msgs(_sender)");
            db.execSQL("CREATE INDEX msgs__type__sender ON msgs(_type,_sender)");
            db.execSQL("CREATE INDEX msgs__type__to ON msgs(_type,_to)");
            db.execSQL("CREATE INDEX props__name ON props(_name)");
            db.execSQL("CREATE INDEX msgs__queued__created ON msgs(_queued,_created)");
            db.execSQL("CREATE INDEX msgs__context__created ON msgs(_context,_created)");
            db.execSQL("CREATE INDEX msgs__sender__displayed ON msgs(_sender,_displayed)");
            db.execSQL("CREATE INDEX msgs__type__to__sender ON msgs(_type,_to,_sender)");
            db.execSQL("CREATE INDEX msgs__type__to__sender__rid ON msgs(_type,_to,_sender,_rid)");
            db.execSQL("CREATE INDEX msgs__session ON msgs(_session)");
            db.execSQL("CREATE INDEX msgs__session__created ON msgs(_session,_created)");
        }

        /**
         * SQLiteOpenHelper's default onDowngrade throws, so this empty override lets an older app
         * version open a newer database unchanged.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Existing tables are kept as they are on a downgrade
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Copy all rows out, recreate the tables and write the rows back
            LinkedList<ChatMessage> msgs = null;
            // Rows must be read before the tables are dropped; the count check matters because the
            // do-while reads a row right after moveToFirst, which on an empty cursor would have no
            // row to read.
            if (DbAdapter.getNumberOfMessages(db) > 0) {
                msgs = new LinkedList<ChatMessage>();
                Cursor c = DbAdapter.fetchAllMessages(db, null);
                c.moveToFirst();
                do {
                    // Passing true for versions below 4 marks undisplayed messages as displayed at
                    // migration time.
                    msgs.add(DbAdapter.loadMessage(c, (oldVersion < 4)));
                } while (c.moveToNext());
                c.close();
            }
            LinkedList<Property> props = null;
            if (DbAdapter.getPropertyCount(db) > 0) {
                props = new LinkedList<Property>();
                Cursor c = DbAdapter.fetchAllProperties(db, null);
                c.moveToFirst();
                do {
                    props.add(DbAdapter.loadProperty(c));
                } while (c.moveToNext());
                c.close();
            }
            // Dropping the tables also drops their indexes, so onCreate can recreate everything
            // under the same names.
            db.execSQL(DbAdapter.DROP_DATABASE_TABLE_MESSAGES);
            db.execSQL(DbAdapter.DROP_DATABASE_TABLE_PROPS);
            onCreate(db);
            if (msgs != null) {
                for (ChatMessage m : msgs) {
                    // Clearing the id makes saveMessage insert; the fresh table assigns new _id
                    // values in _created order, since fetchAllMessages sorted that way, so stored
                    // ids may change.
                    m.id = null;
                    // The _app column is filled with this helper's appid for messages from
                    // versions below 5.
                    if (oldVersion < 5) {
                        m.app = this.appid;
                    }
                    DbAdapter.saveMessage(db, m);
                }
            }
            if (props != null) {
                for (Property p : props) {
                    // The id is cleared so saveProperty inserts the row into the new table.
                    p.id = null;
                    // Creation and update times survive the copy through the Time values that
                    // loadProperty built.
                    DbAdapter.saveProperty(db, p);
                }
            }
        }
    }
}

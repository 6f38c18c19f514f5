package net.brilazo.yottaservices.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The local store, kept in the app's SQLite database. Each stored class has its own table, named
 * after the class, whose rows hold the Gson JSON of one object each, in the order saved.
 * The store remembers which row every object it saved or read came from, so saving that object
 * again updates its row and deleteObject removes it; any other object is saved as a new row.
 * An entity with an empty String field "id" gets one as it is first stored, so it can be read
 * back by it (WOController.getWorkOrder).
 */
public class DbService {
    private static final String DATABASE_NAME = "yotta_store.db";
    private static final int DATABASE_VERSION = 1;

    private static DbService instance;

    private final Context appContext;
    private final SQLiteOpenHelper helper;
    private final Gson gson = new Gson();
    private final List<Row> knownRows = new ArrayList<>();

    /**
     * The object a row was saved from or read into, held weakly so the store keeps no screen's
     * data alive.
     */
    private static class Row {
        final WeakReference<Object> object;
        final String table;
        final long id;

        Row(Object object, String table, long id) {
            this.object = new WeakReference<>(object);
            this.table = table;
            this.id = id;
        }
    }

    private DbService(Context context) {
        appContext = context;
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are made as classes are first stored.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The one store of the running application (a new one if the application object changed).
     */
    public static synchronized DbService getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new DbService(appContext);
        }
        return instance;
    }

    /**
     * Saves one object, or every element of a list in one transaction.
     */
    public synchronized void save(Object object) {
        if (object == null) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            if (object instanceof Collection) {
                for (Object element : (Collection<?>) object) {
                    if (element != null) {
                        saveOne(db, element);
                    }
                }
            } else {
                saveOne(db, object);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void saveOne(SQLiteDatabase db, Object object) {
        String table = tableFor(db, object.getClass());
        Row row = findRow(object);
        if (row == null) {
            giveId(object);
        }
        ContentValues values = new ContentValues();
        values.put("json", gson.toJson(object));
        if (row != null && db.update(table, values, "_id = ?", new String[]{String.valueOf(row.id)}) > 0) {
            return;
        }
        if (row != null) {
            knownRows.remove(row);
        }
        long id = db.insert(table, null, values);
        knownRows.add(new Row(object, table, id));
    }

    /**
     * Every stored object of the class, in the order first saved. The list may be changed freely.
     */
    public synchronized <T> List<T> getResults(Class<T> type) {
        List<T> results = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = tableFor(db, type);
        try (Cursor cursor = db.query(table, new String[]{"_id", "json"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                T object = gson.fromJson(cursor.getString(1), type);
                knownRows.add(new Row(object, table, cursor.getLong(0)));
                results.add(object);
            }
        }
        forgetCollected();
        return results;
    }

    /**
     * The first stored object of the class whose field (by its Java name) holds the value, or null.
     */
    public synchronized <T> T getResultById(Class<T> type, String fieldName, String value) {
        Field field = findField(type, fieldName);
        for (T object : getResults(type)) {
            try {
                Object fieldValue = field.get(object);
                if (fieldValue != null && String.valueOf(fieldValue).equals(value)) {
                    return object;
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /**
     * Removes every stored object of the class.
     */
    public synchronized void delete(Class<?> type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = tableFor(db, type);
        db.delete(table, null, null);
        Iterator<Row> rows = knownRows.iterator();
        while (rows.hasNext()) {
            if (rows.next().table.equals(table)) {
                rows.remove();
            }
        }
    }

    /**
     * Removes the object's row. An object the store did not save or read removes the rows that
     * hold exactly its JSON.
     */
    public synchronized void deleteObject(Object object) {
        if (object == null) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = tableFor(db, object.getClass());
        Row row = findRow(object);
        if (row != null) {
            db.delete(table, "_id = ?", new String[]{String.valueOf(row.id)});
            knownRows.remove(row);
        } else {
            db.delete(table, "json = ?", new String[]{gson.toJson(object)});
        }
    }

    private static void giveId(Object object) {
        if (!(object instanceof DbEntity)) {
            return;
        }
        try {
            Field id = findField(object.getClass(), "id");
            if (id.getType() == String.class && TextUtils.isEmpty((String) id.get(object))) {
                id.set(object, UUID.randomUUID().toString());
            }
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // an entity without a String id is found by its own fields
        }
    }

    private Row findRow(Object object) {
        for (Row row : knownRows) {
            if (row.object.get() == object) {
                return row;
            }
        }
        return null;
    }

    private void forgetCollected() {
        Iterator<Row> rows = knownRows.iterator();
        while (rows.hasNext()) {
            if (rows.next().object.get() == null) {
                rows.remove();
            }
        }
    }

    /**
     * The table of a class (its full name with dots as underscores), made on first use.
     */
    private String tableFor(SQLiteDatabase db, Class<?> type) {
        String table = type.getName().replace('.', '_').replace('$', '_');
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
        return table;
    }

    private static Field findField(Class<?> type, String fieldName) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no field " + fieldName);
    }
}

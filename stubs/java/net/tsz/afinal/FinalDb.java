// Stand-in for afinal (net.tsz.afinal): written from this app's calls; not the library's code.
package net.tsz.afinal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.sqlite.Id;

/**
 * Stores plain objects in SQLite, one table per entity class, named by its lowercased simple name.
 * Each String, int, long, boolean, float or double field that is neither static nor transient is a
 * column of the same name; other fields are not stored. The key is the field marked @Id, else the
 * field named "id", and is INTEGER PRIMARY KEY AUTOINCREMENT. A table is created when first used.
 * Values go to SQLite as bound parameters; the where texts the callers give are used as given.
 */
public class FinalDb {
    private static final String TAG = "FinalDb";

    public interface DbUpdateListener {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final SQLiteOpenHelper helper;
    private final boolean debug;
    private final Map<Class<?>, Table> tables = new HashMap<Class<?>, Table>();

    private FinalDb(Context context, String dbName, boolean isDebug, int dbVersion, final DbUpdateListener listener) {
        this.debug = isDebug;
        this.helper = new SQLiteOpenHelper(context, dbName, null, dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // tables are created when each entity class is first used
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (listener != null) {
                    listener.onUpgrade(db, oldVersion, newVersion);
                }
            }
        };
    }

    public static FinalDb create(Context context, String dbName, boolean isDebug, int dbVersion, DbUpdateListener listener) {
        return new FinalDb(context, dbName, isDebug, dbVersion, listener);
    }

    /** Inserts the entity. A key of 0 is left to SQLite, and the new key is set back on the entity. */
    public void save(Object entity) {
        Table t = table(entity.getClass());
        boolean newKey = t.keyValue(entity) == 0;
        List<Field> cols = new ArrayList<Field>();
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Field f : t.fields) {
            if (newKey && f == t.key) {
                continue;
            }
            if (cols.size() > 0) {
                names.append(',');
                marks.append(',');
            }
            cols.add(f);
            names.append(quote(f.getName()));
            marks.append('?');
        }
        String sql = "INSERT INTO " + quote(t.name) + " (" + names + ") VALUES (" + marks + ")";
        SQLiteStatement st = compile(sql);
        try {
            bind(st, 1, cols, entity);
            long rowId = st.executeInsert();
            if (newKey && rowId != -1) {
                t.setKey(entity, rowId);
            }
        } finally {
            st.close();
        }
    }

    /** Writes every stored field of the entity to the row with its key. */
    public void update(Object entity) {
        Table t = table(entity.getClass());
        List<Field> cols = new ArrayList<Field>();
        StringBuilder sets = new StringBuilder();
        for (Field f : t.fields) {
            if (f == t.key) {
                continue;
            }
            if (cols.size() > 0) {
                sets.append(',');
            }
            cols.add(f);
            sets.append(quote(f.getName())).append("=?");
        }
        if (cols.isEmpty()) {
            return;
        }
        String sql = "UPDATE " + quote(t.name) + " SET " + sets + " WHERE " + quote(t.key.getName()) + "=?";
        SQLiteStatement st = compile(sql);
        try {
            bind(st, 1, cols, entity);
            st.bindLong(cols.size() + 1, t.keyValue(entity));
            st.executeUpdateDelete();
        } finally {
            st.close();
        }
    }

    /** Deletes the row with the entity's key. */
    public void delete(Object entity) {
        Table t = table(entity.getClass());
        String sql = "DELETE FROM " + quote(t.name) + " WHERE " + quote(t.key.getName()) + "=?";
        SQLiteStatement st = compile(sql);
        try {
            st.bindLong(1, t.keyValue(entity));
            st.executeUpdateDelete();
        } finally {
            st.close();
        }
    }

    public void deleteAll(Class<?> clazz) {
        Table t = table(clazz);
        exec("DELETE FROM " + quote(t.name));
    }

    public void deleteByWhere(Class<?> clazz, String where) {
        Table t = table(clazz);
        exec("DELETE FROM " + quote(t.name) + " WHERE " + where);
    }

    /** All rows, in the order they were inserted. */
    public <T> List<T> findAll(Class<T> clazz) {
        Table t = table(clazz);
        return query(clazz, t, "SELECT * FROM " + quote(t.name) + " ORDER BY rowid");
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
        Table t = table(clazz);
        return query(clazz, t, "SELECT * FROM " + quote(t.name) + " WHERE " + where + " ORDER BY rowid");
    }

    private <T> List<T> query(Class<T> clazz, Table t, String sql) {
        log(sql);
        List<T> result = new ArrayList<T>();
        Cursor c = db().rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
                T item = newInstance(clazz);
                for (Field f : t.fields) {
                    int i = c.getColumnIndex(f.getName());
                    if (i < 0 || c.isNull(i)) {
                        continue;
                    }
                    set(f, item, c, i);
                }
                result.add(item);
            }
        } finally {
            c.close();
        }
        return result;
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    private void exec(String sql) {
        log(sql);
        db().execSQL(sql);
    }

    private SQLiteStatement compile(String sql) {
        log(sql);
        return db().compileStatement(sql);
    }

    private void log(String sql) {
        if (debug) {
            Log.d(TAG, sql);
        }
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    /** The table of this class, created in the database the first time the class is used. */
    private synchronized Table table(Class<?> clazz) {
        Table t = tables.get(clazz);
        if (t == null) {
            t = new Table(clazz);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(t.name)).append(" (");
            sql.append(quote(t.key.getName())).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : t.fields) {
                if (f != t.key) {
                    sql.append(", ").append(quote(f.getName())).append(' ').append(sqlType(f.getType()));
                }
            }
            sql.append(')');
            exec(sql.toString());
            tables.put(clazz, t);
        }
        return t;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == float.class || type == double.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    private static boolean isStored(Field f) {
        int mod = f.getModifiers();
        if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
            return false;
        }
        Class<?> type = f.getType();
        return type == String.class || type == int.class || type == long.class || type == boolean.class
                || type == float.class || type == double.class;
    }

    private static void bind(SQLiteStatement st, int start, List<Field> cols, Object entity) {
        try {
            int i = start;
            for (Field f : cols) {
                Class<?> type = f.getType();
                if (type == String.class) {
                    String s = (String) f.get(entity);
                    if (s == null) {
                        st.bindNull(i);
                    } else {
                        st.bindString(i, s);
                    }
                } else if (type == int.class) {
                    st.bindLong(i, f.getInt(entity));
                } else if (type == long.class) {
                    st.bindLong(i, f.getLong(entity));
                } else if (type == boolean.class) {
                    st.bindLong(i, f.getBoolean(entity) ? 1 : 0);
                } else if (type == float.class) {
                    st.bindDouble(i, f.getFloat(entity));
                } else {
                    st.bindDouble(i, f.getDouble(entity));
                }
                i++;
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Field f, Object item, Cursor c, int i) {
        try {
            Class<?> type = f.getType();
            if (type == String.class) {
                f.set(item, c.getString(i));
            } else if (type == int.class) {
                f.setInt(item, c.getInt(i));
            } else if (type == long.class) {
                f.setLong(item, c.getLong(i));
            } else if (type == boolean.class) {
                f.setBoolean(item, c.getInt(i) != 0);
            } else if (type == float.class) {
                f.setFloat(item, c.getFloat(i));
            } else {
                f.setDouble(item, c.getDouble(i));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("FinalDb needs a no-argument constructor in " + clazz.getName(), e);
        }
    }

    /** The stored fields of one entity class and its key. */
    private static class Table {
        final String name;
        final List<Field> fields = new ArrayList<Field>();
        Field key;

        Table(Class<?> clazz) {
            name = clazz.getSimpleName().toLowerCase(java.util.Locale.US);
            Field named = null;
            for (Field f : clazz.getDeclaredFields()) {
                if (!isStored(f)) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
                if (f.isAnnotationPresent(Id.class)) {
                    key = f;
                } else if (f.getName().equals("id")) {
                    named = f;
                }
            }
            if (key == null) {
                key = named;
            }
            if (key == null || (key.getType() != int.class && key.getType() != long.class)) {
                throw new IllegalStateException(clazz.getName() + " has no int or long key field (@Id or \"id\")");
            }
        }

        long keyValue(Object entity) {
            try {
                return key.getType() == int.class ? key.getInt(entity) : key.getLong(entity);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        void setKey(Object entity, long value) {
            try {
                if (key.getType() == int.class) {
                    key.setInt(entity, (int) value);
                } else {
                    key.setLong(entity, value);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

/*
 * Maps entity classes to SQLite tables by reflection. tableOf builds and caches a TableInfo per
 * class (table name, id and columns). open issues CREATE TABLE IF NOT EXISTS the first time a
 * table is used by this instance. toValues turns fields into ContentValues for insert and update,
 * and query with fromCursor rebuilds entities through a no-argument constructor. Dates are stored
 * as epoch milliseconds and booleans as 1 or 0, both when writing and in WHERE arguments. Public
 * methods are synchronized on the instance. Failures are logged and thrown as MusicException.
 */
package com.baidu.music.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.music.common.database.annotation.ManyToOne;
import com.baidu.music.common.database.annotation.OneToMany;
import com.baidu.music.common.database.annotation.Table;
import com.baidu.music.common.database.annotation.Transient;
import com.baidu.music.common.database.exception.MusicException;
import com.baidu.music.common.database.table.Id;
import com.baidu.music.common.database.table.Property;
import com.baidu.music.common.utils.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <pre>
 * SQLite store of annotated entities (common.database.annotation): each entity class is a table,
 * made on first use, and each mapped field a column.
 * Mapped fields: the @Id field (else a field named "id" or "_id"), and every other field of a
 * simple type (String, numbers, boolean, Date) that is neither static, transient, @Transient nor
 * a relation (@ManyToOne, @OneToMany). A numeric id left unset is generated on save.
 * </pre>
 */
public class MusicDb {
    public static final String TAG = MusicDb.class.getSimpleName();

    private static final String DB_NAME = "music_db.db";
    /**
     * Version 1 with empty onCreate and onUpgrade: the schema comes only from the entity classes,
     * through createTableSql.
     */
    private static final int DB_VERSION = 1;

    private static MusicDb sInstance;

    private final Context mContext;

    private final SQLiteOpenHelper mHelper;

    /** Tables known to exist in this process. */
    private final Set<String> mCheckedTables = new HashSet<String>();

    /** Mapping of each entity class, built once. */
    private final Map<Class<?>, TableInfo> mTableInfos = new HashMap<Class<?>, TableInfo>();

    /**
     * The table of one entity class.
     */
    private static class TableInfo {
        String tableName;
        Id id;
        /** Every mapped column, the id first. */
        List<Property> properties = new ArrayList<Property>();
        Map<String, Property> byFieldName = new HashMap<String, Property>();
    }

    /**
     * The store of the application (one per application context), in its databases folder.
     */
    public static synchronized MusicDb create(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // A different application context replaces the instance, and with it the cached mappings
        // and the set of checked tables.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new MusicDb(appContext);
        }
        return sInstance;
    }

    private MusicDb(Context context) {
        mContext = context;
        mHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are made when their entity is first used.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Inserts the entity. A null Integer or Long id is set to the generated row id.
     */
    public synchronized void save(Object entity) {
        if (entity == null) {
            return;
        }
        TableInfo info = tableOf(entity.getClass());
        SQLiteDatabase db = open(info);
        // A generated id is left out of the insert, so AUTOINCREMENT assigns it. A set id is
        // inserted as given, and a duplicate one makes insert return -1, which throws below.
        ContentValues values = toValues(info, entity, !isGeneratedId(info, entity));
        long rowId = db.insert(info.tableName, null, values);
        if (rowId == -1) {
            throw fail("insert into " + info.tableName + " failed: " + entity);
        }
        // Checked again while the field still holds its null or 0. The new row id, e.g. 7, is then
        // written into the id field.
        if (isGeneratedId(info, entity)) {
            info.id.setValue(entity, rowId);
        }
    }

    /**
     * Writes every mapped field of the entity to the row with its id.
     */
    public synchronized void update(Object entity) {
        if (entity == null) {
            return;
        }
        TableInfo info = tableOf(entity.getClass());
        Object id = idOf(info, entity);
        SQLiteDatabase db = open(info);
        // false leaves the id out of the values, so an update never changes the primary key.
        ContentValues values = toValues(info, entity, false);
        // The affected-row count is not read: an id with no row updates nothing and raises no
        // error.
        db.update(info.tableName, values, quote(info.id.getColumn()) + "=?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Deletes the row with the entity's id. A null entity does nothing.
     */
    public synchronized void delete(Object entity) {
        if (entity == null) {
            return;
        }
        TableInfo info = tableOf(entity.getClass());
        Object id = idOf(info, entity);
        open(info).delete(info.tableName, quote(info.id.getColumn()) + "=?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Deletes the rows of the entity's table that match where (a SQL condition without "WHERE");
     * a null or empty where deletes every row.
     */
    public synchronized void deleteByWhere(Class<?> clazz, String where) {
        TableInfo info = tableOf(clazz);
        // where is handed to SQLite as raw SQL with no bind arguments, so any values in it must be
        // written as SQL literals.
        open(info).delete(info.tableName, isEmpty(where) ? null : where, null);
    }

    /**
     * The entity with this id, or null.
     */
    public synchronized <T> T findById(Object id, Class<T> clazz) {
        if (id == null) {
            return null;
        }
        TableInfo info = tableOf(clazz);
        List<T> list = query(info, clazz, quote(info.id.getColumn()) + "=?",
                new String[] { String.valueOf(toBindValue(id)) }, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Entities whose fields equal all the given values; keys are field names. A null value matches
     * a NULL column.
     */
    public synchronized <T> List<T> find(Class<T> clazz, Map<String, Object> properties) {
        TableInfo info = tableOf(clazz);
        if (properties == null || properties.isEmpty()) {
            return query(info, clazz, null, null, null);
        }
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            Property p = info.byFieldName.get(e.getKey());
            if (p == null) {
                // An unknown field name throws rather than being skipped, so a misspelled key
                // can't silently widen the match.
                throw fail("no column for field " + e.getKey() + " in " + clazz.getName());
            }
            if (where.length() > 0) {
                where.append(" AND ");
            }
            Object value = toBindValue(e.getValue());
            // Null needs IS NULL because "=?" never matches NULL in SQL. No bind argument is
            // added, which keeps args aligned with the remaining placeholders.
            if (value == null) {
                where.append(quote(p.getColumn())).append(" IS NULL");
            } else {
                where.append(quote(p.getColumn())).append("=?");
                // Example: {name="a", liked=true} gives "name"=? AND "liked"=? with args ["a",
                // "1"], in the map's iteration order.
                args.add(String.valueOf(value));
            }
        }
        return query(info, clazz, where.toString(), args.toArray(new String[args.size()]), null);
    }

    public synchronized <T> List<T> findAll(Class<T> clazz) {
        return query(tableOf(clazz), clazz, null, null, null);
    }

    /**
     * Every entity, ordered by orderBy (a SQL ORDER BY clause without the keywords).
     */
    public synchronized <T> List<T> findAll(Class<T> clazz, String orderBy) {
        return query(tableOf(clazz), clazz, null, null, orderBy);
    }

    private <T> List<T> query(TableInfo info, Class<T> clazz, String where, String[] args,
            String orderBy) {
        List<T> list = new ArrayList<T>();
        Cursor cursor = open(info).query(info.tableName, null, where, args, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(info, clazz, cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private <T> T fromCursor(TableInfo info, Class<T> clazz, Cursor cursor) {
        T entity = newInstance(clazz);
        for (Property p : info.properties) {
            int index = cursor.getColumnIndex(p.getColumn());
            // A mapped field with no column in the table keeps its constructor value. This
            // happens, for example, with a field added after the table was made, since CREATE
            // TABLE IF NOT EXISTS never adds columns.
            if (index < 0) {
                continue;
            }
            Object value;
            // Values are read by their stored SQLite type, so setValue is handed a Long for
            // INTEGER, a Double for REAL, and null for a NULL column.
            switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                value = cursor.getLong(index);
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                value = cursor.getDouble(index);
                break;
            case Cursor.FIELD_TYPE_STRING:
                value = cursor.getString(index);
                break;
            case Cursor.FIELD_TYPE_BLOB:
                value = cursor.getBlob(index);
                break;
            default:
                value = null;
                break;
            }
            p.setValue(entity, value);
        }
        return entity;
    }

    private ContentValues toValues(TableInfo info, Object entity, boolean withId) {
        ContentValues values = new ContentValues();
        for (Property p : info.properties) {
            if (p == info.id && !withId) {
                continue;
            }
            // Date and Boolean become long and int first, so they take the Long and Integer
            // branches.
            Object value = toBindValue(p.getValue(entity));
            String column = p.getColumn();
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof String) {
                values.put(column, (String) value);
            } else if (value instanceof Long) {
                values.put(column, (Long) value);
            } else if (value instanceof Integer) {
                values.put(column, (Integer) value);
            } else if (value instanceof Short) {
                values.put(column, (Short) value);
            } else if (value instanceof Float) {
                values.put(column, (Float) value);
            } else if (value instanceof Double) {
                values.put(column, (Double) value);
            } else {
                values.put(column, value.toString());
            }
        }
        return values;
    }

    /**
     * An Integer or Long id that is null, or an int or long id that is 0, is left to the database.
     */
    private boolean isGeneratedId(TableInfo info, Object entity) {
        Class<?> type = info.id.getDataType();
        Object value = info.id.getValue(entity);
        // Boxed ids use null as "unset" and primitive ids use 0, so an entity can't be saved with
        // a primitive id of 0 itself.
        if (type == Integer.class || type == Long.class) {
            return value == null;
        }
        if (type == int.class || type == long.class) {
            return ((Number) value).longValue() == 0;
        }
        // Any other id type, such as String, is never generated and must be set before save.
        return false;
    }

    private Object idOf(TableInfo info, Object entity) {
        Object id = info.id.getValue(entity);
        // update and delete find the row by id, so a null id throws. A primitive 0 passes and
        // matches no row unless one has id 0.
        if (id == null) {
            throw fail("entity without id: " + entity);
        }
        return id;
    }

    private static Object toBindValue(Object value) {
        if (value instanceof Date) {
            // Milliseconds since the epoch, which fromCursor later hands back as a Long.
            return ((Date) value).getTime();
        }
        if (value instanceof Boolean) {
            // true binds 1 and false binds 0, matching the INTEGER column.
            return ((Boolean) value) ? 1 : 0;
        }
        return value;
    }

    private <T> T newInstance(Class<T> clazz) {
        try {
            // setAccessible lets a private no-argument constructor work. A class without one fails
            // here with MusicException.
            java.lang.reflect.Constructor<T> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            LogUtil.e(TAG, "cannot create " + clazz.getName(), e);
            throw new MusicException();
        }
    }

    /**
     * Opens the database and makes the entity's table if it is not there yet.
     */
    private SQLiteDatabase open(TableInfo info) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // The CREATE statement runs once per table per instance. IF NOT EXISTS makes it harmless
        // when the table is already in the file.
        if (!mCheckedTables.contains(info.tableName)) {
            db.execSQL(createTableSql(info));
            mCheckedTables.add(info.tableName);
        }
        return db;
    }

    private String createTableSql(TableInfo info) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append(quote(info.tableName)).append(" (");
        for (Property p : info.properties) {
            // Every column except the id is preceded by a comma, which relies on tableOf adding
            // the id first.
            if (p != info.id) {
                sql.append(", ");
            }
            sql.append(quote(p.getColumn())).append(' ').append(sqlType(p.getDataType()));
            if (p == info.id) {
                sql.append(" PRIMARY KEY");
                if (p.getDataType() == Integer.class || p.getDataType() == Long.class
                        || p.getDataType() == int.class || p.getDataType() == long.class) {
                    // Example: @Table(name="Song") with Long id, String title and Date added gives
                    // CREATE TABLE IF NOT EXISTS "Song" ("id" INTEGER PRIMARY KEY AUTOINCREMENT,
                    // "title" TEXT, "added" INTEGER).
                    sql.append(" AUTOINCREMENT");
                }
            } else if (!isEmpty(p.getDefaultValue())) {
                // The annotation's default is written as given, e.g. 'guest' or 0.
                sql.append(" DEFAULT ").append(p.getDefaultValue());
            }
        }
        sql.append(")");
        LogUtil.d(TAG, sql.toString());
        return sql.toString();
    }

    /**
     * Strings map to TEXT, floating types to REAL, and every other mapped type (integers, boolean,
     * Date) to INTEGER.
     */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == float.class || type == Float.class || type == double.class
                || type == Double.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    private synchronized TableInfo tableOf(Class<?> clazz) {
        TableInfo info = mTableInfos.get(clazz);
        if (info != null) {
            return info;
        }
        info = new TableInfo();
        Table table = clazz.getAnnotation(Table.class);
        info.tableName = (table != null && !isEmpty(table.name())) ? table.name()
                : clazz.getName().replace('.', '_');

        List<Field> fields = new ArrayList<Field>();
        // Walks up the hierarchy, stopping before Object, so inherited fields are mapped too.
        // Subclass fields come first.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                fields.add(f);
            }
        }
        Field idField = null;
        // The first @Id found wins, searching the class before its superclasses. Only when there
        // is none does a field named id or _id serve.
        for (Field f : fields) {
            if (f.isAnnotationPresent(com.baidu.music.common.database.annotation.Id.class)) {
                idField = f;
                break;
            }
        }
        if (idField == null) {
            for (Field f : fields) {
                if ("id".equals(f.getName()) || "_id".equals(f.getName())) {
                    idField = f;
                    break;
                }
            }
        }
        if (idField == null) {
            throw fail(clazz.getName() + " has no @Id field");
        }
        Id id = new Id();
        id.setField(idField);
        id.setFieldName(idField.getName());
        com.baidu.music.common.database.annotation.Id idAnnotation = idField
                .getAnnotation(com.baidu.music.common.database.annotation.Id.class);
        id.setColumn(idAnnotation != null && !isEmpty(idAnnotation.column()) ? idAnnotation.column()
                : idField.getName());
        info.id = id;
        info.properties.add(id);
        info.byFieldName.put(id.getFieldName(), id);

        for (Field f : fields) {
            if (f == idField || !isMapped(f)) {
                continue;
            }
            Property p = new Property();
            p.setField(f);
            p.setFieldName(f.getName());
            com.baidu.music.common.database.annotation.Property annotation = f
                    .getAnnotation(com.baidu.music.common.database.annotation.Property.class);
            String column = f.getName();
            if (annotation != null) {
                if (!isEmpty(annotation.column())) {
                    column = annotation.column();
                }
                // The default value is stored even when empty. createTableSql skips an empty one.
                p.setDefaultValue(annotation.defaultValue());
            }
            p.setColumn(column);
            info.properties.add(p);
            info.byFieldName.put(p.getFieldName(), p);
        }
        // The mapping is cached only once fully built, so a class that fails to map throws again
        // on every use.
        mTableInfos.put(clazz, info);
        return info;
    }

    private static boolean isMapped(Field f) {
        int modifiers = f.getModifiers();
        // Synthetic fields, such as an inner class's reference to its outer instance, are never
        // stored.
        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || f.isSynthetic()) {
            return false;
        }
        if (f.isAnnotationPresent(Transient.class) || f.isAnnotationPresent(ManyToOne.class)
                || f.isAnnotationPresent(OneToMany.class)) {
            return false;
        }
        Class<?> t = f.getType();
        // && binds tighter than ||, so primitives count except char and byte. Boxed Character and
        // Byte are not listed either, so such fields are not stored.
        return t == String.class || t == Date.class || t.isPrimitive() && t != char.class
                && t != byte.class || t == Integer.class || t == Long.class || t == Short.class
                || t == Float.class || t == Double.class || t == Boolean.class;
    }

    private static MusicException fail(String message) {
        LogUtil.e(TAG, message);
        // Returns rather than throws, so call sites read throw fail(...) and show the exit
        // plainly.
        return new MusicException();
    }

    private static String quote(String name) {
        // Double quotes make each name an SQLite identifier, so a column named like a keyword,
        // such as order, still works.
        return "\"" + name + "\"";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}

package io.realm;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Realm (not served): a small object store kept in the app's files. Each model class
 * is a table in its own JSON file in the files directory, "<configuration file name>.<class
 * name>.json", holding one object per row with the model's own non-static fields (those of
 * RealmObject excluded), read and written by reflection. Objects read from or copied into a Realm
 * are detached copies that know their row; changes are made inside executeTransaction, which holds
 * a process-wide lock and writes the tables it changed when the transaction returns, or drops the
 * changes when it throws.
 */
public final class Realm {
    private static final Object LOCK = new Object();
    private static Context appContext;
    private static RealmConfiguration defaultConfiguration;

    private final File directory;
    private final String fileName;
    private Map<Class<?>, JSONArray> transaction;
    private boolean closed;

    private Realm(File directory, String fileName) {
        this.directory = directory;
        this.fileName = fileName;
    }

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (appContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm.");
        }
        RealmConfiguration configuration = defaultConfiguration != null
                ? defaultConfiguration : new RealmConfiguration.Builder().build();
        return new Realm(appContext.getFilesDir(), configuration.fileName);
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<E>(this, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        if (this.transaction != null) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        synchronized (LOCK) {
            this.transaction = new HashMap<Class<?>, JSONArray>();
            try {
                transaction.execute(this);
                for (Map.Entry<Class<?>, JSONArray> table : this.transaction.entrySet()) {
                    File file = tableFile(table.getKey());
                    try {
                        Files.write(file.toPath(), table.getValue().toString().getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        throw new IllegalStateException("Cannot write " + file, e);
                    }
                }
            } finally {
                this.transaction = null;
            }
        }
    }

    /** Adds a row made from the object's fields and returns the stored copy. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        @SuppressWarnings("unchecked")
        Class<E> clazz = (Class<E>) object.getClass();
        JSONObject row = new JSONObject();
        try {
            for (Field field : fields(clazz)) {
                Object value = field.get(object);
                row.put(field.getName(), value == null ? JSONObject.NULL : value);
            }
        } catch (IllegalAccessException | JSONException e) {
            throw new IllegalArgumentException("Cannot store " + clazz.getName(), e);
        }
        table(clazz).put(row);
        return stored(clazz, row);
    }

    public void close() {
        closed = true;
    }

    void delete(RealmObject object) {
        checkInTransaction();
        JSONArray table = table(object.getClass());
        for (int i = 0; i < table.length(); i++) {
            if (table.optJSONObject(i).toString().equals(object.row)) {
                table.remove(i);
                object.realm = null;
                return;
            }
        }
        throw new IllegalStateException("The object is no longer in the Realm.");
    }

    /** The rows of the class's table: the transaction's working copy, or as the file holds them now. */
    JSONArray table(Class<?> clazz) {
        synchronized (LOCK) {
            JSONArray table = transaction != null ? transaction.get(clazz) : null;
            if (table == null) {
                File file = tableFile(clazz);
                try {
                    table = file.isFile()
                            ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                            : new JSONArray();
                } catch (IOException | JSONException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
                if (transaction != null) {
                    transaction.put(clazz, table);
                }
            }
            return table;
        }
    }

    /** A new object of the class holding the row's values, tied to the row. */
    <E extends RealmObject> E stored(Class<E> clazz, JSONObject row) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            E object = constructor.newInstance();
            for (Field field : fields(clazz)) {
                if (!row.has(field.getName())) {
                    continue;
                }
                Object value = row.isNull(field.getName()) ? null : row.get(field.getName());
                Class<?> type = field.getType();
                if (value instanceof Number) {
                    Number number = (Number) value;
                    if (type == long.class || type == Long.class) {
                        value = number.longValue();
                    } else if (type == int.class || type == Integer.class) {
                        value = number.intValue();
                    } else if (type == double.class || type == Double.class) {
                        value = number.doubleValue();
                    } else if (type == float.class || type == Float.class) {
                        value = number.floatValue();
                    }
                }
                if (value != null || !type.isPrimitive()) {
                    field.set(object, value);
                }
            }
            object.realm = this;
            object.row = row.toString();
            return object;
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException("Cannot read " + clazz.getName() + " from the Realm", e);
        }
    }

    /** The stored fields of a model class: its own and its superclasses' up to RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private File tableFile(Class<?> clazz) {
        return new File(directory, fileName + "." + clazz.getName() + ".json");
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (transaction == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}

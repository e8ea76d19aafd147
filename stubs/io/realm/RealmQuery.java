package io.realm;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm (not served): a query over one model class's table; all its conditions must
 * hold. A condition on a field the class does not store as a String is refused, as Realm does,
 * with IllegalArgumentException.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<String[]> conditions = new ArrayList<String[]>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        for (Field field : Realm.fields(clazz)) {
            if (field.getName().equals(fieldName)) {
                if (field.getType() != String.class) {
                    throw new IllegalArgumentException("Field '" + fieldName + "' of " + clazz.getSimpleName()
                            + " is not a String.");
                }
                conditions.add(new String[]{fieldName, value});
                return this;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                + clazz.getSimpleName() + "'.");
    }

    /** The first row, in stored order, that meets every condition; null when none does. */
    public E findFirst() {
        JSONArray table = realm.table(clazz);
        rows:
        for (int i = 0; i < table.length(); i++) {
            JSONObject row = table.optJSONObject(i);
            for (String[] condition : conditions) {
                Object stored = row.isNull(condition[0]) ? null : row.opt(condition[0]);
                if (condition[1] == null ? stored != null : !condition[1].equals(stored)) {
                    continue rows;
                }
            }
            return realm.stored(clazz, row);
        }
        return null;
    }
}

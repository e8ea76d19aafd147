/*
 * A Realm-stored record holding a name and a long value. The empty constructor exists for Realm to
 * create instances, and the other constructor fills both fields.
 */
package mobi.zalmelin.iwp.model;

import io.realm.RealmObject;

public class IwpRecord extends RealmObject {
    private long   value;   //數值
    private String name;

    public long getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public IwpRecord() {
    }

    public IwpRecord(String name, long value) {
        setName(name);
        setValue(value);
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;
    }
}

/*
 * Reads one database path for a test by adding a single-value listener that stores its snapshot in
 * a one-element array, then idling the main looper so the callback runs before the method returns.
 */
package mobi.zalmelin.iwp;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.shadows.ShadowLooper;

/** Reads the database stand-in's tree as a test checks it: once, after the main looper has run. */
public final class TestDatabase {
    private TestDatabase() {
    }

    public static DataSnapshot snapshot(String path) {
        // A one-element array lets the anonymous listener hand back its result; the entry stays
        // null if no callback ran or onCancelled fired.
        final DataSnapshot[] value = {null};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Runs the queued main-looper tasks so the listener's callback can fill value[0] before it
        // is read.
        ShadowLooper.idleMainLooper();
        return value[0];
    }

    public static Object read(String path) {
        // Throws NullPointerException when no snapshot arrived.
        return snapshot(path).getValue();
    }
}

/*
 * Reads one highlight event through a lazily created, process-wide instance. registerCallback
 * builds a query that orders v1/highlight_events by EXPIRED and keeps only the last child, then
 * reads it once. The result goes to the given EventCallback on data, and onRetrieveFailed is
 * called when the read is cancelled.
 */
package mobi.zalmelin.iwpbn.sdk;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwpbn.sdk.model.HighLightEvent;

/**
 * Reads the current highlight event from the backend database: of v1/highlight_events, the one
 * that expires last. Each registered callback is answered once, with null when there is none.
 */
public class EventManager {
    public interface EventCallback {
        void onRetrieveHLEventInfo(HighLightEvent event);
        void onRetrieveFailed();
    }

    private static EventManager instance;

    /**
     * Synchronized, so first calls racing on several threads still create a single instance.
     */
    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    /**
     * Not a lasting registration: each call starts a fresh single-value read, so the callback
     * hears once per call.
     */
    public void registerCallback(final EventCallback callback) {
        IwpBackendMgr.getDatabase().getReference().child("v1").child("highlight_events")
                .orderByChild("EXPIRED").limitToLast(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Stays null when the query returns no children; limitToLast(1) leaves at
                        // most one child, so the loop assigns at most once.
                        HighLightEvent event = null;
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            event = child.getValue(HighLightEvent.class);
                            // The key comes from the snapshot, overwriting any ID read from the
                            // stored value.
                            event.ID = child.getKey();
                        }
                        callback.onRetrieveHLEventInfo(event);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        LogUtils.logError("EventManager", "highlight event failure! databaseError," + databaseError.toString());
                        callback.onRetrieveFailed();
                    }
                });
    }
}

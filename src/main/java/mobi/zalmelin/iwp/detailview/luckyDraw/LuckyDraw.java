/*
 * Reads and changes a lucky-draw event in the Firebase Realtime Database. check reads one number.
 * draw rewrites the whole event node inside a transaction, so members drawing at the same time
 * cannot take the same serial. The transaction handler keeps the tickets won and the error from
 * its latest run, and onComplete turns them into callbacks.
 */
package mobi.zalmelin.iwp.detailview.luckyDraw;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.model.DrawResult;
import mobi.zalmelin.iwpbn.sdk.model.PrizeInfo;

/**
 * The lottery of an event, v1/lucky_draws/<event>: prize_pool/<prize id> holds a prize and
 * serials/<serial> for each one left, members/<member id>/draws_left the draws a member may still
 * make, records/<member id>/<serial> what they won. A member is a signed-in user, named by uid.
 */
public class LuckyDraw {
    public enum DrawError {
        /**
         * NETWORK stands for any database error reported on completion; the other two are decided
         * inside the transaction.
         */
        NO_LOTTERY_LEFT, NO_PRIZE_POOL, NETWORK
    }

    public interface AllowCallback {
        void onAllowed(int count);
    }

    public interface DrawCallback {
        void onPrize(DrawResult drawResult);

        void onFinished();

        void onError(DrawError error);
    }

    private static DatabaseReference event(String eventId) {
        return IwpBackendMgr.getDatabase().getReference().child("v1").child("lucky_draws").child(eventId);
    }

    /**
     * Answers with the member's draws left; 0 without an event or a member.
     */
    public static void check(Context context, String eventId, String memberId, final AllowCallback callback) {
        // Missing ids answer at once with 0, on the caller's thread, before any database call.
        if (eventId == null || memberId == null) {
            callback.onAllowed(0);
            return;
        }
        event(eventId).child("members").child(memberId).child("draws_left").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node reads as null and counts as 0 draws.
                Long left = dataSnapshot.getValue(Long.class);
                callback.onAllowed(left == null ? 0 : left.intValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read reports 0, the same answer as no draws left.
                callback.onAllowed(0);
            }
        });
    }

    /**
     * Makes redeemPoints draws, at most the member's draws left, in one transaction. Each takes a
     * random serial from the pool and records it; onPrize comes for each, then onFinished. Without
     * draws left or serials nothing changes and onError tells which.
     */
    @SuppressWarnings("unchecked")
    public static void draw(String eventId, final String memberId, final int redeemPoints, final DrawCallback callback) {
        event(eventId).runTransaction(new Transaction.Handler() {
            // These live on the handler because doTransaction can run several times; onComplete
            // reads what the last run left.
            private final ArrayList<String[]> won = new ArrayList<>();
            private DrawError error;

            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Reset on each run, because Firebase reruns doTransaction when the server data
                // differs from the data it ran on, and an earlier run's tickets must not be
                // reported.
                won.clear();
                error = null;
                // A null value becomes an empty map, so that run ends with NO_LOTTERY_LEFT and
                // writes nothing.
                Map<String, Object> event = mutableData.getValue(Map.class);
                if (event == null) {
                    event = new HashMap<>();
                }
                Map<String, Object> member = child(child(event, "members"), memberId);
                Map<String, Object> pool = child(event, "prize_pool");
                // Any Number is accepted, because the database may return a Long or a Double; any
                // other value counts as 0.
                long left = member.get("draws_left") instanceof Number ? ((Number) member.get("draws_left")).longValue() : 0;
                // Tickets: {serial, prize id} for every serial left in the pool.
                ArrayList<String[]> tickets = new ArrayList<>();
                // Pool entries that are not maps are skipped, and a prize without serials adds no
                // tickets.
                for (Map.Entry<String, Object> prize : pool.entrySet()) {
                    if (prize.getValue() instanceof Map) {
                        for (String serial : child((Map<String, Object>) prize.getValue(), "serials").keySet()) {
                            tickets.add(new String[]{serial, prize.getKey()});
                        }
                    }
                }
                if (left <= 0) {
                    error = DrawError.NO_LOTTERY_LEFT;
                } else if (tickets.isEmpty()) {
                    error = DrawError.NO_PRIZE_POOL;
                } else {
                    Random random = new Random();
                    Map<String, Object> records = child(child(event, "records"), memberId);
                    // Stops at whichever runs out first. Example: redeemPoints 5, draws_left 3 and
                    // 10 tickets give 3 draws and draws_left 0; redeemPoints 5, draws_left 10 and
                    // 2 tickets give 2 draws and draws_left 8.
                    for (int i = 0; i < redeemPoints && left > 0 && !tickets.isEmpty(); i++, left--) {
                        // Removing the ticket from the list keeps one run from picking the same
                        // serial twice.
                        String[] ticket = tickets.remove(random.nextInt(tickets.size()));
                        Map<String, Object> prize = (Map<String, Object>) pool.get(ticket[1]);
                        child(prize, "serials").remove(ticket[0]);
                        Map<String, Object> record = new HashMap<>();
                        record.put("received_time", System.currentTimeMillis());
                        record.put("prize_name", prize.get("name"));
                        // prize_id holds the serial and prize_prize_id the prize's key in the
                        // pool; the record itself is keyed by the serial.
                        record.put("prize_id", ticket[0]);
                        record.put("prize_prize_id", ticket[1]);
                        records.put(ticket[0], record);
                        won.add(ticket);
                    }
                    member.put("draws_left", left);
                    // The whole event map is written back, including any members or records maps
                    // that child() created.
                    mutableData.setValue(event);
                }
                // Success is returned even when error is set and nothing changed, so the unchanged
                // data commits rather than the transaction aborting.
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // A database error takes precedence over the draw error. Returning here means
                // callers get either onError, or the prizes followed by onFinished.
                if (databaseError != null || error != null) {
                    callback.onError(databaseError != null ? DrawError.NETWORK : error);
                    return;
                }
                for (String[] ticket : won) {
                    DrawResult result = new DrawResult();
                    result.id = ticket[0];
                    result.prize_id = ticket[1];
                    // Prize details come from the committed snapshot; only the serial key was
                    // removed, so the prize's other fields are still there.
                    result.prizeInfo = dataSnapshot.child("prize_pool").child(ticket[1]).getValue(PrizeInfo.class);
                    callback.onPrize(result);
                }
                callback.onFinished();
            }
        });
    }

    /** The map under key, put in place when it is missing. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> child(Map<String, Object> parent, String key) {
        // A non-map value stored under key is also replaced by an empty map, so callers can always
        // write into the result.
        if (!(parent.get(key) instanceof Map)) {
            parent.put(key, new HashMap<String, Object>());
        }
        return (Map<String, Object>) parent.get(key);
    }
}

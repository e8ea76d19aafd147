/*
 * Runs lucky draws against the seeded events under v1/lucky_draws, both through LuckyDrawActivity
 * and by calling LuckyDraw.draw directly with a DrawCallback. The activity takes the member from
 * the IWPID extra and the event from eventID. When the member has a draw left it draws on opening
 * and shows the prize, its serial and the member's records; with none left it shows only the
 * records. The tests also check the database: the drawn serial leaves the prize pool, draws_left
 * goes down and a record is added.
 */
package mobi.zalmelin.iwp.detailview.luckyDraw;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.model.DrawResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static mobi.zalmelin.iwp.TestDatabase.read;

/** The lucky draw of the seeded events (v1/lucky_draws), with a draw left and with none. */
@RunWith(RobolectricTestRunner.class)
public class LuckyDrawActivityTest {
    private static final String EVENT = "v1/lucky_draws/spring_draw/";
    /** The uid the Google sign-in stand-in gives to lucky_token. */
    private static final String LUCKY_UID = "da3f6e63d63894c43d843e65179e";
    private static final String CODE_PREFIX = "Your badge code: ";
    private final Application app = RuntimeEnvironment.getApplication();

    private static String signIn(String token) {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null));
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * The member's ID goes into the IWPID extra; the activity uses it as the member key under the
     * event.
     */
    private static LuckyDrawActivity open(String memberId) {
        Intent intent = new Intent().putExtra("IWPID", memberId).putExtra("eventID", "spring_draw");
        LuckyDrawActivity activity = Robolectric.buildActivity(LuckyDrawActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }


    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void aDrawLeftWinsAPrizeFromThePoolWithItsCopyActionAndRecord() {
        String uid = signIn("lucky_token");
        LuckyDrawActivity activity = open(uid);
        View screen = activity.getWindow().getDecorView();

        assertEquals("Spring lucky draw", text(screen, R.id.title));
        assertEquals(app.getString(R.string.luckydraw_done), text(screen, R.id.txtStatus));
        assertEquals("抽獎結果  Gold badge", text(screen, R.id.txtDrawResult));
        String description = text(screen, R.id.txtPrizeDescription);
        // The serial begins with BADGE-000 and is as long as BADGE-0001. It is cut from just after
        // the prefix so it can be checked against the pool and the clipboard.
        assertTrue(description, description.startsWith(CODE_PREFIX + "BADGE-000"));
        String serial = description.substring(CODE_PREFIX.length(), CODE_PREFIX.length() + "BADGE-0001".length());
        // The drawn serial has been removed from the prize pool.
        assertNull(read(EVENT + "prize_pool/p_badge/serials/" + serial));
        // The member's single draw has been used up.
        assertEquals(0L, read(EVENT + "members/" + uid + "/draws_left"));

        // The prize's first button copies the serial to the clipboard and opens the prize's link.
        activity.findViewById(R.id.btnPrizeButton1).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(serial, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("http://localhost:8089/badge", shadowOf(activity).getNextStartedActivity().getDataString());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.records).getVisibility());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recordList)).getAdapter().getItemCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void withNoDrawLeftItSaysSoAndARecordExpandsToItsPrize() {
        LuckyDrawActivity activity = open(signIn("drawn_token"));
        assertEquals(app.getString(R.string.luckydraw_already_drawn), text(activity.getWindow().getDecorView(), R.id.txtStatus));
        assertEquals(View.GONE, activity.findViewById(R.id.drawResult).getVisibility());

        RecyclerView list = activity.findViewById(R.id.recordList);
        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(1, adapter.getItemCount());
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 0);
        View row = holder.itemView;
        // The row fills the list's width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, row.getLayoutParams().width);
        assertEquals("中獎序號: BADGE-0000", text(row, R.id.txtID));
        assertEquals(View.GONE, row.findViewById(R.id.details).getVisibility());

        // The row is bound again after the tap so that its expanded state is applied before the
        // check.
        row.findViewById(R.id.showDetails).performClick();
        ShadowLooper.idleMainLooper();
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.details).getVisibility());
        assertTrue(text(row, R.id.txtPrizeDescription).startsWith(CODE_PREFIX + "BADGE-0000"));
    }

    /** The user leaves while the draw runs; it then wins a virtual prize with a web icon. */
    @Test
    public void aDrawEndingAfterTheScreenClosedChangesNothingOnIt() {
        // Writes a second event, late_draw, next to the seeded ones: one draw for member_late and
        // a single virtual prize with one serial.
        Map<String, Object> event = new HashMap<>();
        event.put("members/member_late/draws_left", 1);
        event.put("prize_pool/p_app/name", "Game gift");
        event.put("prize_pool/p_app/desc", "A gift.");
        event.put("prize_pool/p_app/is_virtual_prize", true);
        event.put("prize_pool/p_app/app_icon", "http://localhost:8089/game.png");
        event.put("prize_pool/p_app/serials/GIFT-1", true);
        IwpBackendMgr.getDatabase().getReference("v1/lucky_draws/late_draw").updateChildren(event);
        Intent intent = new Intent().putExtra("IWPID", "member_late").putExtra("eventID", "late_draw");
        // Only create() is run, and the main looper is then stepped one task at a time, so the
        // test can stop partway through the draw.
        ActivityController<LuckyDrawActivity> controller = Robolectric.buildActivity(LuckyDrawActivity.class, intent).create();
        TextView status = controller.get().findViewById(R.id.txtStatus);
        // Runs one queued task at a time until the status reads drawing or the queue is empty,
        // leaving the draw in progress.
        while (!status.getText().toString().equals(app.getString(R.string.luckydraw_drawing))
                && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(app.getString(R.string.luckydraw_drawing), status.getText().toString());

        // The activity is destroyed before the draw's answer is delivered. After the looper
        // drains, the result panel must still be hidden.
        controller.destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, controller.get().findViewById(R.id.drawResult).getVisibility());
    }

    /** A draw takes no more than the draws left; without draws or prizes it changes nothing. */
    @Test
    public void drawsStopAtTheDrawsLeftAndErrorsChangeNothing() {
        final List<Object> answers = new ArrayList<>();
        LuckyDraw.DrawCallback callback = new LuckyDraw.DrawCallback() {
            @Override
            public void onPrize(DrawResult drawResult) {
                answers.add(drawResult.prize_id);
            }

            @Override
            public void onFinished() {
                answers.add("finished");
            }

            @Override
            public void onError(LuckyDraw.DrawError error) {
                answers.add(error);
            }
        };
        // Three calls: member_greedy asks for 3 draws and then 1 more, and LUCKY_UID draws from
        // empty_draw, which has no prize pool.
        LuckyDraw.draw("spring_draw", "member_greedy", 3, callback);
        LuckyDraw.draw("spring_draw", "member_greedy", 1, callback);
        LuckyDraw.draw("empty_draw", LUCKY_UID, 1, callback);
        ShadowLooper.idleMainLooper();

        // Worked through: member_greedy has one draw left, so asking for 3 gives one p_badge prize
        // and then finished. The next call finds 0 left and reports NO_LOTTERY_LEFT, and
        // empty_draw reports NO_PRIZE_POOL. The list expects the answers in call order.
        assertEquals(Arrays.<Object>asList("p_badge", "finished", LuckyDraw.DrawError.NO_LOTTERY_LEFT,
                LuckyDraw.DrawError.NO_PRIZE_POOL), answers);
        assertEquals(0L, read(EVENT + "members/member_greedy/draws_left"));
        // Only one record was written, matching the single draw actually taken.
        assertEquals(1, ((Map<?, ?>) read(EVENT + "records/member_greedy")).size());
        // The failed draw left this member's count at 1.
        assertEquals(1L, read("v1/lucky_draws/empty_draw/members/" + LUCKY_UID + "/draws_left"));
    }
}

/*
 * Runs a lucky draw for one event and shows the outcome together with the member's past prize
 * records. onCreate reads the member and event ids from the intent, loads the event title and
 * cover, and asks LuckyDraw.check how many draws are allowed. A count of zero goes straight to the
 * record list; any other count runs startDraw. A draw leaves its result in the prize field and the
 * prizeInfoMap cache, after which showResult fills the result panel and loadRecords fills a
 * RecyclerView of past records. showPrize fills prize views for both the result panel and each
 * expanded record row.
 */
package mobi.zalmelin.iwp.detailview.luckyDraw;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import mobi.zalmelin.common_module.utils.Slog;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.utils.HtmlUtils;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.model.DrawRecord;
import mobi.zalmelin.iwpbn.sdk.model.DrawResult;
import mobi.zalmelin.iwpbn.sdk.model.PrizeInfo;

public class LuckyDrawActivity extends AppCompatActivity {

    String eventId;
    /**
     * Result of the current draw; null means nothing was won. startDraw resets it, onPrize sets
     * it, and onFinished and showResult read it.
     */
    DrawResult prize;

    RecordAdapter adapter;
    View drawResultView, recordsView;
    ImageView coverImage;
    TextView statusText, titleText, drawResultText;
    TextView prizeDescriptionText, prizeDescription2Text;
    Button prizeButton;
    View appDownloadSection;
    ImageView appIcon;
    TextView appDownloadText;
    RecyclerView recordList;

    /**
     * Built with the looper of the thread creating the activity, so timeoutRunnable runs on that
     * thread.
     */
    Handler handler = new Handler();
    // Logs a timeout event when the draw has not finished in time
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            FirebaseAnalytics.getInstance(LuckyDrawActivity.this).logEvent("start_drawing_lottery_timeout", null);
        }
    };

    /**
     * Prize details keyed by prize id. onPrize stores the drawn prize here, and record rows look
     * up their prize_prize_id before fetching from the backend.
     */
    HashMap<String, PrizeInfo> prizeInfoMap = new HashMap<>();

    /**
     * The adapter reads this field directly, so updateRecords replaces it before notifying.
     */
    ArrayList<DrawRecord> records = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Member id passed to the allowance check and the draw; it is final so the check callback
        // can capture it.
        final String memberId = getIntent().getStringExtra("IWPID");

        eventId = getIntent().getStringExtra("eventID");

        setContentView(R.layout.lucky_draw_activity);
        coverImage = findViewById(R.id.imgCover);
        titleText = findViewById(R.id.title);
        drawResultView = findViewById(R.id.drawResult);
        recordsView = findViewById(R.id.records);
        statusText = findViewById(R.id.txtStatus);
        // The result panel and record list stay hidden until a draw finishes or a non-empty record
        // list arrives.
        drawResultView.setVisibility(View.GONE);
        recordsView.setVisibility(View.GONE);

        drawResultText = findViewById(R.id.txtDrawResult);
        prizeDescriptionText = findViewById(R.id.txtPrizeDescription);
        prizeDescription2Text = findViewById(R.id.txtPrizeDescription2);
        prizeButton = findViewById(R.id.btnPrizeButton1);

        appDownloadSection = findViewById(R.id.appDownloadSection);
        appIcon = findViewById(R.id.imgAppIcon);
        appDownloadText = findViewById(R.id.txtAppDownload);

        recordList = findViewById(R.id.recordList);
        // Nested scrolling is off so the record list scrolls with its enclosing parent rather than
        // on its own.
        recordList.setNestedScrollingEnabled(false);
        statusText.setText(R.string.luckydraw_connecting);
        // Title and cover load on their own, independent of the draw check below. Each callback
        // skips UI work once the activity is finishing or destroyed.
        IwpBackendMgr.getInstance().loadDetail(eventId, new IwpBackendMgr.DetailListener() {
            @Override
            public void onEmpty() {

            }

            @Override
            public void onTitle(String title) {
                if (!(isFinishing() || isDestroyed()))
                    titleText.setText(HtmlUtils.toSpanned(title));
            }

            @Override
            public void onCover(String cover) {
                if (!(isFinishing() || isDestroyed()))
                    Glide.with(LuckyDrawActivity.this)
                        .load(cover)
                        .into(coverImage);
            }
        });

        LuckyDraw.check(this, eventId, memberId, new LuckyDraw.AllowCallback() {
            @Override
            public void onAllowed(int count) {
                Slog.i("Lucky", "onAllowLuckyDraw count=" + count);

                if ((isFinishing() || isDestroyed()))
                    return;

                // A count of 0 means no draw is left, so only the history is shown; any other
                // count starts a draw with that count.
                if (count == 0) {
                    statusText.setText(R.string.luckydraw_already_drawn);
                    loadRecords();
                } else
                    startDraw(memberId, count);
            }
        });
    }

    /**
     * The second argument is the allowance count from LuckyDraw.check, passed on to LuckyDraw.draw
     * unchanged.
     */
    private void startDraw(final String memberId, final int redeemPoints) {
        statusText.setText(R.string.luckydraw_drawing);
        // Clearing prize first keeps a result from an earlier draw from being shown as this one's.
        prize = null;
        FirebaseAnalytics.getInstance(LuckyDrawActivity.this).logEvent("start_drawing_lottery", null);

        // Fires after 10000 ms (10 seconds) only if neither onFinished nor onError has removed it
        // by then. It only logs; the draw keeps going.
        handler.postDelayed(timeoutRunnable, 10000);

        LuckyDraw.draw(eventId, memberId, redeemPoints, new LuckyDraw.DrawCallback() {
            @Override
            public void onPrize(DrawResult drawResult) {
                prize = drawResult;
                // Caching the info lets the new record row expand without a backend fetch,
                // provided its prize_prize_id equals this prize_id.
                prizeInfoMap.put(drawResult.prize_id, drawResult.prizeInfo);
            }

            @Override
            public void onFinished() {
                handler.removeCallbacks(timeoutRunnable);
                // The outcome is logged before the finishing check, so analytics count draws whose
                // activity has already closed.
                if (prize != null) {
                    FirebaseAnalytics.getInstance(LuckyDrawActivity.this).logEvent("start_drawing_lottery_bingo", null);
                } else {
                    FirebaseAnalytics.getInstance(LuckyDrawActivity.this).logEvent("start_drawing_lottery_noluck", null);
                }
                // The result may come after the activity closed, when Glide refuses its icon.
                if (isFinishing() || isDestroyed())
                    return;
                showResult();
                loadRecords();
            }

            @Override
            public void onError(LuckyDraw.DrawError error) {
                handler.removeCallbacks(timeoutRunnable);
                // Both listed errors show the sold-out text. Any other error value leaves the
                // drawing status text in place.
                switch (error) {
                    case NO_LOTTERY_LEFT:
                        statusText.setText(R.string.luckydraw_redeem_sold_out);
                        break;
                    case NO_PRIZE_POOL:
                        statusText.setText(R.string.luckydraw_redeem_sold_out);
                        break;
                }

                // This event is logged for every error, and the history is still loaded
                // afterwards.
                FirebaseAnalytics.getInstance(LuckyDrawActivity.this).logEvent("start_drawing_lottery_outofprize", null);
                loadRecords();
            }
        });
    }

    /**
     * Fills the result panel from prize. With no prize, every claim widget is hidden and only the
     * no-luck line is shown.
     */
    public void showResult() {
        drawResultView.setVisibility(View.VISIBLE);
        statusText.setText(R.string.luckydraw_done);
        if (prize == null) {
            appDownloadSection.setVisibility(View.GONE);
            prizeDescriptionText.setVisibility(View.GONE);
            prizeDescription2Text.setVisibility(View.GONE);
            prizeButton.setVisibility(View.GONE);
            drawResultText.setText("抽獎結果:  " + getString(R.string.luckydraw_noluck));
        } else {
            SpannableStringBuilder sp1 = new SpannableStringBuilder(prize.prizeInfo.name);
            // The span runs from 0 to the name's length, so the whole prize name is blue and the
            // label in front keeps its default colour.
            sp1.setSpan(new ForegroundColorSpan(Color.parseColor("#0000FF")), 0, sp1.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            drawResultText.setText(new SpannableStringBuilder("抽獎結果  ").append(sp1));
            // The draw result's id fills ($ID) here, while record rows pass their own prize_id.
            showPrize(prize.id, prize.prizeInfo, prizeButton, prizeDescriptionText, prizeDescription2Text,
                    appDownloadSection, appDownloadText, appIcon);

        }
    }

    /**
     * Used both by the result panel and by each record row, so it takes the target views as
     * arguments instead of using the activity's fields. It sets every view it touches, so a
     * recycled row keeps nothing from its previous record.
     */
    private void showPrize(final String prizeId, final PrizeInfo info, Button prizeButton, TextView prizeDescriptionText, TextView prizeDescription2Text, View appDownloadSection, TextView appDownloadText, ImageView appIcon) {

        prizeButton.setText(info.action_label);
        prizeDescriptionText.setText(formatDescription(prizeId, info, info.desc));
        prizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Copying comes before opening the link, so the copied text is already on the
                // clipboard when the target app opens.
                String textToCopy = getCopyText(prizeId, info);

                Slog.i("Lucky", "copyText=" + textToCopy);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Zentrix data", textToCopy);
                clipboard.setPrimaryClip(clip);

                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(info.action_url));
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    if (info.action_url2 != null) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(info.action_url2));
                            startActivity(i);
                        } catch (Exception ignore) {

                        }
                    }
                }
            }
        });
        // An empty or null desc2 hides the second line; otherwise it is formatted like desc and
        // shown.
        if (TextUtils.isEmpty(info.desc2))
            prizeDescription2Text.setVisibility(View.GONE);
        else {
            prizeDescription2Text.setText(formatDescription(prizeId, info, info.desc2));
            prizeDescription2Text.setVisibility(View.VISIBLE);
        }

        // Only virtual prizes show the download section, with a click that opens download_app_url.
        if (info.is_virtual_prize) {
            appDownloadSection.setVisibility(View.VISIBLE);
            loadAppIcon(appIcon, info.app_icon);
            appDownloadText.setText("立即下載" + info.app_name);
            appDownloadText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(info.download_app_url));
                    startActivity(i);
                }
            });
        } else {
            appDownloadSection.setVisibility(View.GONE);
        }
    }

    private void loadAppIcon(ImageView imageView, String icon) {
        if (icon == null)
            return;

        if (icon.startsWith("drawable/")) {
            try {
                imageView.setImageResource(getResources().getIdentifier(
                        icon.substring("drawable/".length()), "drawable", getPackageName()));
            } catch (Exception ignore) {

            }
        } else if (icon.startsWith("http")) {
            Glide.with(this).load(icon).into(imageView);
        }
    }

    // Returns the text between ($COPY_START) and ($COPY_END) in the prize description
    private String getCopyText(String prizeId, PrizeInfo info) {
        // An empty string is returned when info is null or the markers are missing or out of
        // order.
        String textToCopy = "";
        if (info == null)
            return textToCopy;

        // Placeholders are filled and breaks become newlines before the tags are stripped. For
        // example, desc "Code:<br>($COPY_START)A-($ID)($COPY_END)" with prizeId "77" becomes
        // "Code:\n($COPY_START)A-77($COPY_END)".
        String desc = info.desc.replace("($ID)", prizeId).replace("($NAME)", info.name).replace("<br>", "\n");
        // <[^><]*> => regex => remove html tag
        desc = desc.replaceAll("<[^><]*>", "");

        int s = desc.indexOf("($COPY_START)");
        int e = desc.indexOf("($COPY_END)");

        // Each marker's first occurrence is used. In the example above, the substring from just
        // after ($COPY_START) up to ($COPY_END) is "A-77". If ($COPY_END) comes first, the check
        // fails and "" is kept.
        if (s != -1 && e != -1 && e >= s) {
            textToCopy = desc.substring(s + "($COPY_START)".length(), e);
        }
        return textToCopy;
    }

    /**
     * Fills the same placeholders as getCopyText but only deletes the copy markers and keeps the
     * HTML for rendering. For example, "Code: ($COPY_START)A-($ID)($COPY_END)" with prizeId "77"
     * shows as "Code: A-77".
     */
    private Spanned formatDescription(String prizeId, PrizeInfo info, String textToFormat) {
        return HtmlUtils.toSpanned(textToFormat.replace("($ID)", prizeId)
                .replace("($NAME)", info.name)
                .replace("($COPY_START)", "")
                .replace("($COPY_END)", ""));
    }

    /**
     * Called after every draw outcome and when no draw is left; the fetched list replaces the
     * shown one.
     */
    private void loadRecords() {
        IwpBackendMgr.getInstance().loadRecords(eventId, new IwpBackendMgr.RecordsListener() {
            @Override
            public void onLoaded(ArrayList<DrawRecord> listFetched) {
                updateRecords(listFetched);
            }
        });
    }

    /**
     * An empty list only replaces records and returns, leaving the list view's visibility as it
     * was. The adapter and layout manager are created on the first non-empty list; later lists
     * only notify.
     */
    private void updateRecords(ArrayList<DrawRecord> listFetched) {
        records = listFetched;
        if (records.size() == 0)
            return;
        recordsView.setVisibility(View.VISIBLE);
        if (adapter == null) {
            adapter = new RecordAdapter();
            recordList.setAdapter(adapter);
            recordList.setLayoutManager(new LinearLayoutManager(this));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the activity's records field on every call, so it always reflects the last list given
     * to updateRecords.
     */
    class RecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecordViewHolder(getLayoutInflater().inflate(R.layout.prize_record_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position) {
            holder.bindRecord(records.get(position));
        }

        @Override
        public int getItemCount() {
            return records.size();
        }
    }

    /**
     * Holds a row's views, including its own copies of the prize widgets that showPrize fills when
     * the row is expanded.
     */
    class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView receiveTimeText, drawResultText, idText;
        TextView showDetailsButton;
        LinearLayout detailsLayout;
        TextView prizeDescriptionText, prizeDescription2Text;
        Button prizeButton;
        View appDownloadSection;
        ImageView appIcon;
        TextView appDownloadText;

        public RecordViewHolder(View itemView) {
            super(itemView);
            receiveTimeText = itemView.findViewById(R.id.txtReceiveTime);
            drawResultText = itemView.findViewById(R.id.txtDrawResult);
            idText = itemView.findViewById(R.id.txtID);
            showDetailsButton = itemView.findViewById(R.id.showDetails);
            detailsLayout = itemView.findViewById(R.id.details);
            prizeDescriptionText = itemView.findViewById(R.id.txtPrizeDescription);
            prizeDescription2Text = itemView.findViewById(R.id.txtPrizeDescription2);
            prizeButton = itemView.findViewById(R.id.btnPrizeButton1);
            appDownloadSection = itemView.findViewById(R.id.appDownloadSection);
            appIcon = itemView.findViewById(R.id.imgAppIcon);
            appDownloadText = itemView.findViewById(R.id.txtAppDownload);
        }

        /**
         * Binds one record. The click listener is replaced on each bind, so it always toggles the
         * record currently shown in this row.
         */
        public void bindRecord(final DrawRecord record) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // received_time is passed to Date(long), so it is taken as milliseconds since the
            // epoch and shown in the device's time zone.
            receiveTimeText.setText(sdf.format(new Date(record.received_time)));
            drawResultText.setText("抽獎結果: " + record.prize_name);
            idText.setText("中獎序號: " + record.prize_id);
            showDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The expanded state lives on the record rather than the holder, so it
                    // survives scrolling and recycling.
                    record.showDetails = !record.showDetails;
                    PrizeInfo info = prizeInfoMap.get(record.prize_prize_id);
                    if (info == null) {
                        Slog.i("Lucky", "prize info empty , query");
                        // When prize info is missing, the row's details stay hidden. The list is
                        // refreshed again once the fetched info arrives and is cached.
                        IwpBackendMgr.getInstance().loadPrizeInfo(eventId, record.prize_prize_id, new IwpBackendMgr.PrizeInfoListener() {
                            @Override
                            public void onLoaded(PrizeInfo info) {
                                Slog.i("Lucky", "prize info received: id=" + record.prize_prize_id);
                                prizeInfoMap.put(record.prize_prize_id, info);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    // Rebinds at once so the button label and layout follow the toggled flag, even
                    // while the prize info fetch is still pending.
                    adapter.notifyDataSetChanged();
                }
            });
            // Details are filled only when prize info is cached. Until then they are hidden, so a
            // recycled row shows nothing of the prize it showed before.
            if (record.showDetails) {
                showDetailsButton.setText("隱藏");
                detailsLayout.setVisibility(View.VISIBLE);
                PrizeInfo info = prizeInfoMap.get(record.prize_prize_id);

                if (info != null) {
                    showPrize(record.prize_id, info, prizeButton, prizeDescriptionText, prizeDescription2Text,
                            appDownloadSection, appDownloadText, appIcon);
                } else {
                    detailsLayout.setVisibility(View.GONE);
                }
            } else {
                showDetailsButton.setText("顯示詳情");
                detailsLayout.setVisibility(View.GONE);
            }
        }
    }

}

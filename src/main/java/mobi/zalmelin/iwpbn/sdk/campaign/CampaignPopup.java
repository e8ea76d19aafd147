/*
 * Drives the activity that shows one campaign. bindActivity reads the extras set by
 * CampaignLauncher and sets up the window before setting the content view. It then loads the
 * campaign page in a WebView, reports the read to BackendService and registers a receiver for like
 * and dislike completion broadcasts. Button taps only send backend requests. likeState changes,
 * and the buttons are re-tinted, only when the matching completion broadcast arrives. A Games API
 * client is connected for the reader achievement, and unregister releases it together with the
 * receiver.
 */
package mobi.zalmelin.iwpbn.sdk.campaign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwpbn.sdk.BackendService;
import mobi.zalmelin.iwpbn.sdk.R2;
import mobi.zalmelin.iwpbn.sdk.achievement.AchievementManager;
import mobi.zalmelin.iwpbn.sdk.achievement.AchievementStorage;
import mobi.zalmelin.iwpbn.sdk.model.Campaign;

public class CampaignPopup {

    private static final String TAG = CampaignPopup.class.getSimpleName();
    /**
     * Set only by bindActivity. Every other method dereferences it, so bindActivity must run
     * first.
     */
    private Activity activity;

    public RelativeLayout root;

    public Campaign campaign;
    public String iwpId;
    /**
     * The initializer is overwritten in bindActivity by the intent extra, which is null when the
     * launcher found no avatar.
     */
    public String modelPath = "";
    public boolean modelMissing = false;
    /**
     * True when the launch intent carried the history flag. It decides the show and close
     * broadcasts, the window background and whether the achievement is reported.
     */
    boolean fromHistory = false;

    boolean resumed = false;
    boolean destroyed = false;

    /**
     * True when the campaign's id equals the current id passed in by the launcher.
     */
    public boolean isCurrentCampaign = false;

    private GoogleApiClient apiClient;
    ImageView likeButton;
    ImageView dislikeButton;
    ImageView editButton;
    /**
     * Reset to NO_ACTION on every bind. After that, only actionReceiver changes it.
     */
    LikeState likeState = LikeState.NO_ACTION;

    public void bindActivity(Activity avatarActivity) {
        activity = avatarActivity;
        fromHistory = activity.getIntent().getBooleanExtra("LauchByHistory", false);
        campaign = activity.getIntent().getParcelableExtra("campaign");
        iwpId = activity.getIntent().getStringExtra("IWPID");
        modelPath = activity.getIntent().getStringExtra("currentModelPath");
        if (modelPath == null) {
            modelMissing = true;
        }
        String curIwpID = activity.getIntent().getStringExtra("currentIWPID");
        likeState = LikeState.NO_ACTION;

        // Only a fresh popup announces itself. close() sends the matching close broadcast under
        // the same condition.
        if (!fromHistory) {
            Intent intent = new Intent("mobi.zalmelin.iwp.action.PopupWindowShow");
            activity.sendBroadcast(intent);
        }

        Window window = activity.getWindow();
        if (window != null) {
            // Android requires requestFeature before any content is added, so this must stay ahead
            // of setContentView below.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // A history view gets an opaque black background. A popup stays transparent so the
            // screen beneath it shows through.
            if (fromHistory) {
                window.setBackgroundDrawableResource(android.R.color.black);
            } else {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }

        if (iwpId.equals(curIwpID)) {
            isCurrentCampaign = true;
        }

        root = (RelativeLayout) activity.getLayoutInflater().inflate(R2.layout.popup_campaign_layout, null, true);
        activity.setContentView(root);
        connectGoogleApi();
        WebView webView = (WebView) root.findViewById(R2.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(it);
                return true;
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtils.logDebug(TAG, "onPagedFinished");
                // Each finished page in a fresh popup adds one step to the reader achievement.
                // Campaigns opened from history add nothing.
                if (!fromHistory) {
                    LogUtils.logDebug(TAG, "Read a new campaign message.");
                    reportFaithfulReader(1);
                } else {
                    LogUtils.logDebug(TAG, "The campaign has been read before.");
                }
            }
        });
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // The wide viewport combined with overview mode scales the page to fit the screen width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.loadUrl(campaign.webview_url);

        ImageView imgClose = (ImageView) root.findViewById(R2.id.imgClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            // Finishes the activity directly, without the close broadcast that close() sends.
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        // Must come after setContentView, because refreshActionButtons finds the buttons through
        // activity.findViewById.
        refreshActionButtons();
        BackendService.startRead(activity, campaign.UID, iwpId);
        // Listens for the four completion actions that actionReceiver maps to like states.
        IntentFilter iwpActionFilter = new IntentFilter();
        iwpActionFilter.addAction("mobi.zalmelin.iwp.action.DISLIKE_CAMPAIGN_FINISH");
        iwpActionFilter.addAction("mobi.zalmelin.iwp.action.LIKE_CAMPAIGN_FINISH");
        iwpActionFilter.addAction("mobi.zalmelin.iwp.action.REMOVE_LIKE_CAMPAIGN_FINISH");
        iwpActionFilter.addAction("mobi.zalmelin.iwp.action.REMOVE_DISLIKE_CAMPAIGN_FINISH");
        activity.registerReceiver(actionReceiver, iwpActionFilter);
    }

    /**
     * Builds a Games API client and connects it. If the connection is suspended, it reconnects.
     */
    private void connectGoogleApi() {
        apiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        LogUtils.logDebug(TAG, "mGoogleApiClient onConnected.");
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        LogUtils.logDebug(TAG, "mGoogleApiClient onConnectionSuspended.");
                        apiClient.connect();
                    }
                })
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();
        apiClient.connect();
    }

    /**
     * Creates an AchievementManager around the shared client and increments the reader achievement
     * at every level. It then disconnects the client.
     */
    private void reportFaithfulReader(int increment) {
        LogUtils.logDebug(TAG, "[Faithful Reader Achievement]");
        AchievementManager achievementManager = new AchievementManager(activity, apiClient);
        achievementManager.incrementAchievement(
                AchievementStorage.AchievementType.INCREMENT_FAITHFUL_READER,
                increment,
                AchievementManager.AchievementLevel.ALL);
        apiClient.disconnect();
    }

    /**
     * In history mode this does nothing and leaves the activity open.
     */
    public void close() {
        if (!fromHistory) {
            Intent intent = new Intent("mobi.zalmelin.iwp.action.PopupWindowClose");
            activity.sendBroadcast(intent);
            activity.finish();
        }
    }

    /**
     * Clearing actionReceiver makes a second call skip unregisterReceiver. The client is
     * disconnected on every call.
     */
    public void unregister() {
        if (actionReceiver != null) {
            activity.unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
        apiClient.disconnect();
    }

    // Updates the like state when a like/dislike request has finished.
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("mobi.zalmelin.iwp.action.LIKE_CAMPAIGN_FINISH")) {
                likeState = LikeState.LIKED;
            } else if (intent.getAction().equals("mobi.zalmelin.iwp.action.DISLIKE_CAMPAIGN_FINISH")) {
                likeState = LikeState.DISLIKED;
            } else if (intent.getAction().equals("mobi.zalmelin.iwp.action.REMOVE_DISLIKE_CAMPAIGN_FINISH")) {
                likeState = LikeState.NO_ACTION;
            } else if (intent.getAction().equals("mobi.zalmelin.iwp.action.REMOVE_LIKE_CAMPAIGN_FINISH")) {
                likeState = LikeState.NO_ACTION;
            }
            refreshActionButtons();
        }
    };

    /**
     * Optional. Its callbacks fire when a request is sent, not when the backend finishes it.
     */
    CampaignListener listener = null;
    public void setListener(CampaignListener listener) {
        this.listener = listener;
    }

    /**
     * On the first call it looks up the three buttons and attaches their click handlers, since
     * likeButton is null only until then. On every call it tints the buttons from likeState. For
     * example, LIKED gives a blue like button and a cleared dislike button.
     */
    protected void refreshActionButtons() {
        if (likeButton == null) {
            likeButton = (ImageView) activity.findViewById(R2.id.imgActionLike);
            dislikeButton = (ImageView) activity.findViewById(R2.id.imgActionDislike);
            editButton = (ImageView) activity.findViewById(R2.id.imgActionEdit);
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while LIKED sends remove-like. Any other state, including DISLIKED,
                    // sends like. The tint does not change until the finish broadcast arrives.
                    if (likeState == LikeState.LIKED) {
                        BackendService.startRemoveLike(activity, campaign.UID, iwpId);
                    } else {
                        BackendService.startLike(activity, campaign.UID, iwpId);
                    }
                    if (listener != null) {
                        listener.onLike();
                    }
                }
            });
            dislikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirrors the like toggle: a tap while DISLIKED removes the dislike, and any
                    // other state sends a dislike.
                    if (likeState == LikeState.DISLIKED) {
                        BackendService.startRemoveDislike(activity, campaign.UID, iwpId);
                    } else {
                        BackendService.startDislike(activity, campaign.UID, iwpId);
                    }
                    if (listener != null) {
                        listener.onDislike();
                    }
                }
            });
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFeedbackDialog();
                }
            });
        }

        switch (likeState) {
            case LIKED:
                likeButton.setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
                dislikeButton.clearColorFilter();
                break;
            case DISLIKED:
                likeButton.clearColorFilter();
                dislikeButton.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                break;
            case NO_ACTION:
                likeButton.clearColorFilter();
                dislikeButton.clearColorFilter();
                break;
            default:
                break;
        }
    }

    /**
     * Shows a dialog with a comment field and a single Send button. Send posts the text to the
     * backend even when it is empty, then shows a toast and notifies the listener.
     */
    protected void showFeedbackDialog() {
        ViewGroup contentView = (ViewGroup) activity.getLayoutInflater().inflate(R2.layout.campaign_feedback, null, false);
        final EditText editComment = (EditText) contentView.findViewById(R2.id.editComment);
        new AlertDialog.Builder(activity)
                .setView(contentView)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BackendService.startReply(activity, campaign.UID, iwpId, editComment.getText().toString());
                        Toast.makeText(activity, R2.string.comment_sent, Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onFeedbackSent();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * NO_ACTION means neither button is tinted.
     */
    enum LikeState {
        LIKED,
        DISLIKED,
        NO_ACTION
    }

    public interface CampaignListener {
        void onLike();
        void onDislike();
        void onFeedbackSent();
    }
}

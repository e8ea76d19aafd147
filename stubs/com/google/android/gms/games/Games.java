package com.google.android.gms.games;

import android.content.Context;
import android.content.res.Resources;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Api;
import localgms.LocalApiClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play Games (not served): API is a real GoogleApiClient API whose client connects
 * locally, and the player's achievements are kept in memory for the process (per id: steps,
 * unlocked). The game's achievements are the app's string-array game_achievements, with the steps
 * that unlock each in the integer-array game_achievement_steps (0: not incremental), as the Play
 * Console defines them. Results arrive through real PendingResults with a real Status (0 = OK,
 * 3003 = this increment unlocked the achievement).
 */
public final class Games {
    private static final Api.ClientKey<GamesClient> CLIENT_KEY = new Api.ClientKey<GamesClient>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("Games.API",
            new Api.AbstractClientBuilder<GamesClient, Api.ApiOptions.NoOptions>() {
                @Override
                public GamesClient buildClient(Context context, Looper looper, ClientSettings settings,
                                               Api.ApiOptions.NoOptions options,
                                               GoogleApiClient.ConnectionCallbacks callbacks,
                                               GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new GamesClient(context, looper, callbacks);
                }
            }, CLIENT_KEY);

    public static final Scope SCOPE_GAMES = new Scope(Scopes.GAMES);

    public static final Achievements Achievements = new LocalAchievements();

    public static final Players Players = new Players() {
        @Override
        public Player getCurrentPlayer(GoogleApiClient apiClient) {
            GamesClient client = connectedClient(apiClient);
            if (client.signedOut) {
                return null;
            }
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(client.context);
            final String name = account != null && account.getDisplayName() != null ? account.getDisplayName() : "";
            // Unlike a Play Games player, this one carries only a display name: the last Google
            // sign-in account's name, or an empty string when there is no account or name.
            return new Player() {
                @Override
                public String getDisplayName() {
                    return name;
                }
            };
        }
    };

    private Games() {
    }

    /** Signs the player out of the client's games session; a new connect() signs in again. */
    public static PendingResult<Status> signOut(GoogleApiClient apiClient) {
        apiClient.<GamesClient>getClient(CLIENT_KEY).signedOut = true;
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    private static GamesClient connectedClient(GoogleApiClient apiClient) {
        if (!apiClient.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return apiClient.getClient(CLIENT_KEY);
    }

    /** The games side of a GoogleApiClient, which also remembers a sign-out until the next connect. */
    private static final class GamesClient extends LocalApiClient {
        volatile boolean signedOut;

        GamesClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
            super(context, looper, connectionCallbacks);
        }

        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            signedOut = false;
            super.connect(callbacks);
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            signedOut = true;
            super.onUserSignOut(callbacks);
        }
    }

    /** The player's achievements for the process, by id in the order first seen. */
    private static final class LocalAchievements implements Achievements {
        /** Play Games' status for the increment that unlocks an achievement. */
        private static final int STATUS_ACHIEVEMENT_UNLOCKED = 3003;
        private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

        /** Lists the game's achievements, not yet started, on first use. */
        private void define(GoogleApiClient apiClient) {
            Context context = connectedClient(apiClient).context;
            Resources res = context.getResources();
            int ids = res.getIdentifier("game_achievements", "array", context.getPackageName());
            int steps = res.getIdentifier("game_achievement_steps", "array", context.getPackageName());
            synchronized (entries) {
                if (!entries.isEmpty() || ids == 0) {
                    return;
                }
                String[] idList = res.getStringArray(ids);
                int[] stepList = res.getIntArray(steps);
                for (int i = 0; i < idList.length; i++) {
                    entries.put(idList[i], new Entry(idList[i], 0, false, stepList[i]));
                }
            }
        }

        @Override
        public Intent getAchievementsIntent(GoogleApiClient apiClient) {
            connectedClient(apiClient);
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        /**
         * forceReload is ignored. The buffer always comes from the in-memory entries, which start
         * from the app's resources rather than from the Play Games service.
         */
        @Override
        public PendingResult<LoadAchievementsResult> load(GoogleApiClient apiClient, boolean forceReload) {
            define(apiClient);
            final AchievementBuffer buffer;
            synchronized (entries) {
                buffer = new AchievementBuffer(new ArrayList<Achievement>(entries.values()));
            }
            LoadAchievementsResult result = new LoadAchievementsResult() {
                @Override
                public AchievementBuffer getAchievements() {
                    return buffer;
                }

                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            };
            return PendingResults.immediatePendingResult(result);
        }

        /**
         * An id that was never defined is still accepted here: it is added as unlocked with 0
         * total steps and a success status. Play Games answers an unknown achievement with an
         * error status.
         */
        @Override
        public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient apiClient, String id) {
            define(apiClient);
            synchronized (entries) {
                Entry old = entries.get(id);
                entries.put(id, new Entry(id, old != null ? old.steps : 0, true, old != null ? old.total : 0));
            }
            return updated(Status.RESULT_SUCCESS);
        }

        /**
         * Here an increment to an unknown or non-incremental achievement succeeds, where Play
         * Games answers with an error status. With total 0 the cap is Integer.MAX_VALUE, so the
         * steps just grow. With total 5, steps 3 and numSteps 4, now is 5 and the status is 3003.
         */
        @Override
        public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient apiClient, String id,
                                                                         int numSteps) {
            define(apiClient);
            boolean unlocks;
            synchronized (entries) {
                Entry old = entries.get(id);
                int total = old != null ? old.total : 0;
                int now = Math.min((old != null ? old.steps : 0) + numSteps, total > 0 ? total : Integer.MAX_VALUE);
                boolean wasUnlocked = old != null && old.unlocked;
                unlocks = !wasUnlocked && total > 0 && now >= total;
                entries.put(id, new Entry(id, now, wasUnlocked || unlocks, total));
            }
            return updated(unlocks ? new Status(STATUS_ACHIEVEMENT_UNLOCKED) : Status.RESULT_SUCCESS);
        }

        private static PendingResult<UpdateAchievementResult> updated(final Status status) {
            UpdateAchievementResult result = new UpdateAchievementResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            };
            return PendingResults.immediatePendingResult(result);
        }
    }

    /** One achievement at one moment; a change makes a new Entry. */
    private static final class Entry implements Achievement {
        final String id;
        final int steps;
        final boolean unlocked;
        final int total;
        final long updated = System.currentTimeMillis();

        Entry(String id, int steps, boolean unlocked, int total) {
            this.id = id;
            this.steps = steps;
            this.unlocked = unlocked;
            this.total = total;
        }

        @Override
        public String getAchievementId() {
            return id;
        }

        /**
         * The name is the id, the description is empty and both image URIs are null, unlike the
         * titles and images Play Games returns.
         */
        @Override
        public String getName() {
            return id;
        }

        @Override
        public String getDescription() {
            return "";
        }

        /**
         * STATE_HIDDEN never occurs here: every achievement that is not unlocked reads as
         * revealed.
         */
        @Override
        public int getState() {
            return unlocked ? STATE_UNLOCKED : STATE_REVEALED;
        }

        @Override
        public int getCurrentSteps() {
            return steps;
        }

        @Override
        public int getTotalSteps() {
            return total;
        }

        @Override
        public Uri getUnlockedImageUri() {
            return null;
        }

        @Override
        public Uri getRevealedImageUri() {
            return null;
        }

        @Override
        public long getLastUpdatedTimestamp() {
            return updated;
        }

        @Override
        public String toString() {
            return "Achievement{" + id + ", steps=" + steps + ", unlocked=" + unlocked + "}";
        }
    }
}

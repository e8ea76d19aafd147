package mobi.zalmelin.iwp.assetservice;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.util.HashSet;

import io.realm.Realm;
import mobi.zalmelin.common_module.utils.FileUtils;
import mobi.zalmelin.common_module.utils.Slog;
import mobi.zalmelin.iwp.model.IwpRecord;
import mobi.zalmelin.iwpbn.sdk.DownloadRequestFactory;
import mobi.zalmelin.iwpbn.sdk.ItemCallback;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;

/**
 * Base of the asset services. The asset library is the package in use ("IWP_ID"): its entry in
 * the backend (v1/iwps), its zip in the files directory with the version Realm keeps for it, as
 * the detail page downloads and records them, and the avatar directory it is unpacked to
 * ("AVATAR"). A subclass runs the steps one at a time on handlerThread; each step posts to handler
 * one of the message ids it is given.
 */
public abstract class AssetService extends Service {
    /** authenticateLibrary is tried this many more times (message 7) before the chain stops (10). */
    static final int MAX_RETRY = 3;
    private static final int MSG_RETRY = 7;
    private static final int MSG_FAILURE = 10;
    private static final String[] STEP_NAMES = {"", "updateForUpgrade", "updateUserSetting",
            "authenticateData", "retrieveTags", "updateTagSettings", "authenticateLibrary",
            "retryAuthenticateLibrary", "updateLibraryDirectory", "finish", "failure",
            "checkLibraryUpdate", "updateLibrary"};

    protected Handler handler;
    protected HandlerThread handlerThread;
    protected Context context;
    protected Class<?> serviceClass;
    protected int retryCount;

    private String iwpId;
    private IwpPackage iwp;
    /** "/<zip name>": the package's file name as the detail page stores it and names its record. */
    private String libraryName;
    private boolean libraryOutdated;
    /** Chains started and not yet at 9 or 10, and the start id of the last one started. */
    private int runningChains;
    private int lastStartId;

    protected abstract String getLogTag();

    protected abstract void initHandler();

    protected String describeMessage(int what) {
        return what > 0 && what < STEP_NAMES.length ? STEP_NAMES[what] : String.valueOf(what);
    }

    /** After the app was replaced, the package in use is the library to bring up to date. */
    protected void updateForUpgrade(int next, int fail) {
        takePackageInUse(next, fail);
    }

    /** After the user's setting changed, the package now in use is the library to bring up to date. */
    protected void updateUserSetting(int next, int fail) {
        takePackageInUse(next, fail);
    }

    private void takePackageInUse(int next, int fail) {
        retryCount = 0;
        iwpId = prefs().getString("IWP_ID", "");
        post(TextUtils.isEmpty(iwpId) ? fail : next);
    }

    /** The backend is read as a signed-in user; without one, the user is signed in anonymously. */
    protected void authenticateData(final int next, final int fail) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            post(next);
            return;
        }
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                post(task.isSuccessful() ? next : fail);
            }
        });
    }

    /** Reads the package's entry, which carries its tags. */
    protected void retrieveTags(final int next, final int fail) {
        IwpBackendMgr.getInstance().queryIwpById(iwpId, new ItemCallback() {
            @Override
            public void onItem(IwpPackage iwpPkg) {
                iwp = iwpPkg;
                post(next);
            }

            @Override
            public void onCancel() {
                post(fail);
            }
        });
    }

    protected void updateTagSettings(int next, int fail) {
        boolean saved = prefs().edit().putStringSet("IWP_TAGS", new HashSet<>(iwp.tags)).commit();
        post(saved ? next : fail);
    }

    /**
     * Only a published package is served, as in the catalogue. The flag is read again from the
     * backend on every try; after MAX_RETRY retries the chain stops.
     */
    protected void authenticateLibrary(final int next) {
        IwpBackendMgr.getDatabase().getReference().child("v1").child("iwps").child(iwpId).child("published")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (Boolean.TRUE.equals(dataSnapshot.getValue())) {
                            post(next);
                        } else {
                            retryOrStop();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        retryOrStop();
                    }
                });
    }

    private void retryOrStop() {
        Slog.e(getLogTag(), "[authenticateLibrary]" + iwpId + " failed, retries:" + retryCount);
        post(retryCount < MAX_RETRY ? MSG_RETRY : MSG_FAILURE);
    }

    /**
     * The library is outdated when its zip is missing or its recorded version differs from the
     * backend's; no record counts as current, as on the detail page.
     */
    protected void checkLibraryUpdate(int next) {
        libraryName = iwp.iwp_pkg_cdn_url.substring(iwp.iwp_pkg_cdn_url.lastIndexOf('/'));
        Realm realm = Realm.getDefaultInstance();
        IwpRecord record = realm.where(IwpRecord.class).equalTo("name", libraryName).findFirst();
        realm.close();
        libraryOutdated = !libraryFile().exists()
                || (record != null && iwp.version != null && record.getValue() != iwp.version);
        post(next);
    }

    /** Downloads an outdated library (from url, or the package's own when null) and records its version. */
    protected void updateLibrary(final int next, final int fail, String url) {
        if (!libraryOutdated) {
            post(next);
            return;
        }
        DownloadRequestFactory.createDownloadRequest(context, url != null ? url : iwp.iwp_pkg_cdn_url)
                .write(libraryFile()).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        if (e != null) {
                            FileUtils.deleteRecursively(libraryFile());
                            post(fail);
                            return;
                        }
                        Realm realm = Realm.getDefaultInstance();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                IwpRecord old = realm.where(IwpRecord.class).equalTo("name", libraryName).findFirst();
                                if (old != null) {
                                    old.deleteFromRealm();
                                }
                                realm.copyToRealm(new IwpRecord(libraryName, iwp.version));
                            }
                        });
                        realm.close();
                        post(next);
                    }
                });
    }

    /** Unpacks the library into the avatar directory and points "AVATAR" at its model. */
    protected void updateLibraryDirectory(int next) {
        try {
            String modelPath = FileUtils.findModelFile(context, libraryFile().getPath());
            if (modelPath != null) {
                prefs().edit().putString("AVATAR", modelPath).apply();
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        post(next);
    }

    private File libraryFile() {
        return new File(context.getFilesDir().getAbsolutePath() + File.separator + libraryName);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
    }

    /** A start command's chain begins; startId is that command's. */
    protected void startChain(int startId) {
        runningChains++;
        lastStartId = startId;
    }

    /**
     * A chain has ended (9 or 10). The last one to end stops the service, unless a start came after
     * lastStartId.
     */
    protected void endChain() {
        if (--runningChains == 0) {
            stopSelf(lastStartId);
        }
    }

    /** Steps that answer after onDestroy find no handler, and their message is dropped. */
    private void post(int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }
}

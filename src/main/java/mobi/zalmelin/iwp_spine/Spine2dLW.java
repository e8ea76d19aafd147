/*
 * A libGDX live wallpaper service that draws a Spine avatar (an IwpActor with its speech bubble)
 * over a background on a Stage. The static SpineWallpaperListener holds the scene. The service
 * builds it once in onCreateApplication, and the broadcast receivers and the engine's touch and
 * pause hooks reach it through the static listener field, posting scene changes to the GL thread.
 * Avatar and background paths come from the "WALLPAPER" shared preferences. Dragging up on the
 * bubble launches a campaign popup, and the popup's close broadcast makes the actors visible
 * again. A start intent can instead hand the service a PassThroughTunnel, which is used to switch
 * wallpapers and to request memory checks.
 */
package mobi.zalmelin.iwp_spine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import mobi.zalmelin.common_module.utils.LWProvider;
import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp_spine.assets.SpineAssets;
import mobi.zalmelin.iwp_spine.campaign.BackgroundActor;
import mobi.zalmelin.iwp_spine.campaign.CampaignListener;
import mobi.zalmelin.iwp_spine.campaign.CampaignManager;
import mobi.zalmelin.iwp_spine.campaign.DialogGroup;
import mobi.zalmelin.iwp_spine.campaign.IwpActor;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.campaign.CampaignLauncher;
import mobi.zalmelin.iwpbn.sdk.config.EventBundles;
import mobi.zalmelin.iwpbn.sdk.model.Campaign;

import org.zalmelin.iwp_util.client.PassThroughTunnel;
import org.zalmelin.iwp_util.interlude.InterludeWallpaper;

public class Spine2dLW extends AndroidLiveWallpaperService {

   /**
    * Set in onCreateApplication, so it is null until the application exists; create and resume
    * check it before use.
    */
   static IwpBackendMgr sdk=null;
   /**
    * screenWidth and screenHeight are the FitViewport's virtual size, so all scene coordinates are
    * in this 1080x1920 space, scaled to fit the real surface.
    */
   public static int screenWidth=1080;//default screen width
   public static int screenHeight=1920;//default screen height
   /**
    * Shared by the receivers and the engine; their casts assume it holds a SpineWallpaperListener.
    */
   static ApplicationListener listener=null;

   static String getTag() {
       return "Spine2dLW";
   }
   
   private BroadcastReceiver changeReceiver;
   private BroadcastReceiver popupCloseReceiver;
   /**
    * Set only by onStartCommand when a tunnel is established; the trigger action and the pause
    * memory check both need it.
    */
   PassThroughTunnel wallpaperTunnel;
   private Context appContext;

   /**
    * Called from onCreateApplication, so popup close broadcasts are heard only once the scene's
    * listener exists.
    */
   private void registerPopupReceiver(){
       popupCloseReceiver=new PopupCloseReceiver();
       IntentFilter filter=new IntentFilter();
       filter.addAction(popupCloseAction);
       // As with the change receiver, on Android 13 and later only this app's own broadcasts reach
       // this receiver.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
           registerReceiver(popupCloseReceiver,filter,Context.RECEIVER_NOT_EXPORTED);
       } else {
           registerReceiver(popupCloseReceiver,filter);
       }
   }
   
   private void registerChangeReceiver(){
       changeReceiver = new WallpaperChangeReceiver();
       IntentFilter filter = new IntentFilter();
       filter.addAction("android.wallpaper.change_charat");
       filter.addAction("android.wallpaper.change_background");
       filter.addAction("android.wallpaper.change_background_effect");
       filter.addAction("android.wallpaper.change_sound_effect");
       filter.addAction("android.wallpaper.change_avatar_adjust_lock");
       filter.addAction("android.wallpaper.change_motion_action");
       
       filter.addAction("android.wallpaper.trigger_monitor_service");

       // From Android 13 on, only this app's own broadcasts reach it.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
           registerReceiver(changeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
       } else {
           registerReceiver(changeReceiver, filter);
       }
   }
   
   /**
    * Points SpineAssets at the stored AVATAR path, which is null when nothing is stored; this runs
    * at service creation and before every avatar reload.
    */
   private void loadAvatar(){
       SharedPreferences storage=getSharedPreferences("WALLPAPER", Activity.MODE_PRIVATE);
       String avatarPath=storage.getString("AVATAR",null);
       SpineAssets.getInstance(storage.getString("AVATAR",null));
       LogUtils.logDebug(getTag(), "avatarPath:"+avatarPath);
   }
   
   @Override
	public void onCreate() {
       super.onCreate();
       // Registered before onCreateApplication builds the listener; the listener null checks in
       // the receiver cover broadcasts that arrive in between.
       registerChangeReceiver();
       appContext = getApplicationContext();
       loadAvatar();
	}

    @Override
    public void onCreateApplication() {
        super.onCreateApplication();
        // The backend manager is set before the listener is built, since create() and resume()
        // read it to register actors and start pulling.
        sdk= IwpBackendMgr.getInstance();
        AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
        cfg.useCompass = false;
        cfg.useWakelock = false;
        cfg.useAccelerometer = false;
        // Touches are delivered to the engine, whose onTouchEvent both drives the bubble drag and
        // feeds libGDX input to the Stage.
        cfg.getTouchEventsForLiveWallpaper=true;
        listener=new SpineWallpaperListener(this,false);
        initialize(listener, cfg);
        registerPopupReceiver();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// When establishTunnel returns a tunnel, it is kept and this start is stopped as not
		// sticky; any other start goes to the base class.
		PassThroughTunnel tunnel = WallpaperProviderService.establishTunnel(
				new PassThroughTunnel(), getMainLooper(), intent, null);
		int value = START_NOT_STICKY;

		if (tunnel != null) {
			wallpaperTunnel = tunnel;
			LogUtils.logDebug(getTag(), "[onStartCommand]mWallpaperProviderService:"+wallpaperTunnel);
			// stopSelf(startId) stops the service only if no later start has arrived since this
			// one.
			stopSelf(startId);
		} else {
			value = super.onStartCommand(intent, flags, startId);
		}

		return value;
	}
   
   @Override
   public void onDestroy() {
       LogUtils.logDebug(getTag(),"Spine2dLWListener onDestroy");
       ApplicationListener listener=null;
       // The listener is disposed before the base teardown, while its GL resources are still
       // owned; there is none if no wallpaper was created.
       if(getLiveWallpaper()!=null) {
           listener=getLiveWallpaper().getApplicationListener();
       }
       if(listener!=null) {
           listener.dispose();
       }
       // An exception from the base teardown is swallowed so both receivers below still get
       // unregistered.
       try {
           super.onDestroy();
       } catch(Exception e) {
           // ignored
       }
       if(changeReceiver!=null){
           unregisterReceiver(changeReceiver);
           changeReceiver=null;
       }
       if(popupCloseReceiver!=null){
           unregisterReceiver(popupCloseReceiver);
           popupCloseReceiver=null;
       }
   }

   String popupCloseAction="mobi.zalmelin.iwp.action.PopupWindowClose";
   class PopupCloseReceiver extends BroadcastReceiver{
       @Override
       public void onReceive(Context context, Intent intent) {
           if (intent != null && intent.getAction() != null) {
               LogUtils.logInfo(getTag(),"[PopWReceiver]intent.getAction() = "+intent.getAction());
           }
           // Only the actors are shown again; bubbles that showSdkPopup hid stay hidden.
           if (popupCloseAction.equals(intent.getAction())){
               ((SpineWallpaperListener)listener).setActorsVisible(true);
           }
       }
   }

   class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                LogUtils.logInfo(getTag(), "intent.getAction() = "+intent.getAction());
                getSharedPreferences("WALLPAPER", Activity.MODE_PRIVATE);
                // A new avatar or background reaches the scene once the application exists; the
                // trigger acts only once a tunnel exists. Every other action is just logged.
                if ("android.wallpaper.change_charat".equals(intent.getAction()) && listener != null) {
                    // The new path is loaded into SpineAssets first, because reload rebuilds the
                    // scene with whatever SpineAssets holds at that moment.
                    loadAvatar();
                    ((SpineWallpaperListener)listener).reload();
                } else if ("android.wallpaper.change_background".equals(intent.getAction()) && listener != null) {
                    ((SpineWallpaperListener)listener).setRestrictBackground(
                            intent.getBooleanExtra("background_spine_restrict_bk", false));
                } else if ("android.wallpaper.trigger_monitor_service".equals(intent.getAction())
                        && wallpaperTunnel!=null) {
                    // remember the current default service, switch to the interlude wallpaper and restart
                    String defaultService = LWProvider.getDefaultServiceClass(appContext);
                    LWProvider.setServiceClass(appContext, defaultService, "IWP_INTERLUDE_SERVICE");
                    LWProvider.setDefaultServiceClass(appContext, InterludeWallpaper.class.getCanonicalName());
                    // The value just written is read back, and the tunnel restarts the wallpaper
                    // with that service class.
                    String nowDefault = LWProvider.getDefaultServiceClass(appContext);
                    LogUtils.logInfo(getTag(), "[spine]trigger:"+nowDefault);
                    wallpaperTunnel.restartService(nowDefault);
                }
            }
        }
    }

   @Override
   public WallpaperService.Engine onCreateEngine() {
       AndroidWallpaperEngine engine =  new AndroidWallpaperEngine() {         
           // Zero marks that no drag inside the bubble has started; ACTION_UP resets it.
           float touchStartY=0;
           @Override
           public void onTouchEvent(final MotionEvent event) {
               if (event.getAction() != MotionEvent.ACTION_DOWN){
                   if (event.getAction() == MotionEvent.ACTION_MOVE){
                       // Only the first actor's bubble reacts to drags.
                       final DialogGroup bubble = ((SpineWallpaperListener)listener).actors.get(0).bubble;
                       Vector2 currenPoint=new Vector2(event.getX(),event.getY());
                       // Unprojecting turns screen pixels, where y grows downward, into viewport
                       // units where y grows upward, so an upward drag raises point.y.
                       Vector2 point=((SpineWallpaperListener)listener).viewport.unproject(currenPoint);
                       int bubbleX =(int) bubble.getX();
                       int bubbleY=(int) bubble.getY();
                       int bubbleW=(int) bubble.getWidth();
                       int bubbleH=(int) bubble.getHeight();
                       // dragging upward inside the bubble enlarges it; past 1.2x the campaign popup opens
                       if((point.x>=bubbleX)&&(point.x<=bubbleX+bubbleW) && (point.y>=bubbleY)&&(point.y<=bubbleY+bubbleH))  {
                           // The first move inside the bubble fixes the start height; later moves
                           // measure against it.
                           if (touchStartY==0) touchStartY=point.y;
                           if (point.y>=touchStartY){
                               // Every 640 units of upward drag add 1 to the scale. A drag of 128
                               // units gives exactly 1.2, which does not open the popup, while 192
                               // units gives 1.3, which does.
                               float scale = 1+(point.y-touchStartY)/640f;
                               bubble.setScale(scale);
                               if (scale>1.2f){
                                    bubble.hideFinger();
                                    bubble.fadeOut(new Runnable() {
										@Override
										public void run() {
											// showSdkPopup clears every bubble's dialog data, so
											// fades fired by later moves in the same drag find
											// null and launch nothing.
											if(bubble.getDialogData()!=null) {
			                                    ((SpineWallpaperListener)listener).showSdkPopup(bubble.getDialogData());
			                                }
										}
                                    });
                               }
                           }
                       }
                   }
                   else {
                       if (event.getAction() == MotionEvent.ACTION_UP){
                           ((SpineWallpaperListener)listener).actors.get(0).bubble.setScale(1f);
                           touchStartY=0;
                       }
                   }
               }
               // Every event, including those handled above, is still passed on to libGDX input
               // and so to the Stage.
               super.onTouchEvent(event);
           }

           @Override
           public void onPause() {
               super.onPause();
               LogUtils.logInfo(getTag(),"Spine2dLWListener Pause!");
               // Preview engines never stop campaign pulling here, matching create() and resume(),
               // which never start it in preview.
               if (sdk!=null&&!isPreview()) {
                   sdk.suspendCampaignPulling();
               }
               FirebaseAnalytics mFirebaseAnalytics;
               mFirebaseAnalytics = FirebaseAnalytics.getInstance(sdk.getContext());
               mFirebaseAnalytics.logEvent("app_close", null);
               // On each pause the first actor is reset.
               if (((SpineWallpaperListener)listener).actors.get(0)!=null) {
                   ((SpineWallpaperListener)listener).actors.get(0).reset();
               }

               // The memory check runs only when the service was handed a tunnel.
               if(wallpaperTunnel!=null) {
                   wallpaperTunnel.requestMemoryCheck();
               }
           }
       };
       return engine;
   }

    /**
     * Holds the Stage scene: create() builds it on the GL thread, and render() advances every
     * actor and then draws the stage. In wallpaper mode there is one actor placed on a
     * BackgroundActor and registered with the backend for campaigns. In popup mode there is a
     * disabled half-scale actor with no background, wrapped in a CampaignManager and handed to the
     * callback.
     */
    public static class SpineWallpaperListener extends BaseSpineListener implements AndroidWallpaperListener {
        BackgroundActor background;
        ArrayList<IwpActor> actors=new ArrayList<>();
        /**
         * The loop in create() builds this many actors, but the bubble, the touch handling and
         * resume all use only actors.get(0).
         */
        int actorCount=1;
        OrthographicCamera camera;
        Viewport viewport;
        PolygonSpriteBatch batch;
        Stage stage;
        boolean isRunning=false;
        /**
         * Gates backend registration and pulling in create() and resume(); it stays false until
         * previewStateChange sets it.
         */
        private boolean isPreview;
        final Vector3 tmpVector=new Vector3();
        /**
         * A weak reference, so the static listener does not keep the service alive; it is null for
         * the popup and for WallpaperConfig.
         */
        WeakReference<Spine2dLW> serviceRef;
        boolean isPopup;
        CampaignListener callback;
        /**
         * The libGDX application whose GL thread created this scene; later changes are posted to it.
         */
        Application app;
        boolean restrictBackground = false;
        /**
         * Static, so it is replaced each time a popup-mode listener runs create().
         */
        private static CampaignManager sharedCampaign;
        
        private static String getTag() {
            return "Listener";
        }
        
        public SpineWallpaperListener(Spine2dLW service,boolean isPopup){
            serviceRef=new WeakReference<>(service);
            this.isPopup=isPopup;
        }
        
        public SpineWallpaperListener(Spine2dLW service,boolean isPopup,
									  CampaignListener callback){
            serviceRef=new WeakReference<>(service);
            this.isPopup=isPopup;
            this.callback=callback;
        }
        
        public IwpActor createActor(boolean isPopup,BackgroundActor background){
            IwpActor iwpActor = null;
            if(isPopup==false){
                // A wallpaper actor is confined to the background's bounds and starts at a random
                // spot inside them.
                iwpActor=new IwpActor(background.getBounds());
                iwpActor.placeRandomly();
            }
            else {
                // A popup actor sits at (900, 80) in the 1080x1920 viewport space, at half scale,
                // with an empty bounds rectangle.
                iwpActor=new IwpActor(new Rectangle(),true);
                iwpActor.setPosition(900, 80);
                iwpActor.setScale(0.5f);
                iwpActor.setDisabled(true);
            }
            return iwpActor;
        }

        @Override
        public void create() {
            LogUtils.logInfo(getTag(),"Spine2dLWListener create,screen W:"+Gdx.graphics.getWidth()+", H:"+Gdx.graphics.getHeight());
            app = Gdx.app;
            camera = new OrthographicCamera();
            batch = new PolygonSpriteBatch();
            camera.setToOrtho(false);
            if (isPopup==false){
                background=new BackgroundActor(restrictBackground ? null : getBackgroundPath());
                background.addListener(new InputListener(){
                    @Override
                    public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                        LogUtils.logInfo(getTag(),"Background touchDown check,hit,x:"+x+",y:"+y+",stagX:"+event.getStageX()+",bkg.getX:"+background.getX());
                        // A touch on the background sends the first actor toward that point in
                        // stage coordinates.
                        actors.get(0).setTarget(event.getStageX(),event.getStageY());
                        return true;
                    }
                });
            }
            for(int index=0;index<actorCount;index++) {
                IwpActor actor = createActor(isPopup,background);
                actors.add(actor);
                if(isPopup==false) {
                    // Outside preview, each actor is registered as a campaign callback and pulling
                    // is started.
                    if (sdk!=null&&!isPreview) {
                        sdk.addCampaignCallback(actor);
                        sdk.startPulling();
                    }
                } else {
                    if(callback!=null) {
                        // The CampaignManager wraps the whole actors list as it stands inside the
                        // loop; with one actor it holds just that actor.
                        sharedCampaign= new CampaignManager(actors);
                        if(sharedCampaign!=null){
                            callback.onCampaignAttached(sharedCampaign);
                        }
                        else {
                            callback.onAnimationDone();
                        }
                    }
                }
            }
            // Each create() builds a new viewport and stage, so reload must call resize afterward
            // to give them the surface size.
            viewport=new FitViewport(screenWidth, screenHeight,camera);
            stage=new Stage(viewport,batch);
            // The stage becomes the input processor so the background's touchDown listener
            // receives touches.
            Gdx.input.setInputProcessor(stage);
            IwpActor firstActor=actors.get(0);
            if(background!=null) {
                stage.addActor(background);
            }
            // Actors are drawn in the order they are added: the background at the bottom, then the
            // bubble, then the avatar on top.
            stage.addActor(firstActor.bubble);
            stage.addActor(firstActor);
        }

        @Override
        public void resume() {
            LogUtils.logInfo(getTag(),"Spine2dLWListener resume");
            if (sdk!=null&&!isPreview&&!isPopup) {
                sdk.startPulling();
                sdk.checkDailyUse();
                FirebaseAnalytics mFirebaseAnalytics;
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(sdk.getContext());
                Bundle bundle= EventBundles.createContentBundle(isPreview?"Preview":"Launcher_spine");
                mFirebaseAnalytics.logEvent("app_open", bundle);
            }
            if(actors.get(0)!=null) {
                actors.get(0).resetShowTimer();
            }
        }
        @Override
        public void pause() {
            LogUtils.logInfo(getTag(),"Spine2dLWListener pause");
        }
        @Override
        public void render() {
            float deltaTime = Gdx.graphics.getDeltaTime();
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            for(IwpActor actor:actors) {
                actor.act(deltaTime);
            }
            camera.update();
            // Stage.draw updates the camera again, so the zoom set here applies to this frame; 1.1
            // in popup mode shows 10% more of the world and draws everything smaller.
            camera.zoom=1;
            if(isPopup) {
                camera.zoom=1.1f;
            }
            stage.draw();
        }

        @Override
        public void resize(int width, int height) {
            // The 1080x1920 virtual area is fitted into the new surface, with bars where the
            // aspect ratios differ.
            viewport.update(width,height);
        }
        @Override
        public void dispose() {
            LogUtils.logInfo(getTag(),"Spine2dLWListener dispose");
            // reload relies on this call to free the actors, the background and the batch before
            // create() builds new ones.
            for(IwpActor actor:actors) {
                actor.dispose();
            }
            if(background!=null) {
                background.dispose();
            }
            batch.dispose();
        }
        @Override
        public void offsetChange(float xOffset, float yOffset,
                                 float xOffsetSteep, float yOffsetStep, int xPixelOffset,
                                 int yPixelOffset) {
            LogUtils.logInfo(getTag(),"offsetChange(xOffset:"+xOffset+" yOffset:"+yOffset
                    +" xOffsetSteep:"+xOffsetSteep+" yOffsetStep:"+yOffsetStep
                    +" xPixelOffset:"+xPixelOffset+" yPixelOffset:"+yPixelOffset+")");

        }
        @Override
        public void previewStateChange(boolean isPreview) {
            LogUtils.logInfo(getTag(),"previewStateChange(isPreview:"+isPreview+")");
            this.isPreview=isPreview;
        }
        
        /**
         * Restricted, the package's own background is shown, else the stored picture if its file
         * exists. A created scene swaps its texture on the GL thread; create() reads the flag.
         */
        public void setRestrictBackground(boolean restrict){
            // The flag is stored even before create(), which reads it when it builds the
            // background.
            restrictBackground = restrict;
            // background is set only inside create(), after app is captured, so this check also
            // guarantees a thread to post to.
            if(background!=null) {
                app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        background.setPicture(restrictBackground ? null : getBackgroundPath());
                    }
                });
            }
        }

        /**
         * The picture the settings stored for the wallpaper; none without a service.
         */
        String getBackgroundPath(){
            Spine2dLW service=serviceRef.get();
            // Returns null when the service reference is empty, as it is in popup mode.
            return service==null ? null : service.getSharedPreferences("WALLPAPER", Activity.MODE_PRIVATE).getString("BACKGROUND",null);
        }

        /**
         * Builds the scene again on the GL thread, with the avatar SpineAssets holds now.
         */
        public void reload(){
            // stage exists only after create(), so app is set whenever this branch runs.
            if(stage!=null) {
                app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // The steps run in a fixed order. Disposing first frees the old resources,
                        // and clearing the list keeps create() from appending a second actor
                        // behind the disposed one at index 0. The resize at the end sizes the new
                        // viewport.
                        dispose();
                        actors.clear();
                        create();
                        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                    }
                });
            }
        }

        public void setActorsVisible(boolean enable){
            for(IwpActor actor:actors) {
                actor.setVisible(enable);
            }
        }
        
        /**
         * Hides each actor and its bubble and clears the bubble's data, then launches the popup
         * only while the service is still alive.
         */
        public void showSdkPopup(Campaign data){
            for(IwpActor actor:actors) {
                actor.setVisible(false);
                actor.bubble.setVisible(false);
                actor.bubble.setDialogData(null);
            }
            Spine2dLW service=serviceRef.get();
            if(service!=null) {
            	CampaignLauncher.launch(service, data, getIwpId(),CampaignLauncher.CampaignType.SPINE_POPUP);
            }
        }

        private String getIwpId(){
            SharedPreferences storage;
            storage = serviceRef.get().getSharedPreferences("WALLPAPER", Activity.MODE_PRIVATE);
            // An empty string is passed as the id when none is stored.
            return storage.getString("IWP_ID","");
        }
    }

    /**
     * The Spine scene of the settings screen: the applied avatar, kept away from the backend, over
     * the background the screen is about to apply (BACKGROUND_WILL_CHANGE_PATH).
     */
    public static class WallpaperConfig extends SpineWallpaperListener {
        public enum Mode {
            SETTINGS
        }
        private final Context context;

        public WallpaperConfig(Context context, boolean isPopup, Mode mode) {
            // There is no service here, so getBackgroundPath is overridden below to read through
            // the supplied context instead.
            super(null, isPopup);
            this.context = context;
            // A settings scene is a preview: it neither registers with the backend nor pulls.
            previewStateChange(true);
            // SpineAssets is loaded with the applied avatar at construction, before create() runs.
            SpineAssets.getInstance(context.getSharedPreferences("WALLPAPER", Activity.MODE_PRIVATE).getString("AVATAR", null));
        }

        /**
         * The restriction a screen left without Finish returns to: the picture, not the package's
         * own background.
         */
        public static boolean getDefaultRestrictOnPause() {
            return false;
        }

        @Override
        String getBackgroundPath() {
            return context.getSharedPreferences("WALLPAPER", Activity.MODE_PRIVATE).getString("BACKGROUND_WILL_CHANGE_PATH", null);
        }
    }
}

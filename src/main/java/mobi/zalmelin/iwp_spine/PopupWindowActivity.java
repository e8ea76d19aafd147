package mobi.zalmelin.iwp_spine;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp_spine.assets.SpineAssets;
import mobi.zalmelin.iwp_spine.campaign.CampaignListener;
import mobi.zalmelin.iwp_spine.campaign.CampaignManager;
import mobi.zalmelin.iwpbn.sdk.campaign.CampaignPopup;

/**
 * Shows the Spine avatar over the campaign popup as a translucent libGDX view inside the sdk's
 * root layout.
 */
public class PopupWindowActivity extends AndroidApplication {
	public static String logTag="POPUP";
    private CampaignManager campaign;
    ApplicationListener listener;
	private CampaignPopup iwpSdk=new CampaignPopup();
	
	private static String getLogTag() {
		return "POPWinAct";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bound before isCurrentCampaign, modelPath and root are read.
		iwpSdk.bindActivity(this);
		LogUtils.logDebug(getLogTag(), "onCreate"); 
		// Without a current campaign no GL view is created and no action listener is set, so user
		// responses are never forwarded.
		if(iwpSdk.isCurrentCampaign) {
			SpineAssets.getInstance(iwpSdk.modelPath);
			AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
			cfg.useCompass = false;
			cfg.useWakelock = false;
			cfg.useAccelerometer = false;

			// An 8-bit alpha channel is needed for the translucent surface set below; there is no
			// stencil buffer.
			cfg.r=8;
			cfg.g=8;
			cfg.b=8;
			cfg.a=8;
			cfg.depth=16;
			cfg.stencil=0;
	
			// With a null service, this listener's showSdkPopup never launches anything. The true
			// flag gives the fixed, half-scale popup actor.
			listener=new Spine2dLW.SpineWallpaperListener(null,true,campaignCallback);
			View gameView = initializeForView(listener, cfg);
	        ((GLSurfaceView) gameView).setBackgroundColor(Color.TRANSPARENT);
	        ((GLSurfaceView) gameView).getHolder().setFormat(PixelFormat.TRANSLUCENT);
	        ((GLSurfaceView) gameView).setZOrderOnTop(true);
	        ((GLSurfaceView) gameView).getHolder().setFormat(PixelFormat.RGBA_8888);
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
	        params.setMargins(0, 0, 0, 0);
	        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        gameView.setLayoutParams(params);
	        // The GL view fills the sdk root and is drawn above the window because of
	        // setZOrderOnTop.
	        iwpSdk.root.addView(gameView);
	        iwpSdk.setListener(actionListener);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The popup is closed whenever the activity leaves the screen, not only on destroy.
		iwpSdk.close();
	}
	
	@Override
	protected void onDestroy() {
		LogUtils.logDebug(logTag,"onDestroy");
		// keep the global Gdx application across the base class teardown
		Application temp=Gdx.app;
		// Gdx.app is a process-wide static that the live wallpaper in the same process also uses.
		super.onDestroy();
		Gdx.app=temp;
		iwpSdk.unregister();
	}
	
	CampaignListener campaignCallback=new CampaignListener() {
		@Override
		public void onCampaignAttached(CampaignManager spineCampaign) {
			// Set from the listener's create() on the GL thread. Until then campaign is null and
			// the buttons below do nothing.
			campaign = spineCampaign;
			LogUtils.logDebug(logTag, "[handleCreateResult]Got SpineCampaign:"+campaign);
		}
		@Override
		public void onAnimationDone() {
			
		}
	};
	
	CampaignPopup.CampaignListener actionListener=new CampaignPopup.CampaignListener() {
		@Override
		public void onLike() {
			if(campaign!=null) {
				campaign.playAnimation(CampaignManager.UserResponse.LIKE);
			}
		}
		@Override
		public void onDislike() {
			if(campaign!=null) {
				campaign.playAnimation(CampaignManager.UserResponse.DISLIKE);
			}
		}
		@Override
		public void onFeedbackSent() {
			if(campaign!=null) {
				campaign.playAnimation(CampaignManager.UserResponse.COMMENT);
			}
		}
	};
}

package mobi.zalmelin.OXApp;

import com.gl.sprite.TextSprite;
import com.vallenor.scene.Director;
import com.vallenor.scene.Node;

import javax.microedition.khronos.opengles.GL10;

/**
 * The campaign's speech bubble: its text, wrapped at half the view's width, as a node that reports
 * a tap (a touch that is let go on it). Build it on the GL thread, once the view has its size.
 */
public class SpeechBubble extends Node {

	public interface BubbleTapListener {
		public void onTap();
	}

	public SpeechBubble(GL10 gl, String text) {
		super("bubble");
		setDrawable(new TextSprite.Builder(gl).setText(text).setTextSize(48)
				.setWrapWidth(Director.getCurrent().getWidth() / 2).build());
	}

	public void setTapListener(final BubbleTapListener listener) {
		setTouchHandler(new TouchHandler() {
			@Override
			public boolean onTouchDown(Node target, float localX, float localY) {
				return true;
			}

			@Override
			public void onTouchUp(float localX, float localY) {
				listener.onTap();
			}

			@Override
			public void onTouchMove(float localX, float localY) {
			}

			@Override
			public void onTouchOutside() {
			}
		});
	}
}

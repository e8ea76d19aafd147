/*
 * Turns a string into a GPU texture: it renders the text into an Android bitmap, copies the pixels
 * into an RGBA8888 pixmap and uploads that pixmap. A null string throws immediately.
 */
package mobi.zalmelin.iwp_spine.campaign;

import android.graphics.Bitmap;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.GdxRuntimeException;

import mobi.zalmelin.common_module.graphics.BitmapText;

public class TextTexture {
    private Texture texture;
    private Pixmap pixmap;
    public TextTexture(String text){
        if(text == null){
            throw new GdxRuntimeException("text is null");
        }
        createTexture(text);
    }

    public Texture getTexture(){
        return texture;
    }

    private void createTexture(String text){
        BitmapText bitmapText = new BitmapText(text);
        Bitmap bitmap = bitmapText.getBitmap();

        pixmap = new Pixmap(bitmap.getWidth(),bitmap.getHeight(), Pixmap.Format.RGBA8888);

        // The converted pixels go straight into the pixmap's buffer, one int each, so there must
        // be no more than width times height of them.
        pixmap.getPixels().asIntBuffer().put(BitmapText.convertPixels(bitmap));
        texture = new Texture(pixmap);
    }

    public void dispose() {
        // Releases only the pixmap; the texture from getTexture is not disposed here.
        if(pixmap != null){
            pixmap.dispose();
            pixmap = null;
        }
    }
}

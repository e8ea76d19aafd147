/*
 * Animates a small balloon icon from a sprite sheet. The constructor cuts one style's row into
 * seven 32-pixel frames, act steps through them on a tick counter, and draw paints only the
 * current frame. Position and size queries are answered from the current frame, so the balloon
 * moves as one piece.
 */
package mobi.zalmelin.iwp_spine.campaign;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class BalloonActor extends Actor{
    public enum BalloonStyle{
        /**
         * Each value equals its ordinal and selects the sheet row, so idea(8) reads the 32-pixel
         * row starting 256 pixels down.
         */
        supprise(0),confuse(1),whistle(2),heart(3),angry(4),sweat(5),mess(6),saySomething(7),idea(8),sleep(9);
        private int value = 0;
        private BalloonStyle(int b){
            this.value = b;
        }

        public int getValue(){
            return value;
        }
    }
    int styleIndex;

    public int getStyleIndex() {
        return styleIndex;
    }

    public void setStyleIndex(int styleIndex) {
        this.styleIndex = styleIndex;
    }

    public Image[] getFrames() {
        return frames;
    }

    public BalloonActor setFrames(Image[] frames) {
        this.frames = frames;
        return this;
    }

    Image[] frames = new Image[7];
    int currentFrame = 0;
    BalloonStyle style;
    int frameTimer = 0;
    int frameDuration = 10;
    /**
     * Each balloon loads both textures for itself, and dispose frees both.
     */
    Texture balloonTexture;
    Texture balloonNoBoundingTexture;

    public BalloonActor(BalloonStyle style){
        this(style,false);
    }

    public BalloonActor(BalloonStyle style, boolean notUseBbounding){
        this.balloonTexture = new Texture("message/balloon.png");
        this.balloonNoBoundingTexture = new Texture("message/balloon_nobounding.png");
        this.style = style;
        this.styleIndex = style.getValue();
        // each style is one 32px row of frames
        TextureRegion sourceTr;
        if(notUseBbounding){
            // The row spans the full sheet width; the seven frames cut below need it to be at
            // least 224 pixels wide.
            sourceTr = new TextureRegion(balloonNoBoundingTexture,0,32*styleIndex,balloonNoBoundingTexture.getWidth(),32);
        }else{
            sourceTr = new TextureRegion(balloonTexture,0,32*styleIndex,balloonTexture.getWidth(),32);
        }

        for(int i=0; i<frames.length ;i++){
            frames[i] = new Image(new TextureRegion(sourceTr,i*32, 0, 32, 32));
            // scaleBy adds to the existing scale of 1, so each frame is drawn at scale 3.
            frames[i].scaleBy(2f);
        }
    }

    public BalloonActor reset(){
        frameTimer = 0;
        currentFrame = 0;
        return this;
    }

    @Override
    public float getWidth() {
        // Reports twice the frame's own width, so a 32-pixel frame gives 64.
        return frames[currentFrame].getWidth()*2;
    }

    @Override
    public float getHeight() {
        return frames[currentFrame].getHeight() * 2;
    }

    @Override
    public float getX() {
        return frames[currentFrame].getX();
    }

    @Override
    public float getY() {
        return frames[currentFrame].getY();
    }

    @Override
    public void setPosition(float x, float y) {
        for(int i=0; i<frames.length ;i++){
            // Every frame gets the same position, so switching frames never makes the balloon
            // jump.
            frames[i].setPosition(x,y);
        }
        setBounds(x,y,getWidth(),getHeight());
    }

    @Override
    public void act(float delta) {
        // Counts calls, not elapsed time. The counter must exceed 10, so each frame lasts 11 act
        // calls and a full seven-frame cycle lasts 77, whatever delta is.
        if(++frameTimer>frameDuration){
            frameTimer = 0;
            if(++currentFrame >= 7){
                currentFrame = 0;
            }
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        frames[currentFrame].draw(batch,parentAlpha);
    }

    public void dispose() {
        balloonTexture.dispose();
        balloonNoBoundingTexture.dispose();
    }
}

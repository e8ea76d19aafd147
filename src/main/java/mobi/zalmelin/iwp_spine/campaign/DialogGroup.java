/*
 * Shows a campaign's title as a text card with a pointing-finger hint. setDialogData stores the
 * campaign and requestInit flags a rebuild; the next draw then rebuilds the table, text texture
 * and finger on the rendering thread. A touch plays the finger animation once and locks out
 * further touches until it ends. fadeOut grows and fades the table, then runs a callback. The
 * group's size follows the table.
 */
package mobi.zalmelin.iwp_spine.campaign;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwpbn.sdk.model.Campaign;

public class DialogGroup extends Group{
    static Texture backgroundTexture;
    Table table;
    TextTexture textTexture;
    Image fingerImage;
    Campaign dialogData;
    static final Color dialogColor = Color.DARK_GRAY;
    float[] offsets = new float[]{0,0,0,0,0,0};
    float tableHeight = 40;
    float tableWidth = 50;
    boolean visibleFlag = true;
    boolean pendingInit = false;

    boolean touchLocked = false;
    ShapeRenderer shapeRenderer;
    TextureRegionDrawable background;
    public BalloonActor balloon;

    private static String logTag(){
        return "Dialog";
    }
    public DialogGroup(){
        // The texture field is static, so each new dialog replaces it, and dispose frees whichever
        // texture the field holds at that moment.
        backgroundTexture = new Texture("message/dialogbg.png");
        shapeRenderer = new ShapeRenderer();
        background = new TextureRegionDrawable(new TextureRegion(backgroundTexture));
        balloon = new BalloonActor(BalloonActor.BalloonStyle.idea,true);
        this.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // While the animation runs, touches are still consumed by returning true but start
                // nothing new; the final run action clears the lock. fingerImage exists only after
                // initDialog has run.
                if(!touchLocked){
                    LogUtils.logDebug(logTag(),"dialog touchDown check,hit,x:" + x + ",y:" + y + ",getStageX:" + event.getStageX() + ",getStageY:" + event.getStageY());
                    LogUtils.logDebug(logTag(), "dialog w:" + getWidth() + "h:" + getHeight() + ",scaleX:" + getScaleX() + ",scaleY:" + getScaleY());
                    fingerImage.setPosition(200,-100);
                    touchLocked = true;
                    // Slides the finger up 200 pixels over one second, snaps it back, slides it up
                    // again, then hides it before unlocking.
                    SequenceAction sequenceAction = Actions.sequence(
                            Actions.moveTo(200,100,1),
                            Actions.moveTo(200,-100,0),
                            Actions.moveTo(200,100,1),
                            Actions.visible(false),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    touchLocked = false;
                                }
                            })
                    );
                    fingerImage.setVisible(true);
                    fingerImage.addAction(sequenceAction);
                }
                return true;
            }
        });
    }

    public void initDialog(){
        LogUtils.logDebug(logTag(), "initDialog");
        if(dialogData != null){
            String dialog = dialogData.title;
            // Disposes the previous text before replacing it, so repeated rebuilds do not pile up
            // pixmaps.
            if(textTexture != null){
                textTexture.dispose();
            }
            textTexture = new TextTexture(dialog);
            if(table != null){
                table.reset();
                this.removeActor(table);
            }
            table = new Table();
            table.background(background);
            table.add(new Image(textTexture.getTexture())).padBottom(40);
            table.row();
            // Transform must be on for scaleTo, used by setScale and fadeOut, to scale the table's
            // children.
            table.setTransform( true );
            // Sizes the table to its content; getWidth and getHeight then report that size.
            table.pack();
            addActor(table);

            if(fingerImage == null){
                fingerImage = new Image(new Texture("message/finger.png"));
            }else{
                removeActor(fingerImage);
            }
            // Adding the finger after the table keeps it drawn on top.
            addActor(fingerImage);
            fingerImage.setVisible(false);
        }
    }

    @Override
    public float getWidth() {
        return table == null ? 0: table.getWidth();
    }

    @Override
    public float getHeight() {
        return table == null ? 0:table.getHeight();
    }

    @Override
    public void setPosition(float x, float y){
        // Size comes from the table, so the group is 0 by 0 before initDialog. The balloon is
        // placed 90 pixels above the given point.
        super.setBounds(x,y,getWidth(),getHeight());
        balloon.setPosition(x,y + 100 - 10);
    }

    public void hideFinger(){
        if(fingerImage != null){
            fingerImage.setVisible(false);
        }
    }

    public void resetScale(){
        if(table != null){
            // Undoes what fadeOut leaves behind, setting the scale back to 1 and the alpha back to
            // opaque.
            table.setScale(1.0f);
            table.setColor(getColor().r,getColor().g,getColor().b,1);
        }
    }

    @Override
    public void setVisible(boolean visible){
        super.setVisible(visible);
    }

    @Override
    public void setScale(float scaleXY){
        super.setScale(scaleXY);
        if(table != null){
            // Centers the origin so scaling grows and shrinks the card about its middle.
            table.setOrigin(table.getWidth()/2,table.getHeight()/2);
            table.setScale(scaleXY);
        }
    }

    public void fadeOut(Runnable callback){
        SequenceAction sequenceAction = Actions.sequence(
                Actions.parallel(Actions.scaleTo(5f,5f,0.5f),Actions.alpha(0.0f,0.5f)),
                Actions.run(callback));
        // Needs the table, so initDialog must have run. Scale reaches 5 and alpha reaches 0
        // together after half a second, then the callback runs.
        table.addAction(sequenceAction);
    }

    public void setActive(boolean active){
        if(table != null){
            if(visibleFlag != active){
                visibleFlag = active;
            }
        }
    }

    @Override
    public float getX(){
        return super.getX();
    }

    @Override
    public float getY(){
        return super.getY();
    }

    public void setDialogData(Campaign data){
        this.dialogData = data;
    }

    public void requestInit(){
        pendingInit = true;
    }

    @Override
    public void act(float delta) {
        // The balloon is not a child of this group, so its frame counter advances only through
        // this call; this group never draws it.
        balloon.act(delta);
        super.act(delta);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch,parentAlpha);
        // Deferred to draw so texture creation happens on the rendering thread; the new table is
        // drawn from the next frame on.
        if(pendingInit){
            initDialog();
            pendingInit = false;
        }

        // The table's background draw leaves its own alpha in the batch color; forcing alpha back
        // to 1 keeps later actors from drawing faded.
        batch.setColor(batch.getColor().r,batch.getColor().g,batch.getColor().b,1);
    }

    public void dispose() {
        backgroundTexture.dispose();
        if(textTexture != null){
            textTexture.dispose();
        }
        balloon.dispose();
        shapeRenderer.dispose();
    }

    public Campaign getDialogData() {
        return dialogData;
    }
}

/*
 * A scene-graph node with optional translation, orientation, rotation, scale and pivot matrices,
 * an optional Sprite, an opacity and an ordered child list. update advances the node's tweens and
 * sprite and then recurses into the children. draw multiplies the matrices onto the GL modelview
 * stack, combines alpha, and draws the sprite before the children. Touch dispatch carries an
 * accumulated matrix down the tree, tries children from last to first, and unprojects the window
 * point into each node's local space to test its sprite. A subtree is attached to a Director when
 * it joins a tree rooted at a RootNode, and detached when it is removed from one.
 */
package com.vallenor.scene;

import android.graphics.PointF;
import android.opengl.GLU;

import com.raltaria.Tween;
import com.gl.sprite.Sprite;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import mobi.zalmelin.common_module.utils.LogUtils;

public class Node {
	// ノードのパラメータグループ毎に座標移動回転などの行列を持つ

	static int nodeCount = 0;
	
	String name;
	
	Matrix2 translation;	// translation, position
	Matrix2 rotation;
	Matrix2 scale;
	Matrix2 pivot;
	Node parent;
	GL10 gl;
	List<Node> children = new ArrayList<Node>();
	Sprite drawable;
	boolean visible = true;
	float alpha = 1.0f;
	boolean attached = false;
	boolean ignoreParentAlpha = false;
	
	
	
	/**
	 * Starts as the identity quaternion, so a new node is unrotated; after setOrientation(null),
	 * draw and getLocalMatrix skip it.
	 */
	Quaternion orientation = new Quaternion(0.0f, 0.0f, 0.0f, 1.0f);

	
	public Node() {
		nodeCount++;
		name = "Node_" + nodeCount;
	}
	
	public Node(String name) {
		nodeCount++;
		this.name = name;
	}
	
	/**
	 * 移動行列を作成
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public final void translate(float x, float y, float z) {
		if (translation == null) {
			translation = new Matrix2();
		}
		translation.setTranslate(x, y, z);
	}
	
	/**
	 * 2Dの移動行列を作成
	 * @param x
	 * @param y
	 */
	public final void translate2D(float x, float y) {
		if (translation == null) {
			translation = new Matrix2();
		}
		translation.setTranslate(x, y, 0.0f);
	}
	
	/**
	 *  ノードのX軸移動量を取得
	 */
	public final float getX() {
		// Index 12 (13 in getY) holds the x (y) translation in the column-major layout that
		// glMultMatrixf reads in draw; the result is 0 when no translation was ever set.
		return translation == null ? 0.0f : translation.getValues()[12];
	}
	
	/**
	 * ノードのY軸移動量を取得
	 */
	public final float getY() {
		return translation == null ? 0.0f : translation.getValues()[13];
	}
	
	/**
	 * ノードXY拡大倍率をの変形行列を作成
	 * 
	 * @param x
	 * @param y
	 */
	public final void setScale(float x, float y) {
		if (scale == null) {
			scale = new Matrix2();
		}		
		scale.setScale(x, y, 1.0f);
	}

	/**
	 * 拡大倍率の変形行列を作りなおす（中心の位置を動かしながらXYの拡大倍率を指定し直す）
	 * パラメ−タPivotを調整したのち変形させる
	 * 
	 * @param x
	 * @param y
	 * @param pivotX
	 * @param pivotY
	 */
	public final void scaleAround(float x, float y, float pivotX, float pivotY) {
		if (scale == null) {
			scale = new Matrix2();
		}
		scale.translate(-pivotX, -pivotY);
		scale.scale(x, y, 1.0f);
		scale.translate(pivotX, pivotY);
		scale.apply();
	}
	
	/**
	 * 拡大倍率Xを取得
	 */
	public final float getScaleX() {
		return scale == null ? 1.0f : scale.getScaleX();
	}

	/**
	 * 拡大倍率Yを取得
	 */
	public final float getScaleY() {
		return scale == null ? 1.0f : scale.getScaleY();
	}
	
	/**
	 * ノードのXの伸縮度（移動量）を取得
	 */
	public final float getScaleOffsetX() {
		return scale == null ? 0.0f : scale.values[12];
	}
	
	/**
	 * ノードのYの伸縮度（移動量）を取得
	 */
	public final float getScaleOffsetY() {
		return scale == null ? 0.0f : scale.values[13];
	}
	
	/**
	 * 
	 * @param scaleX
	 * @param scaleY
	 * @param offsetX
	 * @param offsetY
	 */
	public final void setScaleAndOffset(float scaleX, float scaleY, float offsetX, float offsetY) {
		if (scale == null) {
			scale = new Matrix2();
		}		
		scale.setScale(scaleX, scaleY, 1.0f);
		// Writes the offsets into the translation slots of the scale matrix, where getScaleOffsetX
		// and getScaleOffsetY read them back.
		scale.values[12] = offsetX;
		scale.values[13] = offsetY;
	}
	
	/**
	 * ノードのスペース内の向き？
	 * 
	 * @param o
	 */
	public final void setOrientation(Quaternion o) {
		orientation = o;
	}

	/**
	 * ノードの透明度を設定
	 * 
	 */
	public void setAlpha(float a) {
		alpha = a;
	}
	
	/**
	 * ノードの表示非表示設定
	 * 
	 */
	public final void setVisible(boolean visible) {
		this.visible = visible;
	}


	public void setDrawable(Sprite drawable) {
		this.drawable = drawable;
	}	
	
	public Sprite getDrawable() {
		return this.drawable;
	}
	

	public void addChild(Node child) {
		synchronized(this.children) {
			this.children.add(child);
			child.parent = this;
			
		}
		// Attachment happens only when this subtree hangs under a RootNode; a child added to a
		// detached subtree is attached later, when attach recurses from an ancestor.
		Node p = this.getRoot();
		if (p instanceof RootNode) {
			child.attach(((RootNode)p).director);
		}
	}
	
	   public final Node getRoot() {
	        Node root = this;
	        while (root.parent != null) {
	            root = root.parent;	            
	        }

	        return root;
	    }
	   
	    protected final void attach(Director director) {	        
	    	// onAttach runs only on the change from unattached to attached, but the recursion
	    	// always continues, so descendants added since then are attached too.
	    	if (!attached) {
	    		onAttach(director);
	        }	    	
	    	attached = true;
	        for (Node child : children) {
	            child.attach(director);
	        }
	    }

	    protected final void detach(Director director) {
	    	// onDetach likewise fires once per change, and children are detached every time.
	    	if (attached) {
	    		onDetach(director);
	    	}
	    	attached = false;
	    	for (Node child : children) {
	            child.detach(director);
	        }
	    }
	    
	
	public void removeChild(Node child) {
		synchronized(this.children) {
			if (this.children.remove(child)) {
				child.parent = null;
			}
			// Detaches only a child that was attached, and only while this node still sits under a
			// RootNode, whose director is passed to onDetach.
			if (child.attached) {
				Node p = this.getRoot();
				if (p instanceof RootNode) {
					child.detach(((RootNode)p).director);
				}
			}
			
		}			
	}
	
	public Node findChild(String find) {
		synchronized(this.children) {
			for (Node n : children) {				
				// Searches direct children only, in insertion order; the first match wins.
				if (n.name.equals(find)) {
					return n;
				}
			}
		}			
		return null;
	}
	
	public void update(GL10 gl, long frameDuration) {
		// An invisible node freezes its tweens, its sprite and its whole subtree, not just its
		// drawing.
		if (!visible) {
			return;
		}		
		updateAnimations(frameDuration);
		
		// 自分を更新
		if (drawable != null) {			
			drawable.update(gl, frameDuration);		
		}
		
		// 子供を更新 (over a copy: a tween's listener may remove a child, as the finger hint does)
		synchronized(this.children) {
			for (Node n : new ArrayList<Node>(this.children)) {
				n.update(gl, frameDuration);
			}
		}
	}

	/*
	 * 変形行列をつなげて描画するだけ。
	 * */
	public void draw(GL10 gl, float alpha) {
		if (!visible) {
			return;
		}
		this.gl = gl;

		// Push and pop keep this node's transform out of its siblings. GL applies the matrix
		// multiplied last first, so vertices are pivoted, then scaled, rotated, oriented and
		// finally translated.
		gl.glPushMatrix();
		if (translation != null) {
			gl.glMultMatrixf(translation.getValues(), 0);
		}
		if (orientation != null) {
			gl.glMultMatrixf(orientation.toMatrix().getValues(), 0);
		}
		if (rotation != null) {
			gl.glMultMatrixf(rotation.getValues(), 0);
		}
		if (scale != null) {
			gl.glMultMatrixf(scale.getValues(), 0);
		}
		if (pivot != null) {
			gl.glMultMatrixf(pivot.getValues(), 0);
		}
		
		float a;
		// Alpha compounds down the tree: a parent at 0.5 and a child at 0.8 draw the child at 0.4,
		// unless ignoreParentAlpha keeps the child's own 0.8.
		if (this.ignoreParentAlpha) {
			a = this.alpha;
		}
		else {
			a = this.alpha * alpha;
		}
		if (drawable != null) {			
			drawable.draw(gl, a);		
		}
		// 子供を描画
		synchronized(this.children) {
			// Children draw in list order, so later children paint over earlier ones; touch
			// dispatch walks the list in reverse to match.
			for (Node n : this.children) {
				n.draw(gl, a);
			}
		}
		
		gl.glPopMatrix();		
	}
	
	// release 時の処理。テクスチャ削除だけ。あとGCに任せる
	public void dispose() {
		if (drawable != null) {
			drawable.release();
			drawable = null;
		}
		
		// Each child releases its own subtree first; removeAllChildren then detaches the children
		// (if this node is attached) and empties the list.
		synchronized(this.children) {
			for (Node n : this.children) {
				n.dispose();
			}
			this.removeAllChildren();
		}

	}


	public void onAttach(Director director) {
	}
	

	public void onDetach(Director director) {
	}
	
	public void removeAllChildren() {
		synchronized(this.children) {
			if (attached) {
				RootNode r = (RootNode) getRoot();
				for (Node child : children) {
					child.detach(r.director);
				}
			}
			this.children.clear();
		}
	}

	public boolean hitTest(int x, int y) {
		if (drawable != null && attached) {
			Node root = getRoot();
			if (root instanceof RootNode) {
				// Screen y grows downward while GL window y grows upward, so y is flipped against
				// the root's height before unprojecting.
				PointF p = this.screenToLocal(x, ((RootNode)root).getHeight() - y);
				return drawable.contains(p.x, p.y);				
			}			
		}
		return false;
	}


	protected boolean dispatchTouchDown(int x, int y, float[] upperMatrix, float[] projectionMatrix, int viewport[], HitResult hr){
		Matrix2 thisMatrix = getLocalMatrix();
		// m maps this node's local coordinates to world space: the ancestors' product times
		// getLocalMatrix.
		Matrix2 m = new Matrix2(upperMatrix).multiply(thisMatrix);
		
		synchronized(this.children) {
			int size = children.size();
			// Goes from the last child to the first, so the child drawn on top is tried first; the
			// first child that claims the touch ends the search.
			for (int i = size - 1; i >= 0; i--) {				
				Node child = children.get(i);
				
				boolean handled = child.dispatchTouchDown(x, y, m.getValues(), projectionMatrix, viewport, hr);
				if (handled) {				
					return true;
				}
			}	
		}
		if (drawable != null) {
			float res[] = new float[16];
			// Unprojects the window point at depth 0 through m, the projection and the viewport;
			// res[0] and res[1] then hold the point in this node's local coordinates.
			GLU.gluUnProject(x, y, 0, m.getValues(), 0, projectionMatrix, 0, viewport, 0, res, 0);

			float ax = res[0];
			float ay = res[1];
			LogUtils.logDebug("OX", "("+x+","+ y+") => ("+res[0] +", "+res[1]+", "+res[2]+")");
			if (drawable.contains(res[0], res[1])) {
				LogUtils.logDebug("aaa", "hit!!");
				// Recorded as the hit even when nothing claims it; a later hit in the same walk
				// overwrites it.
				hr.hitNode = this;
				if (touchHandler != null) {
					// A TouchHandler decides whether the touch is claimed; without one, it is
					// claimed only when a ClickListener is set. RootNode routes later moves and
					// the up only after a claimed down.
					return touchHandler.onTouchDown(this, ax, ay);	
				}
				return clickListener != null;	
			}
		}
		return false;
	
	}
	
	
	
	protected boolean dispatchTouchUp(int x, int y, float[] upperMatrix, float[] projectionMatrix, int viewport[], HitResult hr) {
		Matrix2 thisMatrix = getLocalMatrix();
		Matrix2 m = new Matrix2(upperMatrix).multiply(thisMatrix);

		synchronized(children) {

			for (int i = children.size() - 1; i >= 0; i--) {
				Node child = children.get(i);
				boolean handled = child.dispatchTouchUp(x, y, m.getValues(), projectionMatrix, viewport, hr);
				if (handled) {				
					return true;
				}
			}
		}

		if (drawable == null) {
			return false;
		}
		
		// Only the node that took the down handles the up; reaching it returns true and stops the
		// walk, whether or not the finger lifted inside the sprite.
		if (this != hr.hitNode) {				
			return false;
		}
		
		float res[] = new float[16];
		GLU.gluUnProject(x, y, 0, m.getValues(), 0, projectionMatrix, 0, viewport, 0, res, 0);

		float ax = res[0];
		float ay = res[1];
		// When the finger lifts inside the sprite, TouchHandler.onTouchUp runs and then onClick;
		// outside it, only onTouchOutside runs.
		if (drawable.contains(res[0], res[1])) {
			if (touchHandler != null) {
				touchHandler.onTouchUp(ax, ay);	
			}
			if (clickListener != null) {
				clickListener.onClick(this);
			}
		}
		else {
			if (touchHandler != null) {
				touchHandler.onTouchOutside();
			}
		}
		return true;
	}

	protected boolean dispatchTouchMove(
			int x, int y,
			float[] upperMatrix,
			float[] projectionMatrix, int viewport[], 
			HitResult hr) {
		Matrix2 thisMatrix = getLocalMatrix();
		Matrix2 m = new Matrix2(upperMatrix).multiply(thisMatrix);

		synchronized(children) {

			for (int i = children.size() - 1; i >= 0; i--) {
				Node child = children.get(i);
				boolean handled = child.dispatchTouchMove(x, y, m.getValues(), projectionMatrix, viewport, hr);
				if (handled) {				
					return true;
				}
			}
		}

		if (drawable == null) {
			return false;
		}
		
		if (this != hr.hitNode) {				
			return false;
		}
		
		float res[] = new float[16];
		GLU.gluUnProject(x, y, 0, m.getValues(), 0, projectionMatrix, 0, viewport, 0, res, 0);

		float ax = res[0];
		float ay = res[1];
		// Moves go to the hit node wherever the finger now is, with no inside test.
		if (touchHandler != null) {
			touchHandler.onTouchMove(ax, ay);	
		}
		
		return true;
	}
	
	/**
	 * Carries the node that took the touch-down from the down dispatch to the matching move and up
	 * dispatches; of its fields, the dispatch methods here use only hitNode.
	 */
	protected static class HitResult {
		boolean handled = false;
		Node root = null;
		Node hitNode = null;
		float localX = 0;
		float localY = 0;
	}
	
	/*
	 * ルートからこのノードまでの合成変形行列を取得
	 */
	protected Matrix2 getWorldMatrix() {
		// Matrices are pushed from this node up to the root, so popping multiplies the root's
		// first: c = root × … × parent × this.
		Stack<Matrix2> matrixStack = new Stack<Matrix2>();
		matrixStack.push(getLocalMatrix());		
		Node n = parent;
		while (n != null) {
			matrixStack.push(n.getLocalMatrix());
			n = n.parent;
		}
		Matrix2 c = new Matrix2();
		while (!matrixStack.isEmpty()) {
			Matrix2 m = matrixStack.pop();
			if (m == null) {
				break; 
			}
			c = c.multiply(m);
		}
		return c;
	}

	private Matrix2 getLocalMatrix() {
		// Multiplies a fresh Matrix2 by translation, orientation, rotation and scale in the order
		// draw applies them, skipping any that are absent.
		Matrix2 m = new Matrix2();
		if (this.translation != null) {
			m = m.multiply(this.translation);
		}
		if (this.orientation != null) {
			m = m.multiply(this.orientation.toMatrix());
		}
		if (this.rotation != null) {
			m = m.multiply(this.rotation);
		}
		if (this.scale != null) {
			m = m.multiply(this.scale);
		}
		return m;		
	}
	

	private RootNode findScreenNode() {
		// Starts at the parent, so it finds the nearest RootNode ancestor, never this node itself.
		Node n = parent;
		while (n != null) {
			if (n instanceof RootNode) {
				return (RootNode)n;
			}
			n = n.parent;
		}
		return null;
	}
	public PointF screenToLocal(float screenX, float screenY) {
		Matrix2 m = getWorldMatrix();
		RootNode root = findScreenNode();
		// Returns null for a node with no RootNode ancestor; screenY must already be in GL's
		// bottom-up window coordinates.
		if (root == null){
			return null;
		}
		float[] projectionMatrix = root.getProjection();
		int[] viewport = root.getViewport();
		float res[] = new float[16];
		GLU.gluUnProject(screenX, screenY, 0, m.getValues(), 0, projectionMatrix, 0, viewport, 0, res, 0);

		PointF ret = new PointF();
		ret.set(res[0], res[1]);

		return ret;
	}
	

	public interface TouchHandler {
		/**
		 * Returning true claims the touch, so the later moves and the up are routed to this node.
		 */
		public boolean onTouchDown(Node target, float localX, float localY);
		public void onTouchUp(float localX, float localY);
		public void onTouchMove(float localX, float localY);
		public void onTouchOutside();
	}
	
	public interface ClickListener {
		public void onClick(Node target);
	}
	
	TouchHandler touchHandler = null;
	
	public void setTouchHandler(TouchHandler h) {
		this.touchHandler = h;
	}
	
	ClickListener clickListener = null;
	// Copied on write, so tweens may be added from any thread or from a tween's listener while
	// updateAnimations runs; a tween added meanwhile starts on the next update.
	List<Tween> animations = new CopyOnWriteArrayList<Tween>();
	
	public void addAnimation(Tween tween) {
		animations.add(tween);
		// Seeks to 0 so the tween starts from its beginning.
		tween.seek(0L);
	}

	/**
	 * The tweens fire their end and are dropped on the next update.
	 */
	public void cancelAnimations() {
		// A copy, since the GL thread may drop finished tweens meanwhile.
		for (Tween t : new ArrayList<Tween>(animations)) {
			t.cancel();
		}
	}
	
	private void updateAnimations(long frameDuration) {
		ArrayList<Tween> toRemoves = new ArrayList<Tween>();
		// Iterates the copy-on-write snapshot. Cancelled tweens fire their end without a final
		// update, and finished ones are dropped after the update that finished them.
		for (Tween t : animations) {
			if (t.isCancelled()) {
				t.fireEnd();
				toRemoves.add(t);
				continue;
			}
			t.update(frameDuration, this);
			if (t.isFinished()) {
				toRemoves.add(t);
			}
		}
		
		for (Tween t : toRemoves) {
			animations.remove(t);
		}
	}

	
	public void setIgnoreParentAlpha(boolean ignore) {
		this.ignoreParentAlpha  = ignore;
	}

}

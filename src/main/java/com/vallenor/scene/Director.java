package com.vallenor.scene;

import android.os.SystemClock;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * 
 *  scene graph root
 */
public class Director {
	protected RootNode root = new RootNode(this);
	
	boolean started = false;
	
	/**
	 * Static, so it holds the root of whichever Director last got a surface or frame callback.
	 */
	static RootNode current = null;
	
	public static RootNode getCurrent() {
		return current;
	}

	public void onSurfaceCreated(GL10 gl) {
		started = true;

		current = root;

	}
	
	public boolean isStarted() {
		return started;
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
		current = root;
	}

	public void onPause() {
		
	}

	public void onResume() {
		
	}
	
	public void destroy() {
		root.dispose();
	}

	public void onDrawFrame(GL10 gl) {
		// Set before the delayed tasks so a task calling getCurrent sees this root.
		current = root;
		
		// run delayed tasks
		runDelayedTasks();
				
		root.onFrame(gl);
	}

	
	public final void render(GL10 gl, float alpha) {
		root.draw(gl, alpha);
	}
	
	/**
	 * input click event
	 * init touch down 
	 * param [x, y]
	 */
	public final void dispatchTouchDown(int xs[], int ys[]) {
		root.touchDown(xs[0], ys[0]);
		synchronized(listeners) {
			for (TouchListener l : listeners) {
				l.onTouchDown(root, xs, ys);
			}
		}		
	}
	
	/**
	 * input click event
	 * init touch move 
	 * param [x, y]
	 */
	public final void dispatchTouchMove(int xs[], int ys[]) {
		root.touchMove(xs[0], ys[0]);
		synchronized(listeners) {
			for (TouchListener l : listeners) {
				l.onTouchMove(root, xs, ys);
			}
		}		
	}
	
	/**
	 * input click event
	 * init touch up 
	 * param [x, y]
	 */
	public final void dispatchTouchUp(int xs[], int ys[]) {
		root.touchUp(xs[0], ys[0]);
		synchronized(listeners) {
			for (TouchListener l : listeners) {
				l.onTouchUp(root, xs, ys);
			}
		}		
	}
	
	
	/**
	 *  set viewport. does equal to g10.glViewport
	 *  
	 */
	public final void setViewport(GL10 gl, int w, int h, float left, float right, float bottom, float top) {
		root.setViewport(gl, w, h, left, right, bottom, top);
	}

	/*
	 * get root node
	 */
	public final RootNode getRoot() {
		return this.root;
	}
	
	/**
	 * touch event listener impl
	 * OnTouchDown : bind []x, []y event
	 * OnTouchMove : bind []x, []y event
	 * OnTouchUp : bind []x, []y event
	 */
	public interface TouchListener {
		public void onTouchDown(RootNode node, int xs[], int ys[]);
		public void onTouchMove(RootNode node, int xs[], int ys[]);
		public void onTouchUp(RootNode node, int xs[], int ys[]);		
	}
	
	ArrayList<TouchListener> listeners = new ArrayList<TouchListener>();

	/**
	 * add event listener
	 */
	public void addListener(TouchListener l) {
		synchronized(listeners) {
			listeners.add(l);
		}
	}
	/**
	 * remove event listener
	 */
	public void removeListener(TouchListener l) {
		synchronized(listeners) {
			listeners.remove(l);
		}
	}
	
	/**
	 * startTime is taken from uptimeMillis when the task is created, not when it is posted.
	 */
	static public class DelayedTask {
		Runnable task;
		long delay;
		long startTime;
		
		public DelayedTask(Runnable task, long delay) {
			super();
			this.task = task;
			this.delay = delay;
			this.startTime = SystemClock.uptimeMillis();
		}
		
	}
	
	ArrayList<DelayedTask> delayedTasks = new ArrayList<DelayedTask>();
	
	/**
	 * Not synchronized: post from the thread that calls onDrawFrame, and not from inside a running
	 * task, because runDelayedTasks iterates this list.
	 */
	public void postDelayed(Runnable task, long delay) {
		delayedTasks.add(new DelayedTask(task, delay));
	}
	
	/**
	 * A task is due once uptime reaches startTime + delay. For example, posted at 1000 with delay
	 * 500, it runs on the first frame at or after 1500, and only once. Due tasks are removed after
	 * the loop so the list is not changed while it is iterated.
	 */
	private void runDelayedTasks() {
		ArrayList<DelayedTask> toRemoves = null;
		long currentTime = SystemClock.uptimeMillis();
		for (DelayedTask t : delayedTasks) {
			if (currentTime >= t.startTime + t.delay) {
				t.task.run();
				if (toRemoves == null) {
					toRemoves = new ArrayList<DelayedTask>();
				}
				toRemoves.add(t);
			}
		}
		
		if (toRemoves != null) {
			for (DelayedTask task: toRemoves) {
				delayedTasks.remove(task);
			}
		}
	}
}

package com.alrarel.bbrallycore;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * The game's view: runs the renderer, and hands it each finger's touches on the GL thread.
 */
public class GameGLView extends GLSurfaceView {
	final RallyRenderer renderer;

	public GameGLView(Context context, RallyRenderer renderer) {
		super(context);
		this.renderer = renderer;
		setRenderer(renderer);
	}

	/**
	 * Every finger of a move is passed on, and every finger of a cancel let go; a finger that goes
	 * down or up is passed on alone.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		final boolean down = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP
				&& action != MotionEvent.ACTION_CANCEL;
		for (int i = 0; i < event.getPointerCount(); ++i) {
			if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_CANCEL && i != event.getActionIndex()) continue;
			final int pointerId = event.getPointerId(i);
			final float x = event.getX(i), y = event.getY(i);
			queueEvent(new Runnable() {
				public void run() {
					renderer.onTouch(pointerId, x, y, down);
				}
			});
		}
		return true;
	}
}

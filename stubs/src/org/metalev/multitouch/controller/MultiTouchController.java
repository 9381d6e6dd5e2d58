/*
 * Stand-in for org.metalev.multitouch.controller.MultiTouchController (the multi-touch library the
 * sticker screen was built with; no Maven registry serves it). Written from its callers in
 * StickerImageMTouch and StickerActivity only: one finger drags the object under it, two fingers
 * scale it by the change of their distance and turn it by the change of their angle around their
 * midpoint, lifting the last finger ends the gesture.
 */
package org.metalev.multitouch.controller;

import android.view.MotionEvent;

public class MultiTouchController<T> {

	/** The view that owns the objects the gestures move. */
	public interface MultiTouchObjectCanvas<T> {
		/** The object under the touch point, or null when there is nothing to drag. */
		public T getDraggableObjectAtPoint(PointInfo touchPoint);

		public void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		/** Returns false when the object refuses the new position. */
		public boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale,
				PointInfo touchPoint);

		/** Called with the dragged object when a gesture starts and with null when it ends. */
		public void selectObject(T obj, PointInfo touchPoint);
	}

	/** Centre, scale and angle (radians) of an object, with flags for what a gesture may change. */
	public static class PositionAndScale {
		private float xOff, yOff, scale, scaleX, scaleY, angle;
		private boolean updateScale, updateScaleXY, updateAngle;

		public void set(float xOff, float yOff, boolean updateScale, float scale,
				boolean updateScaleXY, float scaleX, float scaleY, boolean updateAngle, float angle) {
			this.xOff = xOff;
			this.yOff = yOff;
			this.updateScale = updateScale;
			this.scale = scale;
			this.updateScaleXY = updateScaleXY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.updateAngle = updateAngle;
			this.angle = angle;
		}

		public float getXOff() {
			return xOff;
		}

		public float getYOff() {
			return yOff;
		}

		public float getScale() {
			return scale;
		}

		public float getScaleX() {
			return scaleX;
		}

		public float getScaleY() {
			return scaleY;
		}

		public float getAngle() {
			return angle;
		}
	}

	/** The fingers on the screen at one event. getX/getY give their midpoint. */
	public static class PointInfo {
		private int numPoints;
		private float[] xs = new float[2], ys = new float[2], pressures = new float[2];
		private boolean isDown;

		public void set(PointInfo other) {
			numPoints = other.numPoints;
			xs = other.xs.clone();
			ys = other.ys.clone();
			pressures = other.pressures.clone();
			isDown = other.isDown;
		}

		/** Takes the pointers of the event, leaving out the one that a pointer-up lifts. */
		private void set(MotionEvent event) {
			int action = event.getActionMasked();
			int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
			int n = event.getPointerCount();
			xs = new float[Math.max(n, 2)];
			ys = new float[xs.length];
			pressures = new float[xs.length];
			numPoints = 0;
			for (int i = 0; i < n; i++) {
				if (i != lifted) {
					xs[numPoints] = event.getX(i);
					ys[numPoints] = event.getY(i);
					pressures[numPoints] = event.getPressure(i);
					numPoints++;
				}
			}
			isDown = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		}

		public boolean isDown() {
			return isDown;
		}

		public int getNumTouchPoints() {
			return numPoints;
		}

		public float getX() {
			return numPoints < 2 ? xs[0] : (xs[0] + xs[1]) / 2;
		}

		public float getY() {
			return numPoints < 2 ? ys[0] : (ys[0] + ys[1]) / 2;
		}

		public float[] getXs() {
			return xs;
		}

		public float[] getYs() {
			return ys;
		}

		public float[] getPressures() {
			return pressures;
		}

		private float getDistance() {
			return numPoints < 2 ? 0 : (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
		}

		private float getAngle() {
			return numPoints < 2 ? 0 : (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
		}
	}

	private final MultiTouchObjectCanvas<T> mCanvas;
	private final PointInfo mCurrPt = new PointInfo();
	private T mDragged;
	// Where the object and the fingers were when the current finger count began.
	private final PositionAndScale mStartPos = new PositionAndScale();
	private float mStartX, mStartY, mStartDist, mStartAngle;

	public MultiTouchController(MultiTouchObjectCanvas<T> canvas) {
		mCanvas = canvas;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		mCurrPt.set(event);
		if (action == MotionEvent.ACTION_DOWN) {
			mDragged = mCanvas.getDraggableObjectAtPoint(mCurrPt);
			if (mDragged != null) {
				mCanvas.selectObject(mDragged, mCurrPt);
				anchor();
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mDragged = null;
			mCanvas.selectObject(null, mCurrPt);
		} else if (mDragged != null) {
			if (action == MotionEvent.ACTION_MOVE) {
				move();
			} else if (action == MotionEvent.ACTION_POINTER_DOWN
					|| action == MotionEvent.ACTION_POINTER_UP) {
				anchor();
			}
		}
		return true;
	}

	/** A gesture step starts from the object's present state and the present fingers. */
	private void anchor() {
		mCanvas.getPositionAndScale(mDragged, mStartPos);
		mStartX = mCurrPt.getX();
		mStartY = mCurrPt.getY();
		mStartDist = mCurrPt.getDistance();
		mStartAngle = mCurrPt.getAngle();
	}

	private void move() {
		PositionAndScale p = mStartPos;
		float x = p.xOff + mCurrPt.getX() - mStartX;
		float y = p.yOff + mCurrPt.getY() - mStartY;
		float ratio = 1, turn = 0;
		if (mCurrPt.getNumTouchPoints() >= 2 && mStartDist > 0) {
			if (p.updateScale || p.updateScaleXY)
				ratio = mCurrPt.getDistance() / mStartDist;
			if (p.updateAngle)
				turn = mCurrPt.getAngle() - mStartAngle;
			// The centre turns and scales with the fingers around their midpoint.
			float dx = (p.xOff - mStartX) * ratio, dy = (p.yOff - mStartY) * ratio;
			float cos = (float) Math.cos(turn), sin = (float) Math.sin(turn);
			x = mCurrPt.getX() + dx * cos - dy * sin;
			y = mCurrPt.getY() + dx * sin + dy * cos;
		}
		PositionAndScale next = new PositionAndScale();
		next.set(x, y, p.updateScale, p.scale * ratio, p.updateScaleXY, p.scaleX * ratio,
				p.scaleY * ratio, p.updateAngle, p.angle + turn);
		mCanvas.setPositionAndScale(mDragged, next, mCurrPt);
	}
}

package info.obneto.lib.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that is fitted to the view at zoom 1 (the min zoom) and can be zoomed up to the max zoom
 * by pinch or double tap, and panned by drag within the image bounds.
 */
public class TouchImageView extends ImageView {

	/** Called when a touch (pinch, double tap or drag) changes the zoom or position; setZoom does not call it. */
	public interface OnTouchImageViewListener {
		void onMove();
	}

	private final Matrix _matrix = new Matrix();
	private final float _minZoom = 1;
	private float _maxZoom = 3;
	private float _doubleTapZoomFactor = 1;
	private float _zoom = 1;
	// The scale that fits the image to the view, or 0 until the view is laid out with an image.
	private float _fitScale;
	private float _transX;
	private float _transY;
	private ScaleGestureDetector _scaleDetector;
	private GestureDetector _gestureDetector;
	private OnTouchImageViewListener _listener;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		_scaleDetector = new ScaleGestureDetector(context, _scaleListener);
		_gestureDetector = new GestureDetector(context, _gestureListener);
	}

	public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
		_listener = listener;
	}

	public float getCurrentZoom() {
		return _zoom;
	}

	public float getMinZoom() {
		return _minZoom;
	}

	public float getMaxZoom() {
		return _maxZoom;
	}

	public void setMaxZoom(float maxZoom) {
		_maxZoom = maxZoom;
		// A lower max also lowers the current zoom.
		setZoom(_zoom);
	}

	/**
	 * The factor is the fraction of the zoom range (max - min) that a double tap adds; for example,
	 * 0.51 with max 6 goes 1, 3.55, 6 (capped), and a double tap at max zoom goes back to min.
	 */
	public void setDoubleTapZoomFactor(float factor) {
		_doubleTapZoomFactor = factor;
	}

	/** The zoom is clamped to [min, max] and kept about the view's centre. */
	public void setZoom(float zoom) {
		zoomAbout(zoom, getWidth() / 2f, getHeight() / 2f);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		_scaleDetector.onTouchEvent(event);
		_gestureDetector.onTouchEvent(event);
		return true;
	}

	/** Fits the image to the view, then applies the current zoom about the centre. */
	private void fitImage() {
		// The super constructor may set an image before this class's fields are set.
		if (_matrix == null)
			return;
		_fitScale = 0;
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0)
			return;
		_fitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		float scale = _fitScale * _zoom;
		_transX = (getWidth() - d.getIntrinsicWidth() * scale) / 2;
		_transY = (getHeight() - d.getIntrinsicHeight() * scale) / 2;
		updateMatrix();
	}

	private void zoomAbout(float zoom, float x, float y) {
		zoom = Math.max(_minZoom, Math.min(zoom, _maxZoom));
		// The image point under (x, y) stays there.
		float k = zoom / _zoom;
		_transX = x - (x - _transX) * k;
		_transY = y - (y - _transY) * k;
		_zoom = zoom;
		updateMatrix();
	}

	private void updateMatrix() {
		Drawable d = getDrawable();
		if (_fitScale == 0 || d == null)
			return;
		float scale = _fitScale * _zoom;
		_transX = keepInView(_transX, getWidth(), d.getIntrinsicWidth() * scale);
		_transY = keepInView(_transY, getHeight(), d.getIntrinsicHeight() * scale);
		_matrix.setScale(scale, scale);
		_matrix.postTranslate(_transX, _transY);
		setImageMatrix(_matrix);
	}

	/** An image narrower than the view is centred; a wider one may leave no gap at either edge. */
	private static float keepInView(float trans, float viewSize, float imageSize) {
		if (imageSize <= viewSize)
			return (viewSize - imageSize) / 2;
		return Math.max(viewSize - imageSize, Math.min(trans, 0));
	}

	/** Tells the listener if a touch changed the zoom or position from the given values. */
	private void touched(float oldZoom, float oldTransX, float oldTransY) {
		if (_listener != null && (oldZoom != _zoom || oldTransX != _transX || oldTransY != _transY))
			_listener.onMove();
	}

	private final ScaleGestureDetector.SimpleOnScaleGestureListener _scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float zoom = _zoom, transX = _transX, transY = _transY;
			zoomAbout(_zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			touched(zoom, transX, transY);
			return true;
		}
	};

	private final GestureDetector.SimpleOnGestureListener _gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			float zoom = _zoom, transX = _transX, transY = _transY;
			_transX -= distanceX;
			_transY -= distanceY;
			updateMatrix();
			touched(zoom, transX, transY);
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			float zoom = _zoom, transX = _transX, transY = _transY;
			float target = (_zoom >= _maxZoom) ? _minZoom : _zoom + _doubleTapZoomFactor * (_maxZoom - _minZoom);
			zoomAbout(target, e.getX(), e.getY());
			touched(zoom, transX, transY);
			return true;
		}
	};

}

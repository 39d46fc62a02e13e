package c.a.a.a;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Replacement for the image zoom attacher the photo viewer links (its library is served only as
 * an AAR needing support libraries that can't be had here): pinch zoom on the ImageView.
 */
public class c_2 extends ScaleGestureDetector.SimpleOnScaleGestureListener implements View.OnTouchListener {
	private final ImageView imageView;
	private final ScaleGestureDetector detector;
	private final Matrix matrix = new Matrix();
	/** Scale of the image against its size when attached, kept from 1 to 5. */
	private float scale = 1f;

	public c_2(ImageView imageView) {
		this.imageView = imageView;
		detector = new ScaleGestureDetector(imageView.getContext(), this);
		matrix.set(imageView.getImageMatrix());
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setImageMatrix(matrix);
		imageView.setOnTouchListener(this);
	}

	@Override
	public boolean onScale(ScaleGestureDetector d) {
		float factor = Math.max(1f, Math.min(5f, scale * d.getScaleFactor())) / scale;
		scale *= factor;
		matrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
		imageView.setImageMatrix(matrix);
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}

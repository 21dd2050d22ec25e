// Stand-in for the map utility library's BubbleIconFactory: draws a text label centred on a
// rounded bubble of the style's colour, as a marker icon. The form the app calls is served by no
// registry reachable here.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class BubbleIconFactory {

	public enum Style {
		RED(0xFFE53935),
		GREEN(0xFF43A047);

		final int colour;

		Style(int colour) {
			this.colour = colour;
		}
	}

	private final Context _context;
	private int _textAppearance;
	private Style _style = Style.RED;

	public BubbleIconFactory(Context context) {
		_context = context;
	}

	/**
	 * This stub ignores the context argument: it only stores the style id and applies it, with the
	 * constructor's context, to a fresh TextView on each makeIcon call, unlike the library, which
	 * applies it with the given context.
	 */
	public void setTextAppearance(Context context, int styleResId) {
		_textAppearance = styleResId;
	}

	public void setStyle(Style style) {
		_style = style;
	}

	public Bitmap makeIcon(String text) {
		TextView textView = new TextView(_context);
		if (_textAppearance != 0) {
			textView.setTextAppearance(_textAppearance);
		}
		textView.setGravity(Gravity.CENTER);
		textView.setText(text);
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		textView.measure(unspecified, unspecified);
		int textWidth = textView.getMeasuredWidth();
		int textHeight = textView.getMeasuredHeight();
		textView.layout(0, 0, textWidth, textHeight);

		float density = _context.getResources().getDisplayMetrics().density;
		int paddingX = Math.round(8 * density);
		int paddingY = Math.round(4 * density);
		int width = textWidth + 2 * paddingX;
		int height = textHeight + 2 * paddingY;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(_style.colour);
		float corner = 6 * density;
		canvas.drawRoundRect(new RectF(0, 0, width, height), corner, corner, paint);
		canvas.translate(paddingX, paddingY);
		textView.draw(canvas);
		return bitmap;
	}

}

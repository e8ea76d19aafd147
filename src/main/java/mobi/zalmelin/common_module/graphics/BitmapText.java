/*
 * Renders a string into a new bitmap as up to three lines of anti-aliased, shadowed text, and
 * converts bitmap pixels from ARGB to RGBA order. Each constructor calls renderText with no
 * bitmap. renderText builds a Paint from textSize and color and lets wrapText break the text into
 * listText by width and newlines. It then sizes a bitmap from the measured lines and draws each
 * line below the previous one, and getBitmap returns the result.
 */
package mobi.zalmelin.common_module.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import mobi.zalmelin.common_module.utils.LogUtils;

public class BitmapText {
	private float textSize = 72;
	private int padding = 65;
	/**
	 * Computed during field initialization, before any constructor body runs; on a 1080-pixel-wide
	 * screen it is 1080 - 130 = 950 pixels.
	 */
	private int maxWidth = getScreenWidth() - padding * 2;
	private int maxLines = 3;
	private int[] color = { 61, 61, 61 };
	private Bitmap bitmap;

	private String logTag() {
		return "BitmapText";
	}

	private int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public BitmapText(String text) {
		this.bitmap = renderText(null, text);
	}

	public BitmapText(String text, int[] color) {
		this.color = color;
		this.bitmap = renderText(null, text);
	}

	private Bitmap renderText(Bitmap bmp_, String text) {
		List<String> listText = new ArrayList<String>();
		Paint paint = createPaint();
		wrapText(listText, paint, text);
		Rect bounds = new Rect();		
		// text must be non-null. Even an empty string leaves one empty line in listText, so get(0)
		// has an element, and bounds keeps the first line's size for bmpHeight.
		paint.getTextBounds(listText.get(0), 0, listText.get(0).length(), bounds);
		Bitmap bmp = bmp_;
		if (bmp==null){
			// The width comes from the widest line plus padding on both sides. The height is the
			// first line's height times the line count, plus two reference glyph heights.
			Rect lineBounds = new Rect();
			int textWidth = 0;
			for (int i = 0; i < listText.size() && i < maxLines; i++) {
				paint.getTextBounds(listText.get(i), 0, listText.get(i).length(), lineBounds);
				textWidth = Math.max(textWidth, lineBounds.width());
			}
			int bmpWidth = textWidth + padding * 2; 
			int bmpHeight = bounds.height() * listText.size() + measureFontHeight(paint) * 2;
			bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
						
		}
		
		
		// A bitmap with an unknown config is copied as ARGB_8888; the copy is mutable, which a
		// Canvas needs in order to draw into it.
		Bitmap.Config bmpConfig = bmp.getConfig();
		if (bmpConfig == null) {
			bmpConfig = Bitmap.Config.ARGB_8888;
		}
		// 创建bitmap的可变拷贝，用于填写文字
		bmp = bmp.copy(bmpConfig, true);

		// 在画布上写上文字
		Canvas canvas = new Canvas(bmp);

		// 确定开始打印文字的起点坐标
		int x = padding;
		int y = measureFontHeight(paint) * 2;
		LogUtils.logInfo(logTag(), "x:" + x + " y:" + y);
		int addY = 0; // at most 3 lines

		for (int i = 0; i < listText.size() && i < maxLines; i++) {
			canvas.drawText(listText.get(i), x, y + addY, paint);
			paint.getTextBounds(listText.get(i), 0, listText.get(i).length(),
					bounds); // update value of bounds
			addY += bounds.height();
			LogUtils.logInfo(logTag(), "listText(i):" + i + " " + listText.get(i));
		}
		return bmp;
	}

	private Paint createPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(color[0], color[1], color[2]));
		paint.setTextSize(textSize);
		paint.setShadowLayer(1, 0, 1, Color.WHITE);
		return paint;
	}

	/**
	 * While the text is wider than maxWidth, this takes the longest prefix narrower than maxWidth
	 * and adds it through splitLines. When that prefix held a newline and two or more entries
	 * result, the last piece is taken off again and its length is added to i, so that piece stays
	 * in the remaining text.
	 */
	private void wrapText(List<String> listText, Paint paint, String text) {
		// wrap text if text width is larger than maxWidth
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0,
				text.length(), bounds);
		if (bounds.width() > maxWidth) {
			while (bounds.width() > maxWidth) {
				for (int i = 0; i < text.length(); i++) {
					String lastText = text.substring(0, text.length() - i);
					paint.getTextBounds(lastText, 0, lastText.length(), bounds);

					if (bounds.width() < maxWidth) {
						if (splitLines(listText, lastText) && listText.size() >= 2) {
							lastText = listText.get(listText.size() - 1);
							i += lastText.length();
							listText.remove(listText.size() - 1); // remove
							LogUtils.logInfo(
									logTag(),
									"remove lastText:" + lastText
											+ " adjust index:" + i);
						}

						// Breaking here leaves bounds holding the fitted prefix's width, which is
						// below maxWidth, so the enclosing while stops too.
						if (listText.size() >= maxLines) {
							break;
						} else {
							// deal with surplus text
							text = text.substring(text.length() - i, text.length());
							paint.getTextBounds(text, 0, text.length(), bounds);
						}
					}
				}
			}
		}

		// fill the surplus text if bounds.width() <= maxWidth && listText.size()
		// < maxLines
		if (bounds.width() <= maxWidth && listText.size() < maxLines) {
			splitLines(listText, text);
		}

		LogUtils.logInfo(logTag(), "[correctWidth]listText.size():" + listText.size());
		
	}

	/**
	 * Returns the bounding-box height of one fixed glyph at the paint's size, used as a reference
	 * height whatever the text is.
	 */
	private int measureFontHeight(Paint paint) {
		Rect r = new Rect();
		String text = "難";
		paint.getTextBounds(text, 0, text.length(), r);

		LogUtils.logInfo(logTag(), "[getOneFontHeight]width:" + r.width() + " height:" + r.height());
		return r.height();
	}

	/**
	 * Adds at most maxLines newline-separated pieces per call and returns true only when there was
	 * more than one piece; the cap applies per call, not to the list's total.
	 */
	private boolean splitLines(List<String> listText, String lastText) {
		boolean split = false;
		String[] linesText = lastText.split("\n");
		if (linesText.length > 1) {
			split = true;
		}
		if (linesText.length > 0) {
			for (int i = 0; i < linesText.length && i < maxLines; i++) {
				listText.add(linesText[i]);
			}
		}
		LogUtils.logInfo(logTag(), "[addSplitText]split:" + split);
		return split;
	}

	public static int[] convertPixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0,
				0, bitmap.getWidth(), bitmap.getHeight());

		// convert pixels
		for (int i = 0; i < pixels.length; ++i) {
			int pixel = pixels[i];
			// Shifts RGB into the top three bytes and moves alpha to the low byte, so 0xFF112233
			// becomes 0x112233FF.
			pixels[i] = (pixel << 8) | ((pixel >> 24) & 0xff); // ARGB to RGBA
		}

		return pixels;
	}
}

/*
 * Draws up to three lines of text, centred on the first line, onto a mutable copy of the given
 * bitmap and returns that copy.
 */
package mobi.zalmelin.common_module.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class WatermarkDrawer {
	
	public static Bitmap drawLabel(Bitmap bmp, String text) {		
		Bitmap.Config bmpConfig = bmp.getConfig();
		if (bmpConfig == null) {
			bmpConfig = Bitmap.Config.ARGB_8888;
		}
		// 创建bitmap的可变拷贝，用于填写文字
		bmp = bmp.copy(bmpConfig, true);

		// 在画布上写上文字
		Canvas canvas = new Canvas(bmp);
		// 创建画笔并设置文字风格、大小及颜色
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(61, 61, 61));
		paint.setTextSize(70);

		paint.setShadowLayer(1, 0, 1, Color.WHITE);

		// 确定开始打印文字的起点坐标
		Rect bounds = new Rect();
		String[] listText = text.split("\n");
		
		// offset of vertical center        
		paint.getTextBounds(listText[0], 0, listText[0].length(), bounds);
		int x = (bmp.getWidth() - bounds.width()) / 2;
		int y = (bmp.getHeight() + bounds.height()) / 2;		
		
		int addY = 0; // at most 3 lines
		for (int i = 0; i < listText.length && i < 3; i++) {
			canvas.drawText(listText[i], x, y + addY, paint);
			paint.getTextBounds(listText[i], 0, listText[i].length(), bounds); // update value of bounds
			addY += bounds.height();
		}

		return bmp;
	}
}

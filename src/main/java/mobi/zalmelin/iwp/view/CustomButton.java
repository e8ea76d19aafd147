/*
 * A compound view that inflates a layout holding a LinearLayout, an ImageView and a TextView into
 * itself, then applies the CustomButton XML attributes to those three children. After
 * construction, callers change the text and image through the two setters, or reach the child
 * views directly through the getters.
 */
package mobi.zalmelin.iwp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.zalmelin.iwp.R;

public class CustomButton extends FrameLayout {

	private LinearLayout container;
	private ImageView imageView;
	private TextView textView;
	
	@SuppressLint("Recycle") public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Passing this with attachToRoot true makes the inflated layout a child of this
		// FrameLayout, so the findViewById lookups below can only succeed after this call.
		LayoutInflater.from(context).inflate(R.layout.custom_button, this, true);
		
		this.container = (LinearLayout) findViewById(R.id.custom_button_ll);
		this.imageView = (ImageView) findViewById(R.id.custom_button_iv);
		this.textView = (TextView) findViewById(R.id.custom_button_tv);
		
		// Attributes are applied only after the three lookups, because every case below writes to
		// one of those children.
		applyAttributes(context, attrs);
	}
	
	private void applyAttributes(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, mobi.zalmelin.iwp.R.styleable.CustomButton);
        if (attributes == null) {
        	return;
        }
        // Only attributes actually present in the XML are visited, so any attribute left out keeps
        // whatever the inflated layout already set.
        int attrCount = attributes.getIndexCount();
        for (int i = 0; i < attrCount; i++) {
        	int attrID = attributes.getIndex(i);
        	switch (attrID) {
        	case R.styleable.CustomButton_text:
        		String text = attributes.getString(attrID);
                // An empty or missing string leaves the layout's own text in place rather than
                // blanking it.
                if (!TextUtils.isEmpty(text)) {
                	textView.setText(text);
                }
        		break;
        	case R.styleable.CustomButton_src:
        		imageView.setImageResource(attributes.getResourceId(attrID, R.drawable.ic_launcher));
        		break;
        	case R.styleable.CustomButton_textSize:
				DisplayMetrics dmMetrics = getResources().getDisplayMetrics();
				// The 15sp fallback is converted to pixels with the display's scaled density, so a
				// font scale of 2.0 gives 30 px.
				int defaultSize = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_SP, 15, dmMetrics);
				int size = attributes.getDimensionPixelSize(attrID, defaultSize);
				// The size is already in pixels, so it is set with COMPLEX_UNIT_PX to keep the
				// TextView from scaling it a second time.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				break;
        	case R.styleable.CustomButton_textColor:
        		textView.setTextColor(attributes.getColor(attrID, Color.BLACK));
        		break;
        	case R.styleable.CustomButton_background:
        		container.setBackgroundResource(attributes.getResourceId(attrID, R.drawable.detailview_bg_alibuybutton));
        		break;
        	}
        }
        // Recycling hands the array back to the framework's pool, so it must come after the last
        // read in the loop.
        attributes.recycle();
	}
	
	public void setCustomTextViewText(String custom_text) {
		if (textView != null) {
			textView.setText(custom_text);
		}
	}
	
	public void setCustomButtonImageViewsrc(int resId) {
		if (imageView != null) {
			imageView.setImageResource(resId);
		}
	}

	public ImageView getCustomImageView() {
		return imageView;
	}

	public TextView getCustomTextView() {
		return textView;
	}
	
}

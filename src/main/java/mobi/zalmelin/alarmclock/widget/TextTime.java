/*
 * A TextView that shows a stored hour and minute as a time, using a pattern picked by the system
 * 12/24-hour setting. Patterns come from XML attributes or the setters, and fall back to built-in
 * patterns when unset. updateFormat resolves the pattern into currentFormat, and updateText
 * renders from it, so updateFormat must run first. While the view is attached to a window, a
 * ContentObserver on system settings re-resolves the pattern and redraws.
 */
package mobi.zalmelin.alarmclock.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

import mobi.zalmelin.alarmclock.ClockUtils;
import mobi.zalmelin.iwp.R;

public class TextTime extends TextView {
	/**
	 * These built-in patterns are used whenever the matching custom pattern is null.
	 */
	public static final CharSequence TWELVE_HOUR_FORMAT = "h:mm a";
	public static final CharSequence TWENTY_FOUR_HOUR_FORMAT = "H:mm";

	/**
	 * hour is applied as HOUR_OF_DAY (0-23). Both fields start at 0, so before setTime the view
	 * shows 0:00 or 12:00 AM.
	 */
	private int hour;
	private int minute;

	private CharSequence format12Hour;
	private CharSequence format24Hour;
	private CharSequence currentFormat;
	private String currentFormatText;
	/**
	 * Ensures the observer is registered at most once per attach and unregistered only if it was
	 * registered.
	 */
	private boolean attached;

	// Re-evaluates the format whenever a system setting changes.
	private final ContentObserver timeObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			updateFormat();
			updateText();
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			updateFormat();
			updateText();
		}
	};

	public TextTime(Context context) {
		this(context, null);
	}

	public TextTime(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextTime(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Attributes are read by index. getText returns null for an absent attribute, which makes
		// updateFormat use the built-in pattern.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextTime,
				defStyle, 0);
		try {
			format12Hour = a.getText(0);
			format24Hour = a.getText(1);
		} finally {
			a.recycle();
		}
		// Only the pattern is resolved here; the text is first drawn in onAttachedToWindow.
		updateFormat();
	}

	public CharSequence getFormat12Hour() {
		return format12Hour;
	}

	public void setFormat12Hour(CharSequence format) {
		format12Hour = format;
		updateFormat();
		updateText();
	}

	public CharSequence getFormat24Hour() {
		return format24Hour;
	}

	public void setFormat24Hour(CharSequence format) {
		format24Hour = format;
		updateFormat();
		updateText();
	}

	private void updateFormat() {
		// For example, 14:05 with the 24-hour setting and no custom pattern gives "H:mm" →
		// "14:05"; with the 12-hour setting it gives "h:mm a" → "2:05 PM".
		boolean format24 = DateFormat.is24HourFormat(getContext());
		if (format24) {
			currentFormat = (format24Hour == null) ? TWENTY_FOUR_HOUR_FORMAT
					: format24Hour;
		} else {
			currentFormat = (format12Hour == null) ? TWELVE_HOUR_FORMAT
					: format12Hour;
		}
		currentFormatText = currentFormat.toString();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!attached) {
			attached = true;
			registerTimeObserver();
			updateText();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (attached) {
			unregisterTimeObserver();
			attached = false;
		}
	}

	private void registerTimeObserver() {
		final ContentResolver resolver = getContext().getContentResolver();
		// notifyForDescendants is true, so any change under Settings.System triggers a refresh,
		// not just a change to the time format.
		resolver.registerContentObserver(
				android.provider.Settings.System.CONTENT_URI, true,
				timeObserver);
	}

	private void unregisterTimeObserver() {
		final ContentResolver resolver = getContext().getContentResolver();
		resolver.unregisterContentObserver(timeObserver);
	}

	public void setFormat(Context aContext) {
		// Each setter re-resolves the pattern and redraws, so this call redraws the text twice.
		CharSequence localizedPattern = ClockUtils.get12HourFormat(aContext, true);
		setFormat12Hour(localizedPattern);

		localizedPattern = ClockUtils.get24HourFormat();
		setFormat24Hour(localizedPattern);

	}

	public void setTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
		updateText();
	}

	private void updateText() {
		// The calendar keeps today's date and seconds and replaces only the hour and minute, which
		// is all the patterns print.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		setText(DateFormat.format(currentFormat, calendar));

		// Update the accessibility description.
		if (currentFormatText != null) {
			setContentDescription(DateFormat.format(currentFormatText, calendar));
		} else {
			setContentDescription(DateFormat.format(currentFormat, calendar));
		}
	}
}

/*
 * Dialog for picking a sleep delay as hours and minutes on a 24-hour TimePicker, with the title
 * showing the resulting clock time. Each picker change computes now plus the picked offset and
 * stores it in mCurrentDate through setTitleTime; Set hands that date to the ISleepTimeSet
 * listener, and any other button cancels. setCurrentDate goes the other way, turning an absolute
 * date back into an hours/minutes offset for the picker.
 */
package com.cytevel.guiutil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

	public class TimerSetDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {
		
		private final TimePicker mTimePicker;
		private final ISleepTimeSet mTimeSetListener;
		private Date mCurrentDate;
		
		public TimerSetDialog(Context context, ISleepTimeSet timeSetListener, int hour, int minute) {
			super(context);
			this.setButton("Set", this);
			this.setButton2("Cancel", this);
			mTimePicker = new TimePicker(context);
			mTimePicker.setIs24HourView(true);
			mTimePicker.setCurrentHour(hour);
			mTimePicker.setCurrentMinute(minute);
			mTimePicker.setOnTimeChangedListener(this);
			setView(mTimePicker);	
			mTimeSetListener = timeSetListener;		
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// BUTTON1 is the Set button registered with setButton; Cancel and any other value fall
			// through to cancelSleepTime.
			if(which == BUTTON1) {
				// With no picker change and no setCurrentDate call there is no date yet, so one is
				// built from the initial picker values; otherwise the date sent is the one
				// computed at the last change, not at click time.
				if(mCurrentDate == null) {
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
					calendar.add(Calendar.MINUTE, mTimePicker.getCurrentMinute());
					Date sleepDate = calendar.getTime();
					setTitleTime(sleepDate);
				}
				mTimeSetListener.setSleepTime(mCurrentDate);
			}
			else
				mTimeSetListener.cancelSleepTime();
		}
		
		private void setTitleTime(Date date) {
			mCurrentDate = date;
			// E.g. 22:05 shows as 10:05 PM even though the picker uses 24-hour view.
			String formatted = DateFormat.format("h:mm aa", date).toString();
			setTitle("Sleep music at " + formatted);
		}
		
		public void setCurrentDate(Date date) {
			setTitleTime(date);
			// Example: a date 90 min 40 s ahead gives dist 5,440,000 ms, hours 1, and a remainder
			// of 1,840,000 ms that rounds to 31 minutes.
			int dist = (int) (date.getTime() - System.currentTimeMillis());
			int hours = dist / (60 * 60 * 1000);
			int minute = (int)Math.round((dist % (60 * 60 * 1000)) / (60.0 * 1000.0));
			mTimePicker.setCurrentHour(hours);
			mTimePicker.setCurrentMinute(minute);
		}

		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.add(Calendar.MINUTE, minute);
			Date date = calendar.getTime();
			setTitleTime(date);
		}

	}

/*
 * Renders each emergency number as a row with a title, the number and a slide-to-call bar. Moving
 * the bar clamps its progress between START_PROGRESS and END_PROGRESS and fades the dial label.
 * Releasing it at END_PROGRESS calls the number. Every release starts a SeekBarThread, which
 * slides the bar back by posting SeekBarRunnable steps to the UI thread.
 */
package com.albedor.android.epolice.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.albedor.android.epolice.R;
import com.albedor.android.epolice.model.EmergencyNumberItem;

import java.util.List;

public class EmergencyNumbersListItemsAdapter extends ArrayAdapter<EmergencyNumberItem> {
	
	/** 
	 * Progress bounds of the call slider.
	 */
	private static final int START_PROGRESS = 15;
	/**
	 * A call is placed only on release at exactly END_PROGRESS; both bounds also drive the fade
	 * and the slide-back.
	 */
	private static final int END_PROGRESS = 90;
	
	public EmergencyNumbersListItemsAdapter(Context context, int textViewResourceId,
			List<EmergencyNumberItem> items) {
		super(context, textViewResourceId, items);
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow the current list order.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		EmergencyNumberItem item = getItem(position);
		
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored, so each row gets its own
		// listener.
		View view = li.inflate(R.layout.emergency_numbers_list_item, null);
		
		String titleString = item.getTitle();
		TextView title = (TextView) view.findViewById(R.id.emergency_numbers_item_title);
		title.setText(titleString == null ? "Unknown" : titleString);
		
		String number = item.getNumber();
		TextView subtitle = (TextView) view.findViewById(R.id.emergency_numbers_item_description);
		// A blank number is shown as empty text, and callPhone then refuses to dial it.
		if (number == null || "".equals(number.trim())) {
		    number = "";
		}
		subtitle.setText(number);
		
		final String numberString = number;
		SeekBar seekBar =(SeekBar) view.findViewById(R.id.call_seek_bar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only a slide to the very end places the call; any release also starts the
				// slide-back.
				if (seekBar.getProgress() == END_PROGRESS) {
				    callPhone(numberString);
				}
				new SeekBarThread(seekBar).start();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean changed) {
				// Clamping calls back into this method with the bound, so the fade below sees
				// progress between 15 and 90.
				if(progress <= START_PROGRESS) {
				    seekBar.setProgress(START_PROGRESS);
				} else if (progress >= END_PROGRESS) {
				    seekBar.setProgress(END_PROGRESS);
				}
				View parent = (View) seekBar.getParent();
				TextView actionTextView = (TextView) parent.findViewById(R.id.dial); 
				// fade the dial text out as the slider moves towards the end
				int alpha = 275 - seekBar.getProgress() * 3;
				alpha = alpha << 24;
				// The mask keeps only the top byte, and subtracting 1 borrows from it: 230 becomes
				// 0xE5FFFFFF, which is white at alpha 229.
				actionTextView.setTextColor((alpha & ~0x00FFFFFF) - 1);
			}
		});
		
		return view;
	}

	/**
	 * Starts a call to the specified number.
	 * @param numberString
	 */
	private void callPhone(String numberString) {
		// ACTION_CALL starts the call without a dialer step, and it needs the CALL_PHONE
		// permission.
		if (numberString != null && !"".equals(numberString.trim())) {
			Intent intentPhone = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + numberString));
			getContext().startActivity(intentPhone);
		}
	}
	
	/**
	 * Applies a single progress value; it is posted to the bar, so the change runs on the UI
	 * thread.
	 */
	private class SeekBarRunnable implements Runnable {
		
		private SeekBar seekBar;
		private int progress;
		
		public SeekBarRunnable(SeekBar seekBar, int progress) {
			this.seekBar = seekBar;
			this.progress = progress;
		}

		@Override
		public void run() {
			seekBar.setProgress(progress);
		}
	}
	
	/**
	 * Runs off the UI thread and only reads the bar's progress; every change to the bar goes
	 * through post.
	 */
	private class SeekBarThread extends Thread {
		
		private SeekBar seekBar;
		
		public SeekBarThread(SeekBar seekBar) {
			this.seekBar = seekBar;
		}

		@Override
		public void run() {
			int progress = seekBar.getProgress();
			// From 90 this posts 76 steps, 90 down to 15, 10 ms apart, so the slide-back takes
			// about 0.76 s.
			while (progress >= START_PROGRESS) {
				seekBar.post(new SeekBarRunnable(seekBar, progress));
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				progress--;
			}
		}
	}

}

/*
 * A list adapter that shows each font's name set in that font. Names and paths are parallel
 * arrays, and the item count comes from the paths.
 */
package com.seltazo.tsistickercore;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seltazo.babysticker.R;

public class FontListAdapter extends ArrayAdapter<String> {

	Context mContext;
	String[] mFontnames;
	String[] mFontpaths;

	/**
	 * fontnames must be at least as long as fontpaths, since getView reads both at the same
	 * position.
	 */
	public FontListAdapter(Context context, String[] fontnames,
			String[] fontpaths) {
		super(context, 0, fontpaths);
		mContext = context;
		mFontnames = fontnames;
		mFontpaths = fontpaths;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A TextView is built and styled only when no recycled view is given; recycled views keep
		// that styling.
		if (convertView == null) {
			convertView = new TextView(mContext);
			TextView tv = (TextView) convertView;
			tv.setTextSize(20);
			tv.setTextColor(Color.BLACK);
			tv.setPadding(5, 5, 5, 5);
			tv.setBackgroundResource(R.drawable.font_list_selector);
		}

		TextView tv = (TextView) convertView;
		String path = mFontpaths[position];
		// Paths starting with Fonts are read from the app's assets, and any other path is opened
		// as a file; a new typeface is created on every call.
		Typeface tf;
		// Main package
		if (path.startsWith("Fonts")) {
			tf = Typeface.createFromAsset(mContext.getAssets(),
					path);
		} else {
			tf = Typeface.createFromFile(path);
		}
		tv.setTypeface(tf);
		tv.setText(mFontnames[position]);
		return tv;
	}

}

/*
 * Supplies grid cells as rounded-rectangle color swatches, one for each index of two parallel fill
 * and stroke color arrays. Each cell is an ImageView created once with its own GradientDrawable.
 * When a view is reused, getView only changes that drawable's fill and stroke colors.
 */
package com.seltazo.tsistickercore;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class ColorGridAdapter extends BaseAdapter {
	Context mContext;
	ArrayList<ColorSet> mColorSet = new ArrayList<ColorSet>();
	public ColorGridAdapter(Context context, Integer[] fillColor, Integer[] strokeColor) {
		mContext = context;
		// The loop length comes from fillColor, so strokeColor needs at least as many entries;
		// extra stroke entries are ignored.
		for(int c=0; c<fillColor.length; c++) {
			ColorSet cs = new ColorSet();cs.fillColor = fillColor[c]; cs.strokeColor = strokeColor[c];
			mColorSet.add(cs);
		}
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = new ImageView(mContext);
			// Cell size and padding are raw pixel values, not density-scaled.
			AbsListView.LayoutParams lps = new AbsListView.LayoutParams(90, 90);
			convertView.setPadding(3, 3, 3, 3);
			convertView.setLayoutParams(lps);
			GradientDrawable gd = new GradientDrawable();
			gd.setShape(GradientDrawable.RECTANGLE);
			gd.setCornerRadius(5);
			((ImageView)convertView).setImageDrawable(gd);
		}
		
		ColorSet cs = (ColorSet) getItem(position);
		// The cast relies on every convertView having been created by the branch above with a
		// GradientDrawable.
		GradientDrawable gd = (GradientDrawable) ((ImageView)convertView).getDrawable();
		gd.setColor(cs.fillColor);
		// The stroke is 2 pixels wide in the set's stroke color.
		gd.setStroke(2, cs.strokeColor);
		return convertView;
	}
	@Override
	public int getCount() {
		return mColorSet.size();
	}
	@Override
	public Object getItem(int position) {
		return mColorSet.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ColorSet {
		/**
		 * Colors are packed ARGB ints as taken by GradientDrawable.
		 */
		int fillColor, strokeColor;
	}
}

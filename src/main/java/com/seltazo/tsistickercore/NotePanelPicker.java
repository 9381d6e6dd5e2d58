/*
 * An activity that lets the user pick a note background from a grid and hands the choice back to
 * its caller. onCreate fills mPanelList with every file in the NoteBG asset folder, followed by
 * three solid colors. The adapter loads asset entries through AsyncImageLoader and draws color
 * entries as plain rectangles. A tap stores the chosen entry in mSelectedPanel, which starts as
 * the first entry. onFinish returns that entry's type and path as result extras, and onCancel
 * closes without setting a result.
 */
package com.seltazo.tsistickercore;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.seltazo.babylifeutil.AsyncImageLoader;
import com.seltazo.babylifeutil.AsyncImageViewSwitcher;
import com.seltazo.babylifeutil.ImageFileCache;
import com.seltazo.babysticker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotePanelPicker extends Activity {

	private final String TAG = "NotePanelPicker";
	
	// panel path, 0 for pure color, 1 for asset
	public static class NotePanelInfo {
		/**
		 * For an asset, its path inside the assets; for a color, the ARGB int written as a decimal
		 * string.
		 */
		String notePanelPath;
		/**
		 * Either StickerActivity.TYPE_ASSETS or TYPE_PURE_COLOR.
		 */
		int panelType;
	}
	
	public static final int TYPE_PURE_COLOR = 0;
	
	private ArrayList<NotePanelInfo> mPanelList;
	
	private NotePanelInfo mSelectedPanel;
	
	/**
	 * Extra keys that the caller reads from the result intent.
	 */
	public static final String OUTPUT_PANEL_TYPE = "output_panel_type";
	public static final String OUTPUT_PANEL_PATH = "output_panel_path";
	
	private BaseAdapter mPanelGridAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mPanelList.size();
		}

		@Override
		public Object getItem(int position) {
			return mPanelList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A new cell is built once: child 0 is a progress spinner and child 1 is the ImageView
			// that shows the panel.
			AsyncImageViewSwitcher iv;
			if (v == null) {
				iv = new AsyncImageViewSwitcher(NotePanelPicker.this, true);
				v = iv;
				AbsListView.LayoutParams lps = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
				v.setLayoutParams(lps);
				
				v.setBackgroundResource(R.drawable.panel_list_state);
				
				ProgressBar pb = new ProgressBar(NotePanelPicker.this, null,
						android.R.attr.progressBarStyleSmallInverse);
				pb.setIndeterminate(true);
				FrameLayout.LayoutParams clps = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				clps.gravity = Gravity.CENTER;
				iv.addView(pb, clps);

				ImageView iv2 = new ImageView(NotePanelPicker.this);
				FrameLayout.LayoutParams clps2 = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				iv.addView(iv2, clps2);
			} else {
				iv = (AsyncImageViewSwitcher) v;
			}
			
			NotePanelInfo npi = (NotePanelInfo) getItem(position);
			
			// Asset panels are loaded asynchronously into the switcher; a failure is only logged.
			if (npi.panelType == StickerActivity.TYPE_ASSETS) {
				try {
					imageLoader.download(npi.notePanelPath, iv, "ASSET");
				} catch (Exception e) {
					Log.e(TAG, "Get asset panel failed", e);
				}
			} else{
				try {
					
					// Parses back the decimal string from onCreate; Color.RED, for example, is
					// stored as -65536, which Integer.valueOf accepts.
					int c = Integer.valueOf(npi.notePanelPath);
					Log.d(TAG, "get: " + c + ", from " + npi.notePanelPath);
					GradientDrawable gd = new GradientDrawable();
					gd.setShape(GradientDrawable.RECTANGLE);
					gd.setColor(c);
					// Cancel any running loading task in the past
					iv.setTaskReference(null);
					ImageView viewChild = (ImageView) iv.getChildAt(1);
					viewChild.setImageDrawable(gd);
					// Shows child 1, the ImageView, instead of the spinner.
					iv.setDisplayedChild(1);
				} catch (Exception e) {
					Log.e(TAG, "Draw color panel failed: ", e);
				}
			}
			return v;
		}
	};
	
	private int m_screenWidth = 320;
	
	private int mCellWidth = 90;
	private AsyncImageLoader imageLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_panel_selector);
		
		m_screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Each cell is a third of the screen wide, and this width is passed to the image loader.
		mCellWidth = m_screenWidth / 3;
		
		mPanelList = new ArrayList<NotePanelInfo>();
		
		ImageFileCache fileCache = new ImageFileCache(this, "SmileSticker",
				"noteCache", 1);
		imageLoader = new AsyncImageLoader(this, mCellWidth, fileCache);
		
		// list image file in asset manager
		try {
			String panelFolderName = "NoteBG";
			AssetManager am = getAssets();
			String[] panelFiles = am.list(panelFolderName);
			
			for (int f = 0; f < panelFiles.length; f++) {
				String panelFile = panelFiles[f];
				NotePanelInfo npi = new NotePanelInfo();
				npi.notePanelPath = panelFolderName + "/" + panelFile;
				npi.panelType = StickerActivity.TYPE_ASSETS;
				mPanelList.add(npi);
			}
			
		} catch (Exception e) {
			// If listing the folder fails, the error is logged and only the color entries remain.
			Log.e(TAG, "list note panel failed", e);
		}
		
		// Add color options
		List<Integer> colorOptions = Arrays.asList(Color.WHITE, Color.BLACK, Color.RED);
		// Colors are added after the assets, so their grid positions follow the asset count.
		for (Integer c : colorOptions) {
			NotePanelInfo npi = new NotePanelInfo();
			npi.notePanelPath = String.valueOf(c);
			Log.d(TAG, "set: " + c + ", to " + npi.notePanelPath);
			npi.panelType = TYPE_PURE_COLOR;
			mPanelList.add(npi);
		}
		
		
		GridView panelGrid = (GridView) findViewById(R.id.panelGrid);
		panelGrid.setAdapter(mPanelGridAdapter);
		
		panelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Marking the tapped view as selected lets its state drawable show the choice.
				mSelectedPanel = (NotePanelInfo) mPanelGridAdapter.getItem(position);
				view.setSelected(true);
			}
		});
		// Default select first one 
		if (mPanelList.size() > 0) {
			// The three colors are always added, so the list is never empty here and onFinish has
			// an entry even without a tap.
			mSelectedPanel = mPanelList.get(0);
		}
		panelGrid.setSelection(0);
		panelGrid.setSelected(true);
	}

	public void onCancel(View v) {
		// Finishing without setResult leaves the caller with RESULT_CANCELED.
		this.finish();
	}
	
	public void onFinish(View v) {
		Intent intent = new Intent();
		intent.putExtra(OUTPUT_PANEL_TYPE, mSelectedPanel.panelType);
		intent.putExtra(OUTPUT_PANEL_PATH, mSelectedPanel.notePanelPath);
		setResult(RESULT_OK, intent);
		this.finish();
	}

}

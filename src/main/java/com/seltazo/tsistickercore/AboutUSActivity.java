/*
 * Shows an about list built from four parallel string-array resources found by name, with a footer
 * holding suggestion and problem buttons. Each button logs an event and opens a mail chooser for a
 * result. onActivityResult then shows a thanks dialog and calls getPackageStickers with a code
 * that depends on which button was used. onResume reads a boolean extra and, when it is set, shows
 * a notice, scrolls to the last row and clears the extra. Clearing it keeps later resumes from
 * repeating the notice.
 */
package com.seltazo.tsistickercore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltazo.babysticker.R;

public class AboutUSActivity extends Activity {
	private static final String TAG = "AboutUSActivity";
	public static final String INPUT_NEW_FEATURE = "input_new_feature";

	private ListView mAboutList;
	/**
	 * The four arrays are indexed by list position. getView reads icon, link and description at
	 * each name index, so those arrays must be at least as long as mAboutNames.
	 */
	private String[] mAboutICONs;
	private String[] mAboutNames;
	private String[] mAboutLinks;
	private String[] mAboutDescs;
	/**
	 * Request codes that tell the two chooser results apart in onActivityResult.
	 */
	private final int RESULT_SEND_SUGGESTION = 1;
	private final int RESULT_SEND_PROBLEM = 2;
	private StickerApp mApp;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.aboutus);
		
		mApp = (StickerApp) getApplicationContext();
		
		// getIdentifier returns 0 when no array has that name, and getStringArray(0) then throws
		// Resources.NotFoundException.
		int aboutICONsID = getResources().getIdentifier("about_name_icon_rid", "array", getPackageName());
		int aboutNamesID = getResources().getIdentifier("about_name_array", "array", getPackageName());
		int aboutLinksID = getResources().getIdentifier("about_name_link", "array", getPackageName());
		int aboutDescsID = getResources().getIdentifier("about_name_desc", "array", getPackageName());
		
		mAboutICONs = getResources().getStringArray(aboutICONsID);
		mAboutNames = getResources().getStringArray(aboutNamesID);
		mAboutLinks = getResources().getStringArray(aboutLinksID);
		mAboutDescs = getResources().getStringArray(aboutDescsID);
		
		mAboutList = (ListView) findViewById(R.id.aboutList);
		View footer = getLayoutInflater().inflate(R.layout.aboutus_footer, null);
		// The footer is added before setAdapter, which older platform versions require for
		// addFooterView.
		mAboutList.addFooterView(footer);
		
		footer.findViewById(R.id.suggestion).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mApp.trackEvent("Report", "suggetion", "aboutus", 1);
				String subject = getResources().getString(R.string.suggestion_subject);
				String message = getResources().getString(R.string.suggestion_message);
				String sendMail = getResources().getString(R.string.send_mail);
				Intent it = mApp.getEmailIntent(new String[]{"feedback@sticker.example"}, subject, message);
				// Started for a result so that onActivityResult runs when the chooser returns.
				AboutUSActivity.this.startActivityForResult(Intent.createChooser(it, sendMail) , RESULT_SEND_SUGGESTION);
			}
		});
		
		footer.findViewById(R.id.problem).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mApp.trackEvent("Report", "problem", "aboutus", 1);
				String subject = getResources().getString(R.string.problem_subject);
				String message = getResources().getString(R.string.problem_message);
				String sendMail = getResources().getString(R.string.send_mail);
				Intent it = mApp.getEmailIntent(new String[]{"feedback@sticker.example"}, subject, message);
				AboutUSActivity.this.startActivityForResult(Intent.createChooser(it, sendMail) , RESULT_SEND_PROBLEM);
			}
		});
		
		
		mAboutList.setAdapter(new AboutItemAdapter(this));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Intent i = getIntent();
		boolean bShowNewFeature = i.getBooleanExtra(INPUT_NEW_FEATURE, false);
		if(bShowNewFeature) {
			// The extra is cleared on the activity's own intent, so returning from the mail
			// chooser does not show the notice again.
			i.putExtra(INPUT_NEW_FEATURE, false);
			StickerActivity.ShowConfirmDialog(R.string.about_us_new_feature, this);
			// Posting defers the selection until the list has been laid out. The index is the last
			// data row, not the footer: with 5 names it selects position 4.
			mAboutList.post(new Runnable() {
				public void run() {
					mAboutList.setSelection(mAboutNames.length-1);
				}
			});
		}
	}

	/**
	 * Logs the clicked view's tag as the label of an AboutUS click event, the same as the listener
	 * attached in getView.
	 */
	public void onLinkClick(View v) {
		String tag = (String) v.getTag();
		Log.d(TAG, "Click page link is " + tag);
		mApp.trackEvent("AboutUS", "click", tag, 1);
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both cases run for any resultCode. Request codes other than these two are ignored.
		switch(requestCode) {
			case RESULT_SEND_SUGGESTION:
				ShowThanksDialog(R.string.thanks_suggestion, this);
				mApp.getPackageStickers("suggestion_01");
				break;
				
			case RESULT_SEND_PROBLEM:
				ShowThanksDialog(R.string.thanks_problem, this);
				mApp.getPackageStickers("problem_01");
				break;
		}
	}

	/**
	 * Static, so any Context can show it. The neutral button has no listener and only dismisses
	 * the dialog.
	 */
	public static void ShowThanksDialog(int msgId, Context c) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
    	builder.setTitle(R.string.thanks_title);
    	builder.setMessage(msgId);
    	builder.setNeutralButton(R.string.welcome, null);
    	builder.show();
	}
	
	private class AboutItemAdapter extends BaseAdapter {
		private LayoutInflater m_inflater;
		
		public AboutItemAdapter(Context c) {
			m_inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return mAboutNames.length;
		}
		@Override
		public Object getItem(int position) {
			// Returns null for positions outside the names, such as the footer, instead of
			// throwing.
			if(position >= 0 && position < mAboutNames.length) {
				return mAboutNames[position];
			}
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AboutItemHolder holder;
			// A holder is built once per inflated row and kept in the row's tag. The click
			// listener reads the view tag at click time, so attaching it once stays correct when
			// the row is reused for another position.
			if(convertView == null) {
				convertView = m_inflater.inflate(R.layout.aboutus_item, parent, false);
				holder = new AboutItemHolder(convertView);
				holder.aboutLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String tag = (String) v.getTag();
						Log.d(TAG, "Click page link is " + tag);
						mApp.trackEvent("AboutUS", "click", tag, 1);
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (AboutItemHolder) convertView.getTag();
			}
			
			if(position >=0 && position < mAboutNames.length) {
				holder.aboutName.setText(mAboutNames[position]);
				holder.aboutDesc.setText(mAboutDescs[position]);
				// The link text is parsed as HTML, and LinkMovementMethod makes its anchors
				// clickable.
				holder.aboutLink.setText(Html.fromHtml(mAboutLinks[position]));
				holder.aboutLink.setMovementMethod(LinkMovementMethod.getInstance());
				// The icon name is stored as the tag, so it becomes the label of the click event.
				holder.aboutLink.setTag(mAboutICONs[position]);
				// Each icon entry is a drawable name resolved at runtime. An unknown name gives ID
				// 0.
				int resID = getResources().getIdentifier(mAboutICONs[position], "drawable", getPackageName());
				holder.aboutICON.setImageResource(resID);
			}
			return convertView;
		}
		
	}
	
	private class AboutItemHolder {
		ImageView aboutICON;
		TextView aboutName;
		TextView aboutLink;
		TextView aboutDesc;
		
		public AboutItemHolder(View aboutItemView) {
			aboutICON = (ImageView) aboutItemView.findViewById(R.id.aboutLogo);
			aboutName = (TextView) aboutItemView.findViewById(R.id.aboutName);
			aboutLink = (TextView) aboutItemView.findViewById(R.id.aboutLink);
			aboutDesc = (TextView) aboutItemView.findViewById(R.id.aboutDesc);
		}
	}
}

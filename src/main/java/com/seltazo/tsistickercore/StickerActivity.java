/*
 * Lets the user pick a base image (a camera shot, a gallery photo, a blank or coloured page, a
 * note-pad image, or a multi-page story), lay stickers and text over it, and save the result as a
 * JPEG. Sticker collections are gathered from bundled asset folders and an external download
 * folder into mAllStickers, indexed by collection key in mStickerSCMap, and shown as tab buttons
 * that swap the grid adapter's collection. Placed items live in the multitouch sticker view. On
 * save, each item's position-and-scale data is redrawn onto mBM, mapping screen coordinates to
 * bitmap pixels through the preview ImageView's image matrix. The file is written in an AsyncTask,
 * then a result screen opens, and its return resets the activity to the start screen. Shared
 * preferences hold the "new" badges, the last font and colour, guide flags and a fourteen-day save
 * count, and a broadcast receiver refreshes badges when the background service reports downloads
 * or store items.
 */
package com.seltazo.tsistickercore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltazo.babylifeutil.ImageManager;
import com.seltazo.babysticker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.metalev.multitouch.controller.MultiTouchController;

/**
 * The three interfaces serve separate paths: the media-scanner client indexes saved JPEGs through
 * scanPhoto, the dialog listener receives every yes/no dialog (told apart by mDialogID), and the
 * sticker type listener switches the flip and text buttons when the selected item changes kind.
 */
public class StickerActivity extends Activity implements
		MediaScannerConnection.MediaScannerConnectionClient, DialogInterface.OnClickListener,
		StickerImageMTouch.StickerTypeChangeListener {

   /**
    * Bundle keys for rotation recovery; onSaveInstanceState writes at most one of the two, and the
    * photo uri takes priority over the background path.
    */
   private static final String SAVED_URI_PATH = "uri_path";
   private static final String SAVED_BG_PATH = "bg_path";
   private static final String TAG = "STICKER_ACTIVITY";
   /**
    * Path kinds for every decode: TYPE_ASSETS is relative to the asset manager, TYPE_EXTERNAL is
    * relative to StickerApp's external sticker folder, and TYPE_ABSOLUTE is a full file path such
    * as a gallery photo picked as a sticker.
    */
   public static final int TYPE_ASSETS = 1;
   public static final int TYPE_EXTERNAL = 2;
   public static final int TYPE_ABSOLUTE = 3;

   /**
    * Static defaults that onCreate overwrites with the real display width and density; the sticker
    * grid cell size and the tab icon size are derived from them.
    */
   private static int m_screenWidth = 320;
   private static float m_density = 1.0f;

   /**
    * Replaced in onCreate by the app_name string; it names the DCIM subfolder that saved images go
    * into and is appended to the save toast.
    */
   private static String SAVED_ALBUM_NAME = "BabyLife Sticker";

   public static final String PREFERENCE_PREF_BGPATH = "preference_prev_bgpath";

   public static final String PREFERENCE_PREV_FONTPATH = "preference_prev_fontpath";

   public static final String PREFERENCE_PREV_FONTCOLOR = "preference_prev_fontcolor";

   /**
    * Guide flags default to true when absent, and each is set to false the first time its guide
    * dialog is shown, so each guide appears once per install.
    */
   public static final String PREFERENCE_SHOW_NOTE_GUIDE = "preference_show_note_guide";

   public static final String PREFERENCE_SHOW_GESTURE_GUIDE = "preference_show_gesture_guide";

   /**
    * Holds a JSON object whose keys are yyyy-MM-dd day strings and whose values are save counts;
    * updateSaveStatistic reads, prunes and rewrites it.
    */
   public static final String PREFERENCE_SAVE_STATISTIC = "preference_save_statistic";

   /**
    * Holds a JSON object of feature flags ("about_us", "photo_sticker") that drive the "new"
    * badges; it is written back in onPause.
    */
   public static final String PREFERENCE_NEW_FEATURE = "preference_new_feature";

   /**
    * Request codes that onActivityResult switches on; codes with no matching case, such as the
    * store's, fall through to the default branch.
    */
   private final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1;
   private final int SELECT_PHOTO_ACTIVITY_REQUEST_CODE = 2;
   private final int RESULT_ACTIVITY_REQUEST_CODE = 3;
   private final int STORE_ACTIVITY_REQUEST_CODE = 4;
   private final int NOTE_PANEL_PICKER_REQUEST_CODE = 5;
   private final int SELECT_PHOTO_AS_STICKER_ACTIVITY_REQUEST_CODE = 6;

   /**
    * Keys for the two fixed buttons at the end of the tab strip; they cannot collide with
    * collection keys, because getCollectionKey always returns a string with a "/".
    */
   private final String TAB_STICKER_STORE = "tab_sticker_store";
   private final String TAB_PHOTO_STICKER = "tab_photo_sticker";

   /**
    * The uri of the photo being edited; onResume reloads the photo from it, and
    * onSaveInstanceState keeps it across rotation.
    */
   private Uri m_imageUri;
   /**
    * Values stored in mDialogID just before a dialog is shown, so the shared onClick knows which
    * question the user answered.
    */
   public final int DIALOG_ID_LEAVE_NO_SAVE = 1;
   public final int DIALOG_ID_SAVE = 2;

   /**
    * The resolved file path and rotation of the photo; both are refreshed from m_imageUri by
    * UpdateFilenameFromUri. A non-null m_szFilename also tells back handling and saving that a
    * photo is loaded.
    */
   private String m_szFilename = null;
   private int m_rotateDegree = 0;

   private UpdateImageButton mAddStickerBtn;
   private UpdateImageButton mAddTextBtn;

   private ImageButton mFlipStickerBtn;
   private ImageButton mSaveBtn;
   private ImageButton mLeaveBtn;
   private ImageButton mTextContentBtn;
   private ImageButton mTextColorBtn;
   private ImageButton mTextFontBtn;

   private UpdateImageButton mStickerStoreBtn;
   private UpdateImageButton mAboutUSBtn;

   /**
    * Only one yes/no dialog is tracked at a time: each show overwrites this value, and onClick
    * reads it on any button.
    */
   private int mDialogID = 0;

   private EditText mInputEdit;
   private ListView mFontList;
   private TextView mPreviewTextFont;

   /**
    * The page size for blank, colour and note backgrounds starts at 600 and grows to the screen
    * width in onCreate. The story styles then set the height, for example to two thirds of the
    * width for two or three pages.
    */
   private int MIND_PAPER_WIDTH = 600;
   private int MIND_PAPER_HEIGHT = MIND_PAPER_WIDTH;
   /**
    * The preview decode size handed to ImageManager; it is at least the screen width, so a photo
    * is never previewed smaller than the display.
    */
   private int PHOTO_PREVIEW_SIZE = 640;
   private FrameLayout m_drawLayout = null;
   private ImageView m_selectedImage = null;
   private RelativeLayout mMainLayout;

   /**
    * m_sticker aliases whichever of the two sticker views onCreate built, so visibility and layout
    * code can treat either one the same way.
    */
   private StickerImageMTouch m_stickerMT = null;
   private StickerImage m_stickerST = null;
   private View m_sticker = null;
   private GridView m_stickerGallery = null;
   private View m_stickerArea = null;
   private AlertDialog mStoryStyleDialog;

   private StickerAdapter m_stickerAdapter = null;
   private boolean StickerMTTouch = true; // if true, using StickerImageMTouch;
                                          // if false, using StickerImage

   private ArrayList<String> mWaitingScanFiles = new ArrayList<String>();

   /**
    * The scanner connection is made on first use in scanPhoto; until onMediaScannerConnected sets
    * the flag, paths wait in mWaitingScanFiles.
    */
   private MediaScannerConnection mMSConn;
   private boolean mIsScannerConnected;

   /**
    * Registered in onCreate and unregistered in onDestroy, so it receives service responses only
    * while the activity exists.
    */
   private ServiceRequestReceiver mReceiver = null;

   private SharedPreferences mPrefs;

   /**
    * mTF and mFontpath hold the font chosen in the font editor, or the one passed in for a new
    * text item. mIsCreateText tells the text editor's finish button whether to add a new item or
    * change the selected one.
    */
   private Typeface mTF;

   private String mFontpath = "";
   private boolean mIsCreateText = true;

   private TextView mPreviewTextColor;
   /**
    * The colour applied by the colour editor's finish button, and the colour given to new text
    * items in create mode.
    */
   private int mSelectedColor;

   /**
    * The three text overlays are inflated on first use and stay null until then, which is why
    * every visibility check on them tests for null first.
    */
   private View mTextColorView;
   private View mTextContentView;
   private View mTextFontView;

   /**
    * Loaded from preferences in onCreate; addSticker clears it and persists false after showing
    * the gesture guide once.
    */
   private boolean bShowGestureGuide = false;

   /**
    * Whether the store has items the user has not opened yet; it is read from preferences on
    * resume or broadcast, cleared in onStickerStore and written back in onPause.
    */
   private boolean mbNewStickerStoreItem = false;

   /**
    * Configured in onCreate with anti-alias, bitmap filtering and dither, and used for every
    * sticker bitmap drawn onto the saved image, so scaled and rotated stickers are smoothed.
    */
   private final Paint bitmapPaint = new Paint();

   /**
    * mAllStickers is only ever appended to, so an index stored in mStickerSCMap stays valid.
    * mStickerTapButtons maps each collection key, plus the two fixed keys, to its tab button so
    * badges can be set by key.
    */
   private ArrayList<StickerCollection> mAllStickers = new ArrayList<StickerCollection>();
   private HashMap<String, Integer> mStickerSCMap = new HashMap<String, Integer>();
   private HashMap<String, UpdateImageButton> mStickerTapButtons = new HashMap<String, UpdateImageButton>();

   /**
    * Keys are downloaded sticker folder paths (author/folder) and values are sticker counts. A
    * key's presence marks its collection as new, and removing the key clears the badge. onPause
    * writes the object back to the shared preference the service also uses.
    */
   private JSONObject mNewStickerJObj = new JSONObject();

   /**
    * Filled in onCreate from the package info; it stays 0 if the lookup fails, and
    * checkAndUpdateForNewVersion compares it with the stored version.
    */
   public int m_appVersionCode = 0;

   /**
    * Story state: mAllStory holds a snapshot of every page visited so far, mCurrentStoryIndex is
    * the page on screen, and mMaxStoryLength of 1 means single-image mode, where saving does not
    * page.
    */
   private ArrayList<StoryInfo> mAllStory = new ArrayList<StoryInfo>();
   private int mCurrentStoryIndex = 0;
   private int mMaxStoryLength = 1;

   private StickerApp mApp;
   /**
    * mBGPath is either an asset path to a note-pad image or a colour integer written as a decimal
    * string, and mBGType says which. mBM is the bitmap shown in m_selectedImage that sticker
    * rendering draws onto.
    */
   private String mBGPath;
   private int mBGType;
   private Bitmap mBM;

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Layout lookups must come before anything else here, because addStickerSet and the later
      // button setup use these views.
      super.onCreate(savedInstanceState);
      setContentView(R.layout.main);
      SAVED_ALBUM_NAME = this.getResources().getString(R.string.app_name);
      
      // The screen width and density are cached in the statics before addStickerSet sizes the tab
      // icons and the grid adapter computes its cell size.
      m_screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
      m_density = getResources().getDisplayMetrics().density;
      mMainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
      m_drawLayout = (FrameLayout) findViewById(R.id.drawLayout);
      m_selectedImage = (ImageView) findViewById(R.id.selectedImage);
      m_stickerGallery = (GridView) findViewById(R.id.stickerGrid);
      m_stickerArea = findViewById(R.id.stickerArea);
      mFlipStickerBtn = (ImageButton) findViewById(R.id.flipStickerBtn);
      mTextContentBtn = (ImageButton) findViewById(R.id.textContentBtn);
      mTextColorBtn = (ImageButton) findViewById(R.id.textColorBtn);
      mTextFontBtn = (ImageButton) findViewById(R.id.textFontBtn);
      mAddStickerBtn = (UpdateImageButton) findViewById(R.id.addStickerBtn);
      mAddStickerBtn.alignCenterRightTop(true);
      mAddStickerBtn.useSmallICON(true);
      mAddTextBtn = (UpdateImageButton) findViewById(R.id.addTextBtn);
      mAddTextBtn.alignCenterRightTop(true);
      mAddTextBtn.useSmallICON(true);
      mSaveBtn = (ImageButton) findViewById(R.id.saveBtn);
      mLeaveBtn = (ImageButton) findViewById(R.id.leaveBtn);
      mStickerStoreBtn = (UpdateImageButton) findViewById(R.id.stickerStoreBtn);
      mStickerStoreBtn.useSmallICON(true);
      mAboutUSBtn = (UpdateImageButton) findViewById(R.id.aboutUSBtn);
      mAboutUSBtn.useSmallICON(true);
      // On a 720 px wide screen the page becomes 720 by 720; on a screen narrower than 600 px it
      // stays 600 by 600.
      if (MIND_PAPER_WIDTH < m_screenWidth) {
         MIND_PAPER_WIDTH = m_screenWidth;
         MIND_PAPER_HEIGHT = MIND_PAPER_WIDTH;
      }

      if (PHOTO_PREVIEW_SIZE < m_screenWidth) {
         PHOTO_PREVIEW_SIZE = m_screenWidth;
      }

      mApp = (StickerApp) getApplicationContext();
      Intent intent = getIntent();
      String action = intent.getAction();
      String type = intent.getType();

      // The preview size is handed to ImageManager before any photo decode happens.
      ImageManager.setScreenWidth(PHOTO_PREVIEW_SIZE);

      // Getting app version
      try {
         // The version code is used later by checkAndUpdateForNewVersion; a failed lookup is only
         // logged.
         m_appVersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
      } catch (PackageManager.NameNotFoundException e) {
         Log.e(TAG, "Get version name and code failed", e);
      }

      // register Boradcast
      IntentFilter filter = new IntentFilter(ServiceRequestReceiver.PROCESS_RESPONSE);
      // The filter matches the action and default category of the service's response broadcasts.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      mReceiver = new ServiceRequestReceiver();
      registerReceiver(mReceiver, filter);

      // Only the uri or background path is restored here; onResume does the actual reload. mBGType
      // is not part of the saved state.
      if (savedInstanceState != null) {
         // Recover from rotation
         String filename = savedInstanceState.getString(SAVED_URI_PATH);
         String bgPath = savedInstanceState.getString(SAVED_BG_PATH);
         if (filename != null && filename.length() > 0) {
            m_imageUri = Uri.parse(filename);
         } else if (bgPath != null && bgPath.length() > 0) {
            mBGPath = bgPath;
         }
      } else if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
         // Intent is Sending an image
         m_imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
         mApp.trackEvent("Open", "ByOtherAPP", "", 0);
      } else {
         mApp.trackEvent("Open", "Directly", "", 0);
      }

      if (StickerMTTouch == false) {
         // using StickerImage
         m_stickerST = new StickerImage(this);
         m_sticker = m_stickerST;
      } else {
         // using StickerImageMTouch
         m_stickerMT = new StickerImageMTouch(this);
         // Registers this activity for onNewInputType, which swaps the flip and text tool buttons.
         m_stickerMT.setInputChangeListener(this);
         m_sticker = m_stickerMT;
      }
      // The sticker view stays hidden and out of the draw layout until addSticker or addText first
      // puts something on it.
      m_sticker.setVisibility(View.GONE);

      // addStickerSet builds the tab strip, including the two fixed buttons that
      // checkAndUpdateStickerStore and checkAndUpdateForNewVersion later look up by key in
      // onResume.
      addStickerSet();

      // mPrefs must be set here because onResume, which runs right after onCreate, reads badges
      // from it.
      mPrefs = this.getSharedPreferences("smile_sticker_pref", Context.MODE_PRIVATE);
      bShowGestureGuide = mPrefs.getBoolean(PREFERENCE_SHOW_GESTURE_GUIDE, true);
      
      // An empty or malformed stored string makes the JSONObject constructor throw, and the
      // statistic then starts from an empty object.
      String storedSaveStatistic = mPrefs.getString(PREFERENCE_SAVE_STATISTIC, "");
      try {
         mSaveStatisticJObj = new JSONObject(storedSaveStatistic);
      } catch (JSONException e) {
         mSaveStatisticJObj = new JSONObject();
      }
      
      // Starts the background service whose PROCESS_RESPONSE broadcasts reach
      // ServiceRequestReceiver.
      Intent iPush = new Intent(this, StickerService.class);
      startService(iPush);
      
      bitmapPaint.setAntiAlias(true);
      bitmapPaint.setFilterBitmap(true);
      bitmapPaint.setDither(true);
   }

   /**
    * Onscreen state is rebuilt on every resume. A photo uri wins over a background path, and
    * UpdateFilenameFromUri with true also refreshes the file path and rotation. Because
    * onActivityResult runs before onResume, a photo just taken or picked is shown here.
    */
   @Override
   public void onResume() {
      super.onResume();
      if (m_imageUri != null) {
         UpdateFilenameFromUri(m_imageUri, true);
      } else if (mBGPath != null) {
         updateBGImage();
      }

      // Check if new stickers have been downloaded
      checkAndUpdateNewStickers(false);
      checkAndUpdateStickerStore();
      checkAndUpdateForNewVersion();
   }

   @Override
   public void onPause() {
      super.onPause();
      // Badge states are persisted here so that the next onResume, which reloads them from
      // preferences, sees clears made by tab taps and store or about visits.
      mPrefs.edit().putString(StickerService.PREFS_NEW_STICKER_ARRAY, mNewStickerJObj.toString()).commit();
      mPrefs.edit().putBoolean(StickerStore.PREF_STORE_NEW_VERSION, mbNewStickerStoreItem).commit();
      mPrefs.edit().putString(PREFERENCE_NEW_FEATURE, mNewFeatureJObj.toString()).commit();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (m_imageUri != null) {
         // The whole uri is kept: a picked photo's is a content uri, not a file path.
         String filename = m_imageUri.toString();
         outState.putString(SAVED_URI_PATH, filename);
      } else if (mBGPath != null) {
         outState.putString(SAVED_BG_PATH, mBGPath);
      }
   }

   @Override
   public void onDestroy() {
      // Releases the receiver registered in onCreate; the scanner is disconnected only if its
      // connection was created and has completed.
      unregisterReceiver(mReceiver);
      if (mMSConn != null && mIsScannerConnected) {
         mMSConn.disconnect();
      }
      super.onDestroy();
   }

   @Override
   public void onBackPressed() {
      // Back closes the topmost open panel in this order: sticker grid, text editor (also hiding
      // the keyboard), colour editor, font editor. After that, unsaved work or any loaded image
      // triggers the leave prompt, and only an empty start screen lets back leave the activity.
      if (m_stickerArea.getVisibility() == View.VISIBLE) {
         m_stickerArea.setVisibility(View.GONE);
      } else if (mTextContentView != null && mTextContentView.getVisibility() == View.VISIBLE) {
         InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(this.mInputEdit.getWindowToken(), 0);
         mTextContentView.setVisibility(View.GONE);
      } else if (mTextColorView != null && mTextColorView.getVisibility() == View.VISIBLE) {
         mTextColorView.setVisibility(View.GONE);
      } else if (mTextFontView != null && mTextFontView.getVisibility() == View.VISIBLE) {
         mTextFontView.setVisibility(View.GONE);
      } else if (m_sticker.getVisibility() == View.VISIBLE || findViewById(R.id.stickerAddArea).getVisibility() == View.VISIBLE) {
         showYesNoDialog(getResources().getString(R.string.warn_leave_no_save), DIALOG_ID_LEAVE_NO_SAVE);
      } else if (m_szFilename != null || this.mBGPath != null) {
         showYesNoDialog(getResources().getString(R.string.warn_leave_no_save), DIALOG_ID_LEAVE_NO_SAVE);
      } else {
         super.onBackPressed();
      }
   }

   /**
    * This activity is the listener for both buttons, and mDialogID records which question is being
    * asked so onClick can act on it.
    */
   public void showYesNoDialog(String warnMsg, int dialogID) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(warnMsg);
      builder.setPositiveButton(R.string.text_yes, this);
      builder.setNegativeButton(R.string.text_no, this);
      mDialogID = dialogID;
      builder.show();
   }

   /**
    * A static one-button notice; the neutral button has no listener, so tapping it only dismisses
    * the dialog.
    */
   public static void ShowConfirmDialog(int msgId, Context c) {
      AlertDialog.Builder builder = new AlertDialog.Builder(c);
      builder.setMessage(msgId);
      builder.setNeutralButton(R.string.ok_iknow, null);
      builder.show();
   }
   
   /**
    * The dialog shows a preview rendered by getImageWithStickers(true): stickers drawn at display
    * scale onto a mutable form of mBM. Choosing No makes onClick reload the base image before
    * editing resumes.
    */
   public void showSaveConfirmDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.warn_save);
      builder.setPositiveButton(R.string.text_yes, this);
      builder.setNegativeButton(R.string.text_no, this);
      mDialogID = DIALOG_ID_SAVE;
      ImageView preview = new ImageView(this);
      Bitmap bm = getImageWithStickers(true);
      if(bm != null) {
         preview.setImageBitmap(bm);
      }
      builder.setView(preview);
      builder.show();
   }
 
   /**
    * Builds four buttons whose tags name the page count. Each label uses the story_pages string
    * with the button's 1-based position, and every button shares onStoryStyleClick.
    */
   public void showStoryStyleDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Pick a Story Style");
      builder.setNegativeButton(R.string.cancel, this);
      TableLayout selectionTable = new TableLayout(this);
      List<String> buttonList = Arrays.asList("tag_1_story", "tag_2_story", "tag_3_story", "tag_4_story");
      Iterator<String> iter = buttonList.iterator();
      while (iter.hasNext()) {
         String buttonTag = iter.next();
         Button storyBtn = new Button(this);
         storyBtn.setText(getString(R.string.story_pages, buttonList.indexOf(buttonTag) + 1));
         selectionTable.addView(storyBtn);
         storyBtn.setOnClickListener(onStoryStyleClick);
         storyBtn.setTag(buttonTag);
      }
      builder.setView(selectionTable);   
      // The dialog returned by show() is kept so the button handler can dismiss it.
      mStoryStyleDialog = builder.show();
   }

   /**
    * Sets up a story: a white pure-colour page, the page count from the button tag, and a page
    * height matched to that count. With a 720 px width, two or three pages give 480 px pages, four
    * pages give 360 px, and one page stays square.
    */
   public View.OnClickListener onStoryStyleClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         if(mStoryStyleDialog != null) {
            mStoryStyleDialog.dismiss();
            mStoryStyleDialog = null;
         }
         String storyTag = (String) v.getTag();
         mApp.trackEvent("Feature", "WriteMind", storyTag, 0);
         // A white colour pad makes updateBGImage draw a blank page.
         mBGPath = String.valueOf(Color.WHITE);
         mBGType = NotePanelPicker.TYPE_PURE_COLOR;
         if (storyTag.equals("tag_2_story")) {
            mMaxStoryLength = 2;
            MIND_PAPER_HEIGHT = MIND_PAPER_WIDTH * 2 / 3;
         } else if (storyTag.equals("tag_3_story")) {
            mMaxStoryLength = 3;
            MIND_PAPER_HEIGHT = MIND_PAPER_WIDTH * 2 / 3;
         } else if (storyTag.equals("tag_4_story")) {
            mMaxStoryLength = 4;
            MIND_PAPER_HEIGHT = MIND_PAPER_WIDTH * 1 / 2;
         } else {
            mMaxStoryLength = 1;
            MIND_PAPER_HEIGHT = MIND_PAPER_WIDTH;
         }
         // With more than one page, the save button shows the "next" icon, because onNextStory
         // moves forward until the last page.
         if(mMaxStoryLength > 1) {
            mSaveBtn.setImageResource(R.drawable.btn_next_story);
         }
         updateBGImage();
      }
   };

   
   /**
    * A Yes on the leave dialog resets to the start screen. A Yes on the save dialog records the
    * save statistic, then saves a single image or the whole story. A No on the save dialog reloads
    * the photo or background so stickers can be edited again; a No on the leave dialog does
    * nothing.
    */
   @Override
   public void onClick(DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
         if (mDialogID == DIALOG_ID_LEAVE_NO_SAVE) {
            mApp.trackEvent("Leave", "NoSave", "", 0);
            resetToMain();
         } else if (mDialogID == DIALOG_ID_SAVE) {
            // updateSaveStatistic both counts this save and returns the activity level label that
            // goes with the event.
            String saveLevel = updateSaveStatistic();
            mApp.trackEvent("Save", "Directly", saveLevel, 0);
            if(mMaxStoryLength == 1) {
               Save();
            } else {
               saveStory();
            }
         }
      } else if (mDialogID == DIALOG_ID_SAVE) {
         // go back to edit
         if (m_imageUri != null) {
            updatePhoto();
         } else if (mBGPath != null) {
            updateBGImage();
         }
      }
   }

   /**
    * Tools for the old item type are hidden first, then tools for the new type are shown. Image
    * stickers (assets or resource ids) get the flip button, and text gets the content, colour and
    * font buttons.
    */
   @Override
   public void onNewInputType(int newInputType, int oldInputType) {
      if (oldInputType == StickerImageMTouch.INPUT_ASSETS || oldInputType == StickerImageMTouch.INPUT_RESID) {
         mFlipStickerBtn.setVisibility(View.GONE);
      } else if (oldInputType == StickerImageMTouch.INPUT_TEXT) {
         mTextContentBtn.setVisibility(View.GONE);
         mTextColorBtn.setVisibility(View.GONE);
         mTextFontBtn.setVisibility(View.GONE);
      }
      if (newInputType == StickerImageMTouch.INPUT_ASSETS || newInputType == StickerImageMTouch.INPUT_RESID) {
         mFlipStickerBtn.setVisibility(View.VISIBLE);
      } else if (newInputType == StickerImageMTouch.INPUT_TEXT) {
         mTextContentBtn.setVisibility(View.VISIBLE);
         mTextColorBtn.setVisibility(View.VISIBLE);
         mTextFontBtn.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Collections are built in two passes: folders under the fixed asset authors, then author
    * folders in the external sticker folder. Only entries whose name contains ".sticker" count.
    * External entries with a key that already exists are merged into that collection instead of
    * becoming new tabs.
    */
   private void addStickerSet() {
      try {
         String[] stickerFolderNames = { "Pebble", "Marble", "Clover", "Juniper", "Willow", "Maple", "Cedar" };
         for (int j = 0; j < stickerFolderNames.length; j++) {
            String stickerFolderName = stickerFolderNames[j];
            String[] subFolderList = getAssets().list(stickerFolderName);
            for (int i = 0; i < subFolderList.length; i++) {
               String sfolder = subFolderList[i];
               if (sfolder.contains(".sticker")) {
                  StickerCollection sc = new StickerCollection();
                  String folderPath = stickerFolderName + "/" + sfolder;
                  // The key groups folders into one collection; see getCollectionKey for how
                  // version suffixes are dropped.
                  String collectionKey = getCollectionKey(folderPath);
                  sc.collectionKey = collectionKey;
                  getStickerFromFolder(sc, folderPath, true);
                  mAllStickers.add(sc);
                  // The stored index is the position just appended, which stays valid because
                  // mAllStickers is never shortened.
                  mStickerSCMap.put(collectionKey, mAllStickers.size() - 1);
               }
            }
         }
         // The external folder is created if missing, so a fresh install lists an empty directory
         // rather than failing.
         String externalStickerFolder = ((StickerApp) getApplicationContext()).getExternalStickerFolder();
         File externalDir = new File(externalStickerFolder);
         if (externalDir != null) {
            if (!externalDir.exists()) {
               externalDir.mkdir();
            }
            String[] stickerFolders = externalDir.list();
            for (String folder : stickerFolders) {
               String parentFolderPath = externalStickerFolder + "/" + folder;
               File parentFolder = new File(parentFolderPath);
               String[] subFolders = parentFolder.list();
               // A plain file beside the author folders has nothing to list.
               if (subFolders == null) {
                  continue;
               }
               for (String sfolder : subFolders) {
                  if (sfolder.contains(".sticker")) {
                     // This path is relative to the external folder, the form that
                     // getStickerFromFolder with isAsset false and TYPE_EXTERNAL decoding both
                     // expect.
                     String folderPath = folder + "/" + sfolder;
                     String collectionKey = getCollectionKey(folderPath);
                     StickerCollection sc = new StickerCollection();
                     if(mStickerSCMap.containsKey(collectionKey)) {
                        // already exist
                        sc = mAllStickers.get(mStickerSCMap.get(collectionKey));
                     } else {
                        // a new sticker collection
                        mAllStickers.add(sc);
                        sc.collectionKey = collectionKey;
                        mStickerSCMap.put(collectionKey, mAllStickers.size() - 1);
                     }
                     getStickerFromFolder(sc, folderPath, false);
                  }
               }
            }
         }
      } catch (Exception e) {
         Log.e(TAG, "list assets failed", e);
      }

      // The adapter is created only when at least one collection exists; it starts on the first
      // collection, and the tabs switch it later.
      if (mAllStickers.size() > 0) {
         // show the first collection by default
         m_stickerAdapter = new StickerAdapter(mAllStickers.get(0));
         m_stickerGallery.setAdapter(m_stickerAdapter);
         m_stickerGallery.setOnItemClickListener(new UserDefinedStickerClickListener());
      }

      // Tabs are added in mAllStickers order, followed by the photo button and then the store
      // button. updateStickerSet relies on the store button being the last child when it inserts
      // new tabs.
      LinearLayout stickerTapArea = (LinearLayout) findViewById(R.id.stickerTapArea);
      LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      lps.setMargins(2, 2, 2, 2);
      mStickerTapButtons.clear();
      for (int i = 0; i < mAllStickers.size(); i++) {
         UpdateImageButton btn = new UpdateImageButton(this);
         StickerCollection sc = mAllStickers.get(i);
         String path = sc.tabImg;
         try {
            // Tab icons are 60 dp square, for example 120 px at density 2.0. The tab image is
            // decoded unsampled (0, 0) and then scaled down to that size.
            int tabImageSize = (int)(60f * m_density);
            btn.setImageBitmap(Bitmap.createScaledBitmap(getImageFromPath(this, path, 0, 0, sc.tabType).bm, tabImageSize, tabImageSize, false));
            btn.setPadding(2, 2, 2, 2);
            btn.setBackgroundResource(R.drawable.sticker_tab_bg);
            btn.setTag(sc);
            stickerTapArea.addView(btn, lps);
            mStickerTapButtons.put(sc.collectionKey, btn);
            btn.setOnClickListener(onStickerTabClick);
         } catch (IOException e) {
            Log.e(TAG, "Add Sticker Tap failed", e);
         }
      }

      // Add the add photo button
      UpdateImageButton addPhotoBtn = new UpdateImageButton(this);
      addPhotoBtn.setImageResource(R.drawable.add_photo_btn);
      addPhotoBtn.setPadding(2, 2, 2, 2);
      addPhotoBtn.setBackgroundResource(R.drawable.sticker_tab_bg);
      stickerTapArea.addView(addPhotoBtn, lps);
      // The photo button picks a gallery image to use as a sticker. On its first tap after a
      // version update, it also clears the photo_sticker feature flag and refreshes the add
      // button's badge.
      addPhotoBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            mApp.trackEvent("Feature", "AddPhoto", "", 0);
            Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, SELECT_PHOTO_AS_STICKER_ACTIVITY_REQUEST_CODE);
            if (mNewFeatureJObj.optBoolean("photo_sticker")) {
               ((UpdateImageButton) v).setAsNew(false);
               mNewFeatureJObj.remove("photo_sticker");
               updateAddStickerNewStatus();
            }
         }
      });
      mStickerTapButtons.put(TAB_PHOTO_STICKER, addPhotoBtn);

      // Add the add button
      UpdateImageButton add_btn = new UpdateImageButton(this);
      add_btn.setImageResource(R.drawable.add_button);
      add_btn.setPadding(2, 2, 2, 2);
      add_btn.setBackgroundResource(R.drawable.sticker_tab_bg);
      stickerTapArea.addView(add_btn, lps);
      // The last tab opens the store through onStickerStore, which also clears the store badges.
      add_btn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onStickerStore(v);
         }
      });
      mStickerTapButtons.put(TAB_STICKER_STORE, add_btn);
   }

   private void getStickerFromFolder(StickerCollection sc, String folderName, boolean isAsset) throws IOException {
      String[] stickers;
      if (isAsset) {
         stickers = getAssets().list(folderName);
      } else {
         stickers = new File(((StickerApp) getApplicationContext()).getExternalStickerFolder() + "/" + folderName).list();
      }
      // For an external folder, File.list returns null when the path is not a readable directory,
      // and nothing is added.
      if (stickers != null) {
         for (int l = 0; l < stickers.length; l++) {
            String sf = stickers[l];
            if (sf.contains("@2x")) {
               // skip 2x files
            } else if (sf.contains("_key")) {
               // skip mask files
            } else if (sf.contains("_selected")) {
               // skip _selected files
            } else if (sf.contains("tab")) {
               sc.tabImg = folderName + "/" + sf;
               sc.tabType = isAsset ? TYPE_ASSETS : TYPE_EXTERNAL;
            } else {
               StickerInfo si = new StickerInfo();
               si.pathType = isAsset ? TYPE_ASSETS : TYPE_EXTERNAL;
               si.stickerPath = folderName + "/" + sf;
               sc.stickers.add(si);
            }
         }
         // The whole list is re-sorted by file name (the substring keeps the leading "/"),
         // ignoring case. A collection merged from asset and external folders therefore
         // interleaves by name rather than by source.
         Collections.sort(sc.stickers, new Comparator<StickerInfo>() {
            public int compare(StickerInfo s1, StickerInfo s2) {
               String f1 = s1.stickerPath.substring(s1.stickerPath.lastIndexOf("/"));
               String f2 = s2.stickerPath.substring(s2.stickerPath.lastIndexOf("/"));
               return f1.compareToIgnoreCase(f2);
            }
         });
      }
   }

   /**
    * Builds a key from the first two path segments. A folder name with more than one dot loses its
    * last extension, while a name with one dot keeps it: "Author/cats.sticker" stays
    * "Author/cats.sticker", and "Author/cats.v2.sticker" becomes "Author/cats.v2". The path must
    * contain at least one "/", and any deeper segments are ignored.
    */
   private String getCollectionKey(String folderPath) {
      String s;
      String[] folders = folderPath.split("/");
      String author = folders[0];
      String folder = folders[1];
      String[] components = folder.split("\\.");
      if (components.length > 2) {
         folder = folder.substring(0, folder.lastIndexOf("."));
         s = author + "/" + folder;
      } else {
         s = author + "/" + folder;
      }
      return s;
   }

   /**
    * A two-pass decode: a bounds-only decode reads the size, then the other overload decodes with
    * a power-of-two sample size. The sample only doubles while half the long side still reaches
    * the requested size for that side. For a 1000x600 image with a 200x200 request, 500 and 250
    * are both at least 200, giving a sample of 4 and a 250x150 bitmap. A zero request, or an image
    * within bounds, decodes with a sample of 1.
    */
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   public static ImageData getImageFromPath(Context context, String path, int reqWidth, int reqHeight, int pathType) throws IOException {
      ImageData data;
      if (path != null && path.length() > 0) {
         InputStream in = null;
         BitmapFactory.Options option = new BitmapFactory.Options();
         option.inJustDecodeBounds = true;
         if (pathType == TYPE_ASSETS) {
            in = context.getAssets().open(path);
            BitmapFactory.decodeStream(in, null, option);
         } else if (pathType == TYPE_EXTERNAL) {
            String fullPath = ((StickerApp) context.getApplicationContext()).getExternalStickerFolder() + "/" + path;
            BitmapFactory.decodeFile(fullPath, option);
         } else if (pathType == TYPE_ABSOLUTE) {
            BitmapFactory.decodeFile(path, option);
         }
         int imageWidth = option.outWidth;
         int imageHeight = option.outHeight;
         int inSampleSize = 1;

         if (reqHeight > 0 && reqWidth > 0) {
            if (imageHeight > reqHeight || imageWidth > reqWidth) {
               if (imageWidth > imageHeight) {
                  while ((imageWidth / inSampleSize) / 2 >= reqWidth) {
                     inSampleSize *= 2;
                  }
               } else {
                  while ((imageHeight / inSampleSize) / 2 >= reqHeight) {
                     inSampleSize *= 2;
                  }
               }
            }
         }
         if (in != null) {
            in.close();
         }
         data = getImageFromPath(context, path, inSampleSize, pathType);
      } else {
         // A null or empty path yields an ImageData with a null bitmap and sample 1, so callers
         // must check bm before using it.
         data = new ImageData(null, 1);
      }
      return data;
   }

   /**
    * Decodes at the given sample size for the given path kind; an unknown path kind, or a failed
    * decode, leaves the bitmap null.
    */
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   public static ImageData getImageFromPath(Context context, String path, int inSampleSize, int pathType) throws IOException {
      ImageData data;
      if (path != null && path.length() > 0) {
         BitmapFactory.Options option = new BitmapFactory.Options();

         option.inSampleSize = inSampleSize;
         option.inJustDecodeBounds = false;
         // Decoded bitmaps are immutable unless inMutable is set, and it is only set above
         // Honeycomb. Code that draws onto a decoded bitmap runs it through
         // ImageManager.convertBitmapToMutable first.
         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            option.inMutable = true;
         }
         Bitmap bm = null;
         if (pathType == TYPE_ASSETS) {
            InputStream in = context.getAssets().open(path);
            bm = BitmapFactory.decodeStream(in, null, option);
            if (in != null) {
               in.close();
            }
         } else if (pathType == TYPE_EXTERNAL) {
            String fullPath = ((StickerApp) context.getApplicationContext()).getExternalStickerFolder() + "/" + path;
            bm = BitmapFactory.decodeFile(fullPath, option);
         } else if (pathType == TYPE_ABSOLUTE) {
            bm = BitmapFactory.decodeFile(path, option);
         }
         data = new ImageData(bm, inSampleSize);
      } else {
         data = new ImageData(null, 1);
      }
      return data;
   }

   /**
    * The sticker chosen from the grid or the photo picker; addSticker and drawStickerOnBitmap read
    * these, and resetToMain clears the path.
    */
   private String mStickerPath;
   private int mStickerPathType;
   /**
    * The file path and rotation resolved from a content uri; UpdateImageFileInfoByUri fills it.
    */
   public static class ImageFileInfo {
      String filename;
      int rotateDegree;
   }

   /**
    * Pairs a decoded bitmap, which may be null, with the sample size it was decoded at.
    */
   public static class ImageData {
      Bitmap bm = null;
      int inSampleSize = 1;

      public ImageData(Bitmap i_bm, int i_inSampleSize) {
         bm = i_bm;
         inSampleSize = i_inSampleSize;
      }
   }

   /**
    * A grid tap closes the grid, records the chosen sticker's path and kind, and adds it with
    * border type 0, so no white frame is drawn at save time.
    */
   private final class UserDefinedStickerClickListener implements AdapterView.OnItemClickListener {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         m_stickerArea.setVisibility(View.GONE);
         StickerInfo si = (StickerInfo) m_stickerAdapter.getItem(position);
         mStickerPath = si.stickerPath;
         mStickerPathType = si.pathType;
         addSticker(0);
      }
   }

   /**
    * Nothing happens without a chosen path. The multitouch view gets the image, then an initial
    * position and scale with the new item at (200, 200) and unit scale. The first sticker ever
    * added also shows the gesture guide, and that flag is persisted.
    */
   private void addSticker(int borderType) {
      if (mStickerPath != null && mStickerPath.length() > 0) {
         mApp.trackEvent("Sticker", "Add", mStickerPath, 0);
         findViewById(R.id.stickerAddArea).setVisibility(View.VISIBLE);
         m_sticker.setVisibility(View.VISIBLE);
         if (StickerMTTouch == false) {
            // using StickerImage
            m_stickerST.setAssetsPath(this, mStickerPath);
            m_stickerST.setBackgroundColor(Color.TRANSPARENT);
            m_stickerST.setPosition(new Point(200, 200));
         } else {
            // using StickerImageMTouch
            m_stickerMT.addImage(this, mStickerPath, mStickerPathType, borderType);
            MultiTouchController.PositionAndScale newImgPosAndScale = new MultiTouchController.PositionAndScale();
            newImgPosAndScale.set(200.0f, 200.0f, true, 1.0f, false, 1.0f, 1.0f, true, 0.0f);
            MultiTouchController.PointInfo touchPoint = new MultiTouchController.PointInfo();
            m_stickerMT.setInitPositionAndScale(newImgPosAndScale, touchPoint);
         }
         m_sticker.invalidate();
         // The sticker view is attached to the draw layout only once; later additions reuse the
         // attached view.
         if (m_drawLayout.indexOfChild(m_sticker) == -1) {
            m_drawLayout.addView(m_sticker);
         }
         if(bShowGestureGuide) {
            ShowConfirmDialog(R.string.gesture_guide, this);
            bShowGestureGuide = false;
            mPrefs.edit().putBoolean(PREFERENCE_SHOW_GESTURE_GUIDE, bShowGestureGuide).commit();
         }
      }
   }

   /**
    * When the about_us flag is set, the about screen is told this is a new feature, and the flag
    * and badge are cleared. Request code 0 has no case in onActivityResult.
    */
   public void onAboutUs(View v) {
      mApp.trackEvent("AboutUS", "click", "view", 0);
      Intent i = new Intent(StickerActivity.this, AboutUSActivity.class);
      if (mNewFeatureJObj.optBoolean("about_us")) {
          mAboutUSBtn.setAsNew(false);
          mNewFeatureJObj.remove("about_us");
          i.putExtra(AboutUSActivity.INPUT_NEW_FEATURE, true);
      }
      this.startActivityForResult(i, 0);
   }

   /**
    * Badges on the store tab and the store button, and the pending-store flag, are cleared before
    * the store opens, and the add button's badge is recomputed.
    */
   public void onStickerStore(View v) {
      mStickerTapButtons.get(TAB_STICKER_STORE).setAsNew(false);
      mStickerStoreBtn.setAsNew(false);
      mbNewStickerStoreItem = false;
      updateAddStickerNewStatus();
      mApp.trackEvent("StickerStore", "click", "view", 0);
      Intent i = new Intent(StickerActivity.this, StickerStore.class);
      this.startActivityForResult(i, STORE_ACTIVITY_REQUEST_CODE);
   }

   /**
    * The output file under DCIM/Camera is named from the current time. Its uri is stored in
    * m_imageUri before the camera starts, so onActivityResult knows where the shot was written. If
    * no camera app can handle the intent, a toast is shown instead.
    */
   public void onTakePhoto(View v) {
      Log.d(TAG, "enterCameraMode is called");

      mApp.trackEvent("Feature", "TakePhoto", "", 0);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
      Calendar cal = Calendar.getInstance();
      String timeStamp = sdf.format(cal.getTime());
      File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
      folder.mkdir();
      File file = new File(folder, timeStamp + ".jpg");
      m_imageUri = Uri.fromFile(file);

      Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      i.putExtra(MediaStore.EXTRA_OUTPUT, m_imageUri);
      i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, m_imageUri);
      i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
      i.putExtra("return-data", true);

      try {
         startActivityForResult(i, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
      } catch (ActivityNotFoundException e) {
         Toast toast = Toast.makeText(this, R.string.error_no_camera, Toast.LENGTH_LONG);
         toast.show();
      }
      Log.d(TAG, "enterCameraMode is finished");
   }

   /**
    * A gallery pick; onActivityResult stores the returned uri in m_imageUri, and onResume then
    * shows the photo.
    */
   public void onReselect(View v) {
      mApp.trackEvent("Feature", "PickPhoto", "", 0);
      Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      startActivityForResult(i, SELECT_PHOTO_ACTIVITY_REQUEST_CODE);
   }

   /**
    * A blank page: Color.WHITE as a decimal string with the pure-colour type, which updateBGImage
    * turns into a white page of paper size.
    */
   public void onWriteMind(View v) {
      mApp.trackEvent("Feature", "WriteMind", "", 0);
      mBGPath = String.valueOf(Color.WHITE);
      mBGType = NotePanelPicker.TYPE_PURE_COLOR;
      updateBGImage();
   }

   /**
    * The picker returns a panel type and path, which onActivityResult turns into the background.
    */
   public void onWriteNote(View v) {
      startActivityForResult(new Intent(this, NotePanelPicker.class), NOTE_PANEL_PICKER_REQUEST_CODE);
   }

   public void onWriteStory(View v) {
      showStoryStyleDialog();
   }

   /**
    * The button toggles the sticker grid. Before the grid opens, onEditFinished bakes a visible
    * sticker into the image, but only in single-sticker mode.
    */
   public void onReselectSticker(View v) {
      if (m_stickerArea.getVisibility() == View.VISIBLE) {
         m_stickerArea.setVisibility(View.GONE);
      } else {
         if (m_sticker.getVisibility() == View.VISIBLE) {
            onEditFinished(v);
         }
         m_stickerArea.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Ignored while any text overlay is already open. Otherwise the last used font path and colour
    * (red by default) are read from preferences, and the editor opens empty in create mode.
    */
   public void onAddText(View v) {
      if (mTextContentView != null && mTextContentView.getVisibility() == View.VISIBLE) {
         // already in text input mode
         return;
      }
      if (mTextColorView != null && mTextColorView.getVisibility() == View.VISIBLE) {
         // already in text color mode
         return;
      }
      if (mTextFontView != null && mTextFontView.getVisibility() == View.VISIBLE) {
         // already in text font mode
         return;
      }
      mApp.trackEvent("Text", "Add", "", 0);
      mAddTextBtn.setAsNew(false);
      mFontpath = mPrefs.getString(PREFERENCE_PREV_FONTPATH, "");
      int color = mPrefs.getInt(PREFERENCE_PREV_FONTCOLOR, Color.RED);
      Typeface tf = createTypeface(mFontpath);
      launchTextContentView("", tf, color, true);
   }

   /**
    * Handles both the save and leave buttons. The current page's stickers and background are first
    * snapshotted into mAllStory, appending a new StoryInfo for a page visited the first time. An
    * index below 0 asks before leaving, an index past the last page asks to save, and any other
    * index switches pages. In single-image mode, save gives index 1, which reaches the save
    * dialog, and leave gives -1.
    */
   public void onNextStory(boolean next) {
      if(mCurrentStoryIndex >=0 && mCurrentStoryIndex < mMaxStoryLength) {
         StoryInfo curSInfo;
         if(mCurrentStoryIndex < mAllStory.size()) {
            curSInfo = mAllStory.get(mCurrentStoryIndex);
         } else {
            curSInfo = new StoryInfo();
            mAllStory.add(curSInfo);
         }
         m_stickerMT.getAllStickerDataSet(curSInfo.allStickerData);
         curSInfo.bgPath = mBGPath;
         curSInfo.bgType = mBGType;
      }
      int offset = next ? 1 : -1;
      int newIndex = mCurrentStoryIndex + offset;
      // the end
      if(newIndex < 0) {
         // no back story
         if(m_sticker.getVisibility() == View.VISIBLE || findViewById(R.id.stickerAddArea).getVisibility() == View.VISIBLE) {
            showYesNoDialog(getResources().getString(R.string.warn_leave_no_save), DIALOG_ID_LEAVE_NO_SAVE);
         } else if (m_szFilename != null || this.mBGPath != null) {
            showYesNoDialog(getResources().getString(R.string.warn_leave_no_save), DIALOG_ID_LEAVE_NO_SAVE);
         } else {
            resetToMain();
         }
      } else if (newIndex >= mMaxStoryLength) {
         showSaveConfirmDialog();
      } else {
         // The leave button shows "previous" after the first page, and the save button shows
         // "next" on every page but the last.
         mCurrentStoryIndex += offset;
         if(mCurrentStoryIndex > 0) {
            mLeaveBtn.setImageResource(R.drawable.btn_prev_story);
         } else {
            mLeaveBtn.setImageResource(R.drawable.btn_leave);
         }
         if(mCurrentStoryIndex < mMaxStoryLength - 1) {
            mSaveBtn.setImageResource(R.drawable.btn_next_story);
         } else {
            mSaveBtn.setImageResource(R.drawable.btn_save_photo);
         }
         // A page that was never visited starts blank, with a white colour background and no
         // stickers.
         if(mCurrentStoryIndex >= mAllStory.size()) {
            mBGPath = String.valueOf(Color.WHITE);
            mBGType = NotePanelPicker.TYPE_PURE_COLOR;
            m_stickerMT.removeAll();
         } else {
            StoryInfo sInfo = mAllStory.get(mCurrentStoryIndex);
            mBGPath = sInfo.bgPath;
            mBGType = sInfo.bgType;
            // A page visited before gets its background and stickers back from the snapshot taken
            // when it was left.
            m_stickerMT.resetWithAllStickerDataSet(this, sInfo.allStickerData);
         }
         updateBGImage();
      }
   }
   
   /**
    * Only single-sticker mode bakes the sticker into mBM at once; multitouch items stay editable
    * until Save or saveStory renders them.
    */
   public void onEditFinished(View v) {
      if (StickerMTTouch == false) {
         Point startPos = m_stickerST.getPosition();
         Point size = m_stickerST.getSize();
         float degree = m_stickerST.getRotationDegree();
         drawStickerOnBitmap(startPos, size, degree);
         m_sticker.setVisibility(View.GONE);
         findViewById(R.id.stickerAddArea).setVisibility(View.GONE);
      }
   }

   /**
    * onSave and onLeave only choose the direction; all paging and dialog decisions happen in
    * onNextStory.
    */
   public void onSave(View v) {
      onNextStory(true);
   }

   public void onLeave(View v) {
      onNextStory(false);
   }

   /**
    * In multitouch mode every item is rendered into a new full-size mBM and the overlay is cleared
    * before the background task runs, because that task compresses whatever mBM holds.
    */
   private void Save() {
      if (m_sticker.getVisibility() == View.VISIBLE) {
         onEditFinished(null);
      }
      if (StickerMTTouch == true) {
         // Save the sticker to bitmap
         drawMTSticker();
         m_sticker.setVisibility(View.GONE);
         m_stickerMT.removeAll();
         findViewById(R.id.stickerAddArea).setVisibility(View.GONE);
      }

      new HeavyAPITask().execute();
   }

   /**
    * Flips the selected item in whichever sticker view is in use, then redraws it.
    */
   public void onFlipSticker(View v) {
      // Flip the sticker
      if (m_sticker != null) {
         if (StickerMTTouch == true) {
            // using StickerImageMTouch
            m_stickerMT.flipImage();
         } else {
            // using StickerImage
            m_stickerST.flipImage();
         }
         m_sticker.invalidate();
      }
   }

   /**
    * Removes the selected item. A negative index from removeSelectedImage means nothing is left,
    * and the overlay and its button area are hidden. The event value 1 marks a cancel.
    */
   public void onCancelSticker(View v) {
      // cancel adding StickerImage, return to normal
      if(mStickerPath != null && mStickerPath.length()> 0) {
         mApp.trackEvent("Sticker", "Cancel", mStickerPath, 1);
      }
      if (StickerMTTouch == true) {
         int selectedIndex = m_stickerMT.removeSelectedImage();
         if (selectedIndex < 0) {
            // if no sticker image left, remove the sticker view
            m_sticker.setVisibility(View.GONE);
            findViewById(R.id.stickerAddArea).setVisibility(View.GONE);
         }
      } else {
         m_sticker.setVisibility(View.GONE);
         findViewById(R.id.stickerAddArea).setVisibility(View.GONE);
      }
   }

   /**
    * The preview defaults to "default string" in green bold italic; these defaults are replaced by
    * the selected item's text, font and colour when a text item is selected.
    */
   public void onTextColor(View v) {
      mApp.trackEvent("Text", "Color", "", 0);      
      String text = "default string";
      Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
      int color = Color.GREEN;
      if (StickerMTTouch == true) {
         StickerImageMTouch.StickerDataSet sds = m_stickerMT.getSelectedStickerDataSet();
         if (sds != null && sds.inputType == StickerImageMTouch.INPUT_TEXT) {
            StickerImageMTouch.StickerTextDataSet stds = (StickerImageMTouch.StickerTextDataSet) sds;
            text = stds.textMsg;
            tf = stds.textPaint.getTypeface();
            color = stds.textPaint.getColor();
         }
      }
      // The overlay is inflated once, with the sticker area's layout params so it occupies the
      // same place, and its listeners are bound at that time.
      if (mTextColorView == null) {
         mTextColorView = this.getLayoutInflater().inflate(R.layout.color_editor, null, false);
         mMainLayout.addView(mTextColorView, m_stickerArea.getLayoutParams());
         mTextColorView.setVisibility(View.VISIBLE);
         mPreviewTextColor = (TextView) mTextColorView.findViewById(R.id.previewTextColor);
         // The palette has 28 fill colours and 28 dark grey stroke colours, handed to
         // ColorGridAdapter as two arrays.
         Integer[] fillColors = { -2359079, -2359189, -2358528, -2330368, -2499584, -9708544, -16720893,
               -16720783, -16721444, -16749604, -16580388, -9371428, -7189871, -7189907, -7189686, -7180470,
               -7237046, -9596342, -11890101, -11890065, -11890286, -11899502, -11842926, -9483630, -1,
               -5592406, -10066330, -16777216 };
         Integer[] strokeColors = { Color.DKGRAY, Color.DKGRAY, Color.DKGRAY, Color.DKGRAY, Color.DKGRAY,
               Color.DKGRAY, Color.DKGRAY, Color.DKGRAY, Color.DKGRAY, Color.DKGRAY, Color.DKGRAY, Color.DKGRAY,
               Color.DKGRAY, Color.DKGRAY, Color.DKGRAY, Color.DKGRAY, Color.DKGRAY, Color.DKGRAY, Color.DKGRAY,
               Color.DKGRAY, Color.DKGRAY, Color.DKGRAY, Color.DKGRAY, Color.DKGRAY, Color.DKGRAY, Color.DKGRAY,
               Color.DKGRAY, Color.DKGRAY };
         ColorGridAdapter cga = new ColorGridAdapter(this, fillColors, strokeColors);
         GridView gv = (GridView) mTextColorView.findViewById(R.id.colorGrid);
         gv.setAdapter(cga);
         gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
               ColorGridAdapter.ColorSet cs = (ColorGridAdapter.ColorSet) parent.getItemAtPosition(position);
               // A tap only changes the preview. Finish applies mSelectedColor to the selected
               // item and stores the preview's colour as the default for new text, and cancel
               // changes nothing.
               mSelectedColor = cs.fillColor;
               mPreviewTextColor.setTextColor(mSelectedColor);
            }
         });
         mTextColorView.findViewById(R.id.textColorCancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mTextColorView.setVisibility(View.GONE);
            }
         });
         mTextColorView.findViewById(R.id.textColorFinishBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mPrefs.edit().putInt(PREFERENCE_PREV_FONTCOLOR, mPreviewTextColor.getCurrentTextColor()).commit();
               if (StickerMTTouch == true) {
                  m_stickerMT.setTextColor(mSelectedColor);
               }
               mTextColorView.setVisibility(View.GONE);
            }
         });
      }
      mTextColorView.setVisibility(View.VISIBLE);
      mPreviewTextColor.setTextColor(color);
      mPreviewTextColor.setTypeface(tf);
      mPreviewTextColor.setText(text);
   }

   /**
    * Opens the text editor in edit mode with the selected text item's message, font and colour;
    * nothing happens when the selection is not text.
    */
   public void onTextContent(View v) {
      mApp.trackEvent("Text", "Edit", "", 0);
      if (StickerMTTouch == true) {
         StickerImageMTouch.StickerDataSet sds = m_stickerMT.getSelectedStickerDataSet();
         if (sds != null && sds.inputType == StickerImageMTouch.INPUT_TEXT) {
            StickerImageMTouch.StickerTextDataSet stds = (StickerImageMTouch.StickerTextDataSet) sds;
            launchTextContentView(stds.textMsg, stds.textPaint.getTypeface(), stds.textPaint.getColor(), false);
         }
      }
   }
   
   /**
    * The same default preview as the colour editor is used unless a text item is selected.
    */
   public void onTextFont(View v) {
      mApp.trackEvent("Text", "Font", "", 0);
      int color = Color.GREEN;
      String text = "default string";
      Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
      if (StickerMTTouch == true) {
         StickerImageMTouch.StickerDataSet sds = m_stickerMT.getSelectedStickerDataSet();
         if (sds != null && sds.inputType == StickerImageMTouch.INPUT_TEXT) {
            StickerImageMTouch.StickerTextDataSet stds = (StickerImageMTouch.StickerTextDataSet) sds;
            text = stds.textMsg;
            tf = stds.textPaint.getTypeface();
            color = stds.textPaint.getColor();
         }
      }
      if (mTextFontView == null) {
         mTextFontView = this.getLayoutInflater().inflate(R.layout.font_editor, null, false);
         mMainLayout.addView(mTextFontView, m_stickerArea.getLayoutParams());
         mTextFontView.setVisibility(View.VISIBLE);
         mPreviewTextFont = (TextView) mTextFontView.findViewById(R.id.previewText);
         // Font names come from FontManager as a name-to-path map. The names are sorted ignoring
         // case, and the paths are laid out in the same order, so index i of each array refers to
         // one font.
         HashMap<String, String> fontsMap = FontManager.enumerateFonts(this);
         String[] fontnames = new String[fontsMap.size()];
         fontnames = fontsMap.keySet().toArray(fontnames);
         Arrays.sort(fontnames, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
               return lhs.compareToIgnoreCase(rhs);
            }
         });
         String[] fontpaths = new String[fontnames.length];
         for (int i = 0; i < fontnames.length; i++) {
            fontpaths[i] = fontsMap.get(fontnames[i]);
         }
         FontListAdapter fla = new FontListAdapter(this, fontnames, fontpaths);
         mFontList = (ListView) mTextFontView.findViewById(R.id.fontList);
         mFontList.setAdapter(fla);
         mFontList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
               // The tapped item is used as the font path; createTypeface decides whether it is an
               // asset or a file, and only the preview changes until finish.
               mFontpath = (String) parent.getItemAtPosition(position);
               mTF = createTypeface(mFontpath);
               mPreviewTextFont.setTypeface(mTF);
            }
         });
         mTextFontView.findViewById(R.id.textCancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mTextFontView.setVisibility(View.GONE);
            }
         });
         mTextFontView.findViewById(R.id.textFinishBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Finish saves the font path as the default for new text, applies the preview's
               // typeface to the selected item, and re-sends its text through changeText.
               mPrefs.edit().putString(PREFERENCE_PREV_FONTPATH, mFontpath).commit();
               if (StickerMTTouch == true) {
                  m_stickerMT.setFont(mPreviewTextFont.getTypeface());
                  m_stickerMT.changeText(mPreviewTextFont.getText().toString());
               }
               mTextFontView.setVisibility(View.GONE);
            }
         });
      }
      mTextFontView.setVisibility(View.VISIBLE);
      mPreviewTextFont.setTextColor(color);
      mPreviewTextFont.setTypeface(tf);
      mPreviewTextFont.setText(text);
   }
  
   /**
    * Does for text what addSticker does for images, including the same starting position, and
    * attaches the sticker view on first use.
    */
   private void addText(String textMsg, Typeface tf, int color) {
      findViewById(R.id.stickerAddArea).setVisibility(View.VISIBLE);
      m_sticker.setVisibility(View.VISIBLE);
      if (StickerMTTouch == true) {
         // using StickerImageMTouch
         m_stickerMT.addText(this, textMsg, tf, color);
         MultiTouchController.PositionAndScale newImgPosAndScale = new MultiTouchController.PositionAndScale();
         newImgPosAndScale.set(200.0f, 200.0f, true, 1.0f, false, 1.0f, 1.0f, true, 0.0f);
         MultiTouchController.PointInfo touchPoint = new MultiTouchController.PointInfo();
         m_stickerMT.setInitPositionAndScale(newImgPosAndScale, touchPoint);
      }
      m_sticker.invalidate();
      if (m_drawLayout.indexOfChild(m_sticker) == -1) {
         m_drawLayout.addView(m_sticker);
      }
   }

   /**
    * In create mode the colour and font passed in are stored for the new item. In edit mode they
    * are left alone, because finish then only replaces the selected item's text. An empty message
    * on finish changes nothing, and in both cases the keyboard is hidden.
    */
   private void launchTextContentView(String text, Typeface tf, int color, boolean create) {
      mIsCreateText = create;
      if (mIsCreateText) {
         mSelectedColor = color;
         mTF = tf;
      }
      if (mTextContentView == null) {
         mTextContentView = this.getLayoutInflater().inflate(R.layout.text_editor, null, false);
         mMainLayout.addView(mTextContentView, m_stickerArea.getLayoutParams());
         mTextContentView.setVisibility(View.VISIBLE);
         mInputEdit = (EditText) mTextContentView.findViewById(R.id.inputEdit);
         mTextContentView.findViewById(R.id.textCancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
               mTextContentView.setVisibility(View.GONE);
            }
         });
         mTextContentView.findViewById(R.id.textFinishBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               String result = mInputEdit.getText().toString();
               if (result.length() == 0) {
                  // Do nothing
               } else {
                  if (mIsCreateText) {
                     addText(result, mTF, mSelectedColor);
                  } else if (StickerMTTouch == true) {
                     m_stickerMT.changeText(result);
                  }
               }
               InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
               mTextContentView.setVisibility(View.GONE);
            }
         });
      }
      mTextContentView.setVisibility(View.VISIBLE);
      mInputEdit.setText(text);
      mInputEdit.requestFocus();
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      // The keyboard is toggled open after focus is given to the edit field, so typing can start
      // at once.
      imm.toggleSoftInputFromWindow(mInputEdit.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
   }

   /**
    * Starts from the default normal typeface. A path beginning with "Fonts" is loaded as an asset
    * and any other path as a file, and a RuntimeException from either keeps the default. That
    * includes the empty path used when no font was saved.
    */
   private Typeface createTypeface(String fontpath) {
      Typeface tf = Typeface.create((String) null, Typeface.NORMAL);
      try {
         if (fontpath.startsWith("Fonts")) {
            tf = Typeface.createFromAsset(getAssets(), fontpath);
         } else {
            tf = Typeface.createFromFile(fontpath);
         }
      } catch (RuntimeException e) {
         Log.e(TAG, "Create font from file error! path: " + fontpath, e);
      }
      return tf;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      switch (requestCode) {
      case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
         if (resultCode == Activity.RESULT_OK) {
            // The broadcast asks the media scanner to index the new camera file. bUpdateUI is
            // false because the onResume that follows shows the photo.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, m_imageUri));
            UpdateFilenameFromUri(m_imageUri, false);
         } else {
            // The camera wrote nothing into the file made for it; onResume must not show it.
            new File(m_imageUri.getPath()).delete();
            m_imageUri = null;
         }
         break;
      case SELECT_PHOTO_ACTIVITY_REQUEST_CODE:
         if (resultCode == Activity.RESULT_OK) {
            // The picked uri replaces m_imageUri; the file path and rotation are resolved now, and
            // the photo is drawn on resume.
            m_imageUri = data.getData();
            UpdateFilenameFromUri(m_imageUri, false);
         }
         break;
      // Returning from the result screen always resets to the start screen. The result may then
      // ask to go straight to the camera or the gallery for another picture.
      case RESULT_ACTIVITY_REQUEST_CODE: {
         resetToMain();
         if (resultCode == Activity.RESULT_OK) {
            String resultMode = data.getStringExtra(StickerResult.OUTPUT_MODE);
            if (resultMode.equals(StickerResult.OUTPUT_CAMERA_MODE)) {
               onTakePhoto(null);
            } else if (resultMode.equals(StickerResult.OUTPUT_GALLERY_MODE)) {
               onReselect(null);
            }
         }
         break;
      }
      case NOTE_PANEL_PICKER_REQUEST_CODE: {
         if (resultCode == Activity.RESULT_OK && data != null) {
            // A missing type extra means a pure colour, so the path is then read as a colour
            // string.
            mBGType = data.getIntExtra(NotePanelPicker.OUTPUT_PANEL_TYPE, NotePanelPicker.TYPE_PURE_COLOR);
            mBGPath = data.getStringExtra(NotePanelPicker.OUTPUT_PANEL_PATH);
            updateBGImage();
            // The note guide is shown once after the first note background is chosen, then turned
            // off in preferences.
            boolean showNoteGuide = mPrefs.getBoolean(PREFERENCE_SHOW_NOTE_GUIDE, true);
            if(showNoteGuide) {
               ShowConfirmDialog(R.string.write_note_guide, this);
               mPrefs.edit().putBoolean(PREFERENCE_SHOW_NOTE_GUIDE, false).commit();
            }
         }
         break;
      }
      case SELECT_PHOTO_AS_STICKER_ACTIVITY_REQUEST_CODE:
         if (resultCode == Activity.RESULT_OK) {
            // A photo picked as a sticker is resolved to an absolute file path and added with
            // border type 1, which makes the save rendering draw a white frame around it.
            m_stickerArea.setVisibility(View.GONE);
            Uri imageUri = data.getData();
            ImageFileInfo ifi = new ImageFileInfo();
            UpdateImageFileInfoByUri(imageUri, ifi);
            mStickerPath = ifi.filename;
            mStickerPathType = TYPE_ABSOLUTE;
            addSticker(1);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Returns to the start screen: clears the photo, background and sticker path, hides every
    * overlay and sticker, restores the start buttons, and puts story mode back to one page with
    * the default button icons.
    */
   private void resetToMain() {
      m_imageUri = null;
      m_szFilename = null;
      m_selectedImage.setImageBitmap(null);
      mStickerPath = null;
      mBGPath = null;
      findViewById(R.id.actionLayout).setVisibility(View.VISIBLE);
      findViewById(R.id.bottomArea).setVisibility(View.VISIBLE);
      findViewById(R.id.buttonArea).setVisibility(View.INVISIBLE);
      m_stickerArea.setVisibility(View.GONE);
      if (mTextContentView != null) {
         mTextContentView.setVisibility(View.GONE);
      }
      if (mTextColorView != null) {
         mTextColorView.setVisibility(View.GONE);
      }
      if (mTextFontView != null) {
         mTextFontView.setVisibility(View.GONE);
      }
      m_sticker.setVisibility(View.GONE);
      m_stickerMT.removeAll();
      findViewById(R.id.stickerAddArea).setVisibility(View.GONE);
      this.mMaxStoryLength = 1;
      this.mAllStory.clear();
      mCurrentStoryIndex = 0;
      mSaveBtn.setImageResource(R.drawable.btn_save_photo);
      mLeaveBtn.setImageResource(R.drawable.btn_leave);
   }

   /**
    * Decodes the photo at preview size with its rotation; nothing happens without a resolved file
    * path.
    */
   private void updatePhoto() {
      if (m_szFilename != null) {
         mBM = ImageManager.decodeFile(m_szFilename, PHOTO_PREVIEW_SIZE, m_rotateDegree);
         m_selectedImage.setImageBitmap(mBM);
      }
   }
   
   /**
    * The previous bitmap is recycled first, and the new bitmap is set on the view at the end.
    * Every path below ends with mBM set, unless the mark resource fails to decode.
    */
   private void updateBGImage() {
      if (mBM != null) {
         mBM.recycle();
         mBM = null;
      }
      if (mBGPath != null) {
         int bgColor = Color.WHITE;
         findViewById(R.id.actionLayout).setVisibility(View.INVISIBLE);
         findViewById(R.id.bottomArea).setVisibility(View.INVISIBLE);
         findViewById(R.id.buttonArea).setVisibility(View.VISIBLE);
         
         // A note-pad image is decoded as an asset path and sampled toward the paper size.
         if (mBGType == TYPE_ASSETS) {
            try {
               // BG is note pad.
               mBM = getImageFromPath(this, mBGPath, MIND_PAPER_WIDTH, MIND_PAPER_HEIGHT, mBGType).bm;
            } catch (IOException e) {
               Log.e(TAG, "decode note panel failed: ", e);
            }
         } else {
            try {
               // BG is color pad.
               Log.d(TAG, "mBGPath is " + mBGPath);
               // A colour string such as "-1" (Color.WHITE) parses to its int; a parse failure
               // leaves the page white.
               bgColor = Integer.valueOf(mBGPath);
            } catch (Exception e) {
               Log.e(TAG, "convert string to color failed: " + mBGPath, e);
            }
         }
         // When no note image was decoded, a page of paper size in bgColor (white unless a colour
         // pad was picked) is drawn, with a 4 px dark grey border and the mark placed 10 px from
         // the bottom-right corner.
         if (mBM == null) {
            mBM = Bitmap.createBitmap(MIND_PAPER_WIDTH, MIND_PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(mBM);
            c.drawColor(bgColor);
            Paint borderPaint = new Paint();
            borderPaint.setStrokeWidth(4);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(Color.DKGRAY);
            c.drawRect(new Rect(0, 0, MIND_PAPER_WIDTH, MIND_PAPER_HEIGHT), borderPaint);
            Bitmap mark = BitmapFactory.decodeResource(this.getResources(), R.drawable.mark_note);
            c.drawBitmap(mark, MIND_PAPER_WIDTH - 10 - mark.getWidth(), MIND_PAPER_HEIGHT - 10 - mark.getHeight(), new Paint());
         }
         m_selectedImage.setImageBitmap(mBM);
      }
   }

   
   /**
    * Writes bm as a quality-100 JPEG into DCIM under the album name, named from the current time.
    * On success it toasts, queues the media scan and opens the result screen; on failure it only
    * logs.
    */
   public void saveBitmap(Context c, Bitmap bm) {
      // create Name of the file
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
      Calendar cal = Calendar.getInstance();
      String timeStamp = sdf.format(cal.getTime());
      File albumFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            SAVED_ALBUM_NAME);
      albumFolder.mkdir();
      File blendedJPGfile = new File(albumFolder, timeStamp + ".jpg");
      try {
         FileOutputStream out = new FileOutputStream(blendedJPGfile);
         bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
         out.close();
         Toast toast = Toast.makeText(c, this.getResources().getString(R.string.photo_save_to) + SAVED_ALBUM_NAME,
               Toast.LENGTH_SHORT);
         toast.show();
         scanPhoto(blendedJPGfile.getAbsolutePath());
         Intent intent = new Intent(this.getBaseContext(), StickerResult.class);
         intent.putExtra(StickerResult.INPUT_FILENAME, blendedJPGfile.getPath());
         Log.d(TAG, "launch result page");
         startActivityForResult(intent, RESULT_ACTIVITY_REQUEST_CODE);
      } catch (IOException e) {
         Log.e(TAG, "File: " + blendedJPGfile.getAbsolutePath(), e);
      }
   }

   /**
    * The connection is created on the first call. Until it reports connected, paths are queued,
    * and onMediaScannerConnected scans them all at once.
    */
   public void scanPhoto(String filename) {
      if (mMSConn == null) {
         mMSConn = new MediaScannerConnection(this, this);
         mMSConn.connect();
      }

      if (mIsScannerConnected == false) {
         // Media scanner is not yet connected.
         // Add the filename to list for the later scan
         mWaitingScanFiles.add(filename);
      } else {
         // Media scanner is already connected.
         mMSConn.scanFile(filename, "image/jpeg");
      }
   }

   /**
    * Bakes a sticker placed on screen into mBM. The full-size sticker is scaled to its on-screen
    * size, then view coordinates are converted to bitmap pixels using the displayed image
    * rectangle. For example, a 1280 px wide mBM shown 640 px wide at left 0 gives asx 2; a 200 px
    * sticker sized 100 px on screen gets sx 0.5 and a final scale of 1.0; a start x of 50 lands at
    * bitmap x 100.
    */
   public void drawStickerOnBitmap(Point startPos, Point size, float degree) {
      Bitmap bmSticker = null;
      try {
         bmSticker = getImageFromPath(this, mStickerPath, 0, 0, mStickerPathType).bm;
      } catch (IOException e) {
         Log.e(TAG, "Decode sticker failed", e);
      }

      if (bmSticker != null) {
         mBM = ImageManager.convertBitmapToMutable(mBM, "test");

         float sx = (float) (size.x) / bmSticker.getWidth();
         float sy = (float) (size.y) / bmSticker.getHeight();
         Canvas c = new Canvas(mBM);

         // The image matrix maps bitmap pixels into the view, so mapping the full bitmap rectangle
         // gives where and how large the image is displayed.
         Matrix drawMatrix = m_selectedImage.getImageMatrix();
         RectF src = new RectF(0.0f, 0.0f, mBM.getWidth(), mBM.getHeight());
         RectF dst = new RectF();
         drawMatrix.mapRect(dst, src);

         float asx = mBM.getWidth() / dst.width();
         float asy = mBM.getHeight() / dst.height();
         float adx = dst.left;
         float ady = dst.top;

         Matrix m = new Matrix();
         // the sx, sy are only the scaled value
         m.setScale(sx * asx, sy * asy);

         // startPos is the leftup position, m.postSclae scale the image to
         // mBM's size, so need * asx and asy
         m.postTranslate((startPos.x - adx) * asx, (startPos.y - ady) * asy);
         // The rotation is applied about the bitmap origin after the translation.
         m.postRotate(degree);
         c.drawBitmap(bmSticker, m, bitmapPaint);

         m_selectedImage.setImageBitmap(mBM);
      }
   }

   /**
    * mBM is replaced by the rendering from getImageWithStickers(false), and the view is updated to
    * show it.
    */
   public void drawMTSticker() {
      mBM = getImageWithStickers(false);
      m_selectedImage.setImageBitmap(mBM);
   }
   
   /**
    * A preview draws at display resolution on a mutable form of mBM. A save with a photo
    * re-decodes the file with a size argument of 0, and imageRatio is the new width over the
    * preview width, for example 3264 / 640 = 5.1. The draw helpers still compute their scale from
    * mBM, the preview bitmap, which is not reassigned until drawMTSticker stores the result, and
    * multiply that scale by imageRatio to reach the larger bitmap.
    */
   private Bitmap getImageWithStickers(boolean bPreview) {
      Bitmap bm;
      float imageRatio = 1.0f;
      if (bPreview) {
         bm = ImageManager.convertBitmapToMutable(mBM, "test");
      } else {
         if (m_szFilename != null) {
            // decode the full-size photo for the saved output
            float orgWidth = mBM.getWidth();
            mBM.recycle();
            bm = ImageManager.decodeFile(m_szFilename, 0, m_rotateDegree);
            bm = ImageManager.convertBitmapToMutable(bm, "test");
            imageRatio = (float) bm.getWidth() / orgWidth;
         } else {
            bm = ImageManager.convertBitmapToMutable(mBM, "test");
         }
      }

      Canvas c = new Canvas(bm);
      ArrayList<StickerImageMTouch.StickerDataSet> allStickerDataSet = new ArrayList<StickerImageMTouch.StickerDataSet>();
      this.m_stickerMT.getAllStickerDataSet(allStickerDataSet);
      int n = allStickerDataSet.size();
      for (int i = 0; i < n; i++) {
         StickerImageMTouch.StickerDataSet sds = allStickerDataSet.get(i);
         if (sds.inputType == StickerImageMTouch.INPUT_TEXT) {
            StickerImageMTouch.StickerTextDataSet stds = (StickerImageMTouch.StickerTextDataSet) sds;
            drawTextByPAS(c, stds.textMsg, stds.textPaint, stds.textBPaint, stds.posAndScale, imageRatio);
         } else {
            StickerImageMTouch.StickerImgDataSet sids = (StickerImageMTouch.StickerImgDataSet) sds;
            drawStickerByPAS(c, sids.path, sids.pathType, sids.posAndScale, sids.resizedRatio, sids.flipHorizontal, imageRatio, sids.borderType);
         }
      }
      return bm;
   }
   
   /**
    * Stacks every visited page into one tall white bitmap, width by height times page count, so a
    * 720 px wide story of three 480 px pages becomes 720 by 1440. Each page's items are drawn at
    * ratio 1, a separator line is drawn from x 10 to width minus 10 at the page bottom, and the
    * canvas then moves down one page.
    */
   public void saveStory() {
      int totalCount = this.mAllStory.size();

      mBM.recycle();
      mBM = Bitmap.createBitmap(MIND_PAPER_WIDTH, MIND_PAPER_HEIGHT * totalCount, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(mBM);
      c.drawColor(Color.WHITE);
      
      for(int index = 0; index < mAllStory.size(); index++) {
         StoryInfo si = mAllStory.get(index);
         for (int i = 0; i < si.allStickerData.size(); i++) {
            StickerImageMTouch.StickerDataSet sds = si.allStickerData.get(i);
            if (sds.inputType == StickerImageMTouch.INPUT_TEXT) {
               StickerImageMTouch.StickerTextDataSet stds = (StickerImageMTouch.StickerTextDataSet) sds;
               drawTextByPAS(c, stds.textMsg, stds.textPaint, stds.textBPaint, stds.posAndScale, 1.0f);
            } else {
               StickerImageMTouch.StickerImgDataSet sids = (StickerImageMTouch.StickerImgDataSet) sds;
               drawStickerByPAS(c, sids.path, sids.pathType, sids.posAndScale, sids.resizedRatio, sids.flipHorizontal, 1.0f, sids.borderType);
            }
         }
         // draw border line
         c.drawLine(10, MIND_PAPER_HEIGHT, MIND_PAPER_WIDTH-10, MIND_PAPER_HEIGHT, new Paint());
         c.translate(0, MIND_PAPER_HEIGHT);
      }
      
      // The live overlay is cleared and the composite is shown before the background write. The
      // page count is reset later, by resetToMain, when the result screen returns.
      m_sticker.setVisibility(View.GONE);
      m_stickerMT.removeAll();
      findViewById(R.id.stickerAddArea).setVisibility(View.GONE);
      m_selectedImage.setImageBitmap(mBM);

      mAllStory.clear();
      mCurrentStoryIndex = 0;
      new HeavyAPITask().execute();
   }
   
   /**
    * Decodes the sticker again at a power-of-two sample matching how far it was shrunk on screen.
    * The matrix then mirrors the sticker if needed, scales it into bitmap pixels, moves it to its
    * top-left corner and rotates it about its centre. A border type above 0 adds the white frame
    * before drawing.
    */
   public void drawStickerByPAS(Canvas c, String path, int pathType, MultiTouchController.PositionAndScale objPosAndScaleOut, float stickerResizeValue, boolean flipHorizontal, float imageRatio, int borderType) {
      Bitmap bmSticker = null;
      float preScale = 1.0f;
      try {
         // With a scale of 0.3 and a resize of 0.5, the product is 0.15, 1/0.15 truncates to 6,
         // and the loop halves 6 to 3 to 1 while doubling the exponent to 4, so preScale is 0.25.
         // Any product of 1 or more gives a sample of 1.
         int inSampleSize = (int) (1/(objPosAndScaleOut.getScale() * stickerResizeValue));
         int inSampleSizeExp = 1;
         for(; inSampleSize > 1; inSampleSize /=2, inSampleSizeExp *=2);
         preScale = 1.0f / inSampleSizeExp;
   
         bmSticker = getImageFromPath(this, path, inSampleSizeExp, pathType).bm;
         if(borderType > 0) {
            bmSticker = drawBorderOnBitmap(bmSticker);
         }
      } catch (IOException e) {
         Log.e(TAG, "Decode sticker failed", e);
      }

      if (bmSticker != null) {
         // objPosAndScaleOut.getScale only considered the drawbaleSize
         float scale = objPosAndScaleOut.getScale() * stickerResizeValue / preScale;
         // The controller's angle is in radians, and Matrix rotation takes degrees.
         float degree = 180.0f * (float) (objPosAndScaleOut.getAngle() / Math.PI);
         float offX = objPosAndScaleOut.getXOff();
         float offY = objPosAndScaleOut.getYOff();
         // The offsets are the item's centre, so the top-left corner is the centre minus half the
         // scaled size.
         float startPosX = offX - bmSticker.getWidth() * scale / 2.0f;
         float startPosY = offY - bmSticker.getHeight() * scale / 2.0f;
         float sx = scale;
         float sy = scale;

         Matrix drawMatrix = m_selectedImage.getImageMatrix();
         RectF src = new RectF(0.0f, 0.0f, mBM.getWidth(), mBM.getHeight());
         RectF dst = new RectF();
         drawMatrix.mapRect(dst, src);

         // When the displayed bounds are no larger than 10 px (not laid out yet), the scale falls
         // back to the view's size and no display offset is used.
         float asx = (float) (mBM.getWidth()) / m_selectedImage.getWidth() * imageRatio;
         float asy = (float) (mBM.getHeight()) / m_selectedImage.getHeight() * imageRatio;
         float adx = 0.0f;
         float ady = 0.0f;
         if (dst.width() > 10 && dst.height() > 10) {
            // use the displayed image bounds when they are known
            asx = mBM.getWidth() / dst.width() * imageRatio;
            asy = mBM.getHeight() / dst.height() * imageRatio;
            adx = dst.left;
            ady = dst.top;
         }
         // The view's left and top are subtracted from item positions along with the display
         // offset before scaling to bitmap pixels.
         float imgY = m_selectedImage.getTop();
         float imgX = m_selectedImage.getLeft();

         Matrix m = new Matrix();
         // the sx, sy are only the scaled value
         float dx = 0.0f;
         // Mirroring flips the sticker to negative x, so it is moved right by its scaled width to
         // stay in the same box; dx is in view units and is scaled by asx in the translate.
         if (flipHorizontal) {
            dx = bmSticker.getWidth() * sx;
            m.setScale(-1.0f, 1.0f);
         }

         m.postScale(sx * asx, sy * asy);
         m.postTranslate((startPosX - adx + dx - imgX) * asx, (startPosY - ady - imgY) * asy);
         // The pivot is the item's centre converted the same way as the corner, so rotation keeps
         // the centre fixed.
         m.postRotate(degree,(offX - adx - imgX) * asx, (offY - ady - imgY) * asy);
         c.drawBitmap(bmSticker, m, bitmapPaint);
      }
   }

   /**
    * The text box measured at on-screen size is mapped into bitmap coordinates. The paint size is
    * multiplied by asx, the box is measured again, and the canvas is rotated about the box centre,
    * with save and restore around it so later drawing is not rotated.
    */
   public void drawTextByPAS(Canvas c, String textMsg, Paint textPaint, Paint textBPaint, MultiTouchController.PositionAndScale objPosAndScaleOut, float imageRatio) {
      c.save();

      float angle = objPosAndScaleOut.getAngle();
      float centerX = objPosAndScaleOut.getXOff();
      float centerY = objPosAndScaleOut.getYOff();

      Rect textBounds = new Rect();

      StickerImageMTouch.updateTextBounds(textMsg, textBounds, textPaint);

      Matrix drawMatrix = m_selectedImage.getImageMatrix();
      RectF src = new RectF(0.0f, 0.0f, mBM.getWidth(), mBM.getHeight());
      RectF dst = new RectF();
      drawMatrix.mapRect(dst, src);

      float asx = (float) (mBM.getWidth()) / m_selectedImage.getWidth() * imageRatio;
      float asy = (float) (mBM.getHeight()) / m_selectedImage.getHeight() * imageRatio;
      float adx = 0.0f;
      float ady = 0.0f;
      if (dst.width() > 10 && dst.height() > 10) {
         // use the displayed image bounds when they are known
         asx = mBM.getWidth() / dst.width() * imageRatio;
         asy = mBM.getHeight() / dst.height() * imageRatio;
         adx = dst.left;
         ady = dst.top;
      }
      float imgY = m_selectedImage.getTop();
      float imgX = m_selectedImage.getLeft();

      // Half the text box; the paint's size already holds the scale. width() / 2 is integer
      // division, so a 101 px width gives 50.
      float ws = (textBounds.width() / 2);
      float hs = (textBounds.height() / 2);

      float minX = (centerX - ws - adx - imgX) * asx;
      float minY = (centerY - hs - ady - imgY) * asy;

      float maxX = (centerX + ws - adx - imgX) * asx;
      float maxY = (centerY + hs - ady - imgY) * asy;

      // dx and dy are the box centre in bitmap coordinates, used as the rotation pivot.
      float dx = (maxX + minX) / 2.0f;
      float dy = (maxY + minY) / 2.0f;

      textPaint.setTextSize(textPaint.getTextSize() * asx);
      textBPaint.setTextSize(textPaint.getTextSize());

      StickerImageMTouch.updateTextBounds(textMsg, textBounds, textPaint);

      c.translate(dx, dy);
      c.rotate(180 * angle / (float) Math.PI);
      c.translate(-dx, -dy);

      String[] lines = textMsg.split("\n");
      Rect tempDrawBounds = new Rect();
      // The baseline starts one text-block height plus padding above the box bottom. Each line
      // then adds its own ascent (minus its bounds' top) plus padding, and every line starts at
      // minX. EXTRA_PADDING is scaled by asy so spacing matches the enlarged text.
      float baseline = maxY - (textBounds.bottom - textBounds.top) - StickerImageMTouch.EXTRA_PADDING * asy;
      for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
         textPaint.getTextBounds(lines[lineIndex], 0, lines[lineIndex].length(), tempDrawBounds);
         baseline = baseline + (-tempDrawBounds.top + StickerImageMTouch.EXTRA_PADDING * asy);
         c.drawText(lines[lineIndex], minX, baseline, textPaint);
      }
      c.restore();
   }

   /**
    * Strokes a 6 px white rectangle along the bitmap edges; a stroke is centred on its path, so
    * about half of its width falls inside the image.
    */
   public static Bitmap drawBorderOnBitmap(Bitmap bm) {
      Bitmap output = ImageManager.convertBitmapToMutable(bm, "test");

      Canvas c = new Canvas(output);
      final int borderSize = 6;

      Paint borderPaint = new Paint();
      borderPaint.setColor(Color.WHITE);
      borderPaint.setStyle(Paint.Style.STROKE);
      borderPaint.setStrokeWidth(borderSize);
      c.drawRect(0, 0, bm.getWidth(), bm.getHeight(), borderPaint);
      return output;
   }

   // Update m_szFilename and m_rotateDegree from the uri, and show the photo
   // if bUpdateUI is true and the file exists.
   private void UpdateFilenameFromUri(Uri imageUri, boolean bUpdateUI) {
      // ImageManager returns "filename" and "orientation". A non-empty orientation is parsed as
      // degrees, for example "90" gives 90; otherwise the rotation is read from the file's EXIF
      // data.
      Map<String, String> fileInfo = ImageManager.getFileInfoFromImageUri(imageUri, this);
      m_szFilename = fileInfo.get("filename");
      String rotate = fileInfo.get("orientation");

      if (rotate != null && rotate.equals("") == false) {
         m_rotateDegree = Integer.valueOf(rotate).intValue();
      } else {
         m_rotateDegree = ImageManager.getExifOrientation(m_szFilename);
      }

      // The photo is shown only when asked and when the resolved file exists; otherwise only the
      // filename and rotation fields change.
      if (bUpdateUI && m_szFilename != null && new File(m_szFilename).exists()) {
         findViewById(R.id.actionLayout).setVisibility(View.INVISIBLE);
         findViewById(R.id.bottomArea).setVisibility(View.INVISIBLE);
        findViewById(R.id.buttonArea).setVisibility(View.VISIBLE);
         updatePhoto();
      }
   }

   /**
    * Resolves a uri the same way as UpdateFilenameFromUri but writes only into ifi, leaving the
    * activity's photo state and UI untouched.
    */
   private void UpdateImageFileInfoByUri(Uri imageUri, ImageFileInfo ifi) {
      Map<String, String> fileInfo = ImageManager.getFileInfoFromImageUri(imageUri, this);
      ifi.filename = fileInfo.get("filename");
      String rotate = fileInfo.get("orientation");
      if (rotate != null && rotate.equals("") == false) {
         ifi.rotateDegree = Integer.valueOf(rotate).intValue();
      } else {
         ifi.rotateDegree = ImageManager.getExifOrientation(ifi.filename);
      }
   }

   /**
    * Once connected, every queued path is scanned as image/jpeg and the queue is emptied, so later
    * calls to scanPhoto scan at once.
    */
   @Override
   public void onMediaScannerConnected() {
      mIsScannerConnected = true;
      // scan all the waiting files
      for (int i = 0; i < mWaitingScanFiles.size(); i++) {
         mMSConn.scanFile(mWaitingScanFiles.get(i), "image/jpeg");
      }
      mWaitingScanFiles.clear();
   }

   @Override
   public void onScanCompleted(String path, Uri uri) {
      Log.d(TAG, "scan complete: " + path);
   }
   
   /**
    * Handles the service's PROCESS_RESPONSE broadcasts. A download response reloads the
    * new-sticker list and rebuilds the affected collections, and a store response refreshes the
    * store badge.
    */
   public class ServiceRequestReceiver extends BroadcastReceiver {
      public static final String PROCESS_RESPONSE = "com.seltazo.babysticker.intent.action.PROCESS_RESPONSE";

      @Override
      public void onReceive(Context context, Intent intent) {
         String type = intent.getStringExtra(StickerService.RESPONSE_TYPE);
         if (type.equals(StickerService.RESPONSE_DOWNLOAD_STICKERS)) {
            checkAndUpdateNewStickers(true);
         } else if (type.equals(StickerService.RESPONSE_STORE_NEW_ITEMS)) {
            checkAndUpdateStickerStore();
         }
      }
   }

   /**
    * Reloads the new-sticker object from preferences, replacing the in-memory one. Each key marks
    * its collection's tab as new, and with updateStickerSet true each key's folder is re-read
    * first. An empty or malformed string resets the object and leaves the badges as they were.
    */
   private void checkAndUpdateNewStickers(boolean updateStickerSet) {
      try {
         String newStickersPrefs = mPrefs.getString(StickerService.PREFS_NEW_STICKER_ARRAY, "");
         mNewStickerJObj = new JSONObject(newStickersPrefs);
         boolean hasNewSticker = false;
         Iterator<?> it = mNewStickerJObj.keys();
         while (it.hasNext()) {
            String stickerFolder = (String) it.next();
            String collectionKey = getCollectionKey(stickerFolder);
            int newStickerCount = mNewStickerJObj.getInt(stickerFolder);
            Log.d(TAG, "Get new sticker folder: count=" + newStickerCount + ", folder=" + stickerFolder);
            hasNewSticker = true;
            if (updateStickerSet) {
               updateStickerSet(stickerFolder);
            }
            if (mStickerTapButtons.containsKey(collectionKey)) {
               mStickerTapButtons.get(collectionKey).setAsNew(true);
            }
         }
         // The add button's badge is recomputed only when at least one new folder was found.
         if (hasNewSticker) {
            updateAddStickerNewStatus();
         }
      } catch (JSONException e) {
         Log.e(TAG, "Parse new sticker array failed", e);
         mNewStickerJObj = new JSONObject();
      }
   }

   /**
    * For a known key, external entries whose path contains this folder are dropped and the folder
    * is listed again. The loop runs backwards so removals do not shift indexes still to be
    * checked. An unknown key appends a new collection, and its tab is inserted just before the
    * last child, the store button.
    */
   private void updateStickerSet(String folderPath) {
      boolean newStickerFolder = false;
      String collectionKey = getCollectionKey(folderPath);
      StickerCollection sc = new StickerCollection();
      try {
         if (mStickerSCMap.containsKey(collectionKey)) {
            // already exist
            sc = mAllStickers.get(mStickerSCMap.get(collectionKey));
            for (int i = sc.stickers.size() - 1; i >= 0; i--) {
               if (sc.stickers.get(i).pathType == StickerActivity.TYPE_EXTERNAL && sc.stickers.get(i).stickerPath.contains(folderPath)) {
                  // remove the old sticker file
                  sc.stickers.remove(i);
               }
            }
         } else {
            // a new sticker collection
            mAllStickers.add(sc);
            sc.collectionKey = collectionKey;
            mStickerSCMap.put(collectionKey, mAllStickers.size() - 1);
            newStickerFolder = true;
         }
         getStickerFromFolder(sc, folderPath, false);
      } catch (IOException e) {
         Log.e(TAG, "list assets failed", e);
      }

      if (newStickerFolder) {
         // new sticker folder, need to add it into the stickerTapArea
         LinearLayout stickerTapArea = (LinearLayout) findViewById(R.id.stickerTapArea);
         LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         lps.setMargins(2, 2, 2, 2);
         UpdateImageButton btn = new UpdateImageButton(this);
         String path = sc.tabImg;
         try {
            btn.setImageBitmap(getImageFromPath(this, path, 0, 0, sc.tabType).bm);
            btn.setPadding(2, 2, 2, 2);
            btn.setBackgroundResource(R.drawable.sticker_tab_bg);
            btn.setTag(sc);
            stickerTapArea.addView(btn, stickerTapArea.getChildCount() - 1, lps);
            mStickerTapButtons.put(sc.collectionKey, btn);
            btn.setOnClickListener(onStickerTabClick);
         } catch (IOException e) {
            Log.e(TAG, "Add Sticker Tap failed", e);
         }
      } else {
         // update exist sticker collection
         mStickerTapButtons.get(collectionKey).setTag(sc);
      }
   }

   /**
    * Switches the grid to the tapped collection, then drops every new-sticker key that maps to
    * that collection and clears the tab's badge. Keys are collected first and removed after the
    * loop, so the keys() iterator is not disturbed.
    */
   public View.OnClickListener onStickerTabClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         StickerCollection sc = (StickerCollection) v.getTag();
         m_stickerAdapter.setStickerCollection(sc);
         m_stickerAdapter.notifyDataSetChanged();
         if (mNewStickerJObj.length() > 0) {
            Iterator<?> it = mNewStickerJObj.keys();
            ArrayList<String> removedList = new ArrayList<String>();
            while (it.hasNext()) {
               String folderPath = (String) it.next();
               String collectionKey = getCollectionKey(folderPath);
               if (sc.collectionKey.equals(collectionKey)) {
                  removedList.add(folderPath);
               }
            }
            if (removedList.size() > 0) {
               ((UpdateImageButton)v).setAsNew(false);
               for (String folderPath : removedList) {
                  mNewStickerJObj.remove(folderPath);
               }
            }
         }
         updateAddStickerNewStatus();
      }
   };

   /**
    * An AsyncTask class for accessing the workload in a thread.
    */
   private class HeavyAPITask extends AsyncTask<String, String, File> {
      /**
       * Shown before the write and dismissed after it; the dismiss is guarded because the activity
       * may already be gone.
       */
      private ProgressDialog mProgressDlg;

      @Override
      protected void onPreExecute() {
         mProgressDlg = new ProgressDialog(StickerActivity.this);
         mProgressDlg.setMessage(StickerActivity.this.getResources().getString(R.string.photo_saving));
         mProgressDlg.show();
      }

      /**
       * Runs off the UI thread and compresses mBM as it stands, so mBM must not be replaced or
       * recycled until the task finishes. It returns null when the write fails.
       */
      @Override
      protected File doInBackground(String... params) {
         SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
         Calendar cal = Calendar.getInstance();
         String timeStamp = sdf.format(cal.getTime());
         File albumFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
               SAVED_ALBUM_NAME);
         albumFolder.mkdir();
         File blendedJPGfile = new File(albumFolder, timeStamp + ".jpg");

         try {
            FileOutputStream out = new FileOutputStream(blendedJPGfile);
            mBM.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
         } catch (IOException e) {
            Log.e(TAG, "File: " + blendedJPGfile.getAbsolutePath(), e);
            blendedJPGfile = null;
         }

         return blendedJPGfile;
      }

      /**
       * On success it toasts the album name, queues a media scan and opens the result screen,
       * whose return resets to the start screen; on failure it only shows an error toast.
       */
      @Override
      protected void onPostExecute(File result) {
         try {
            mProgressDlg.dismiss();
         } catch (Exception e) {
            Log.e(TAG, "Dismiss dialog has exception!", e);
         }
         if (result != null) {
            Toast toast = Toast.makeText(StickerActivity.this,
                  StickerActivity.this.getResources().getString(R.string.photo_save_to) + SAVED_ALBUM_NAME, Toast.LENGTH_SHORT);
            toast.show();
            scanPhoto(result.getAbsolutePath());
            Intent intent = new Intent(StickerActivity.this.getBaseContext(), StickerResult.class);
            intent.putExtra(StickerResult.INPUT_FILENAME, result.getPath());
            Log.d(TAG, "launch result page");
            startActivityForResult(intent, RESULT_ACTIVITY_REQUEST_CODE);
         } else {
            Toast toast = Toast.makeText(StickerActivity.this, StickerActivity.this.getResources().getString(R.string.photo_save_failed), Toast.LENGTH_SHORT);
            toast.show();
         }
      }
   }

   /**
    * Only sets badges when the stored flag is true; clearing is done by onStickerStore.
    */
   private void checkAndUpdateStickerStore() {
      mbNewStickerStoreItem = mPrefs.getBoolean(StickerStore.PREF_STORE_NEW_VERSION, false);
      if (mbNewStickerStoreItem) {
         mStickerTapButtons.get(TAB_STICKER_STORE).setAsNew(true);
         mStickerStoreBtn.setAsNew(true);
         updateAddStickerNewStatus();
      }
   }

   /**
    * Starts empty so onPause can write it even before checkAndUpdateForNewVersion has loaded the
    * stored flags.
    */
   private JSONObject mNewFeatureJObj = new JSONObject();
   /**
    * When the stored version is lower than the installed one, the new version is stored and both
    * features are flagged new. A first install stores 0, so both flags are set. If the version
    * lookup failed, m_appVersionCode is 0 and nothing is flagged.
    */
   private void checkAndUpdateForNewVersion() {
      int appVer = mPrefs.getInt("preference_app_version", 0);
      String newFeatures = mPrefs.getString(PREFERENCE_NEW_FEATURE, "");
      try {
         mNewFeatureJObj = new JSONObject(newFeatures);
      } catch (JSONException e) {
         mNewFeatureJObj = new JSONObject();
      }
      if(appVer < m_appVersionCode) {
         // the new version
         mPrefs.edit().putInt("preference_app_version", m_appVersionCode).commit();
         try {
            mNewFeatureJObj.put("about_us", true);
            mNewFeatureJObj.put("photo_sticker", true);
         } catch (JSONException e) {
            Log.e(TAG, "put new feature objects failed", e);
         }
         mPrefs.edit().putString(PREFERENCE_NEW_FEATURE, mNewFeatureJObj.toString()).commit();
      }
      if(mNewFeatureJObj.optBoolean("about_us")) {
         mAboutUSBtn.setAsNew(true);
      }
      if (mNewFeatureJObj.optBoolean("photo_sticker")) {
         mStickerTapButtons.get(TAB_PHOTO_STICKER).setAsNew(true);
         updateAddStickerNewStatus();
      }
   }

   /**
    * The add button is marked new if any of three sources has something pending: new sticker
    * folders, store items, or the photo-sticker feature.
    */
   private void updateAddStickerNewStatus() {
      if (mNewStickerJObj.length() > 0 || mbNewStickerStoreItem || mNewFeatureJObj.optBoolean("photo_sticker")) {
         mAddStickerBtn.setAsNew(true);
      } else {
         mAddStickerBtn.setAsNew(false);
      }
   }

   /**
    * An adapter showing the stickers of one sticker collection.
    */
   public class StickerAdapter extends BaseAdapter {
      /**
       * The collection shown in the grid; tab taps swap it, and getCount and getView read its
       * sticker list.
       */
      private StickerCollection mSC;
      /**
       * Three cells span 80% of the screen width, for example (720 * 0.8) / 3 = 192 px per cell.
       */
      private int cellSize = 0;

      public StickerAdapter(StickerCollection sc) {
         mSC = sc;
         cellSize = (int) ((m_screenWidth * 0.8) / 3.0);
      }

      public void setStickerCollection(StickerCollection sc) {
         mSC = sc;
      }

      @Override
      public int getCount() {
         return mSC.stickers.size();
      }

      @Override
      public Object getItem(int position) {
         return (mSC.stickers.get(position));
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      /**
       * Recycled cells keep their size and crop mode; every call decodes the sticker again at cell
       * size, sampling large images down.
       */
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         if (cellSize == 0) {
            cellSize = (int) ((m_screenWidth * 0.8) / 3.0);
         }
         if (convertView == null) {
            convertView = new ImageView(StickerActivity.this);
            convertView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
            ((ImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);
         }

         ImageView s = (ImageView) convertView;
         StickerInfo si = mSC.stickers.get(position);

         try {
            s.setImageBitmap(getImageFromPath(StickerActivity.this, si.stickerPath, cellSize, cellSize, si.pathType).bm);
         } catch (IOException e) {
            Log.e(TAG, "decode sticker image failed", e);
         }

         return convertView;
      }
   }
   
   /**
    * One sticker file and the path kind used to decode it.
    */
   public static class StickerInfo {
      int pathType;
      String stickerPath;
   }

   /**
    * A collection merged from one or more folders: its key, its stickers sorted by file name, and
    * the tab image path with its path kind.
    */
   public static class StickerCollection {
      String collectionKey;
      ArrayList<StickerInfo> stickers = new ArrayList<StickerInfo>();
      String tabImg;
      int tabType;
   }

   /**
    * A saved page of a story: background path and kind, and the sticker data sets captured when
    * the page was left.
    */
   public static class StoryInfo {
      String bgPath = "";
      int bgType = 0;
      ArrayList<StickerImageMTouch.StickerDataSet> allStickerData = new ArrayList<StickerImageMTouch.StickerDataSet>();
   }
   
   private JSONObject mSaveStatisticJObj = new JSONObject();

   /**
    * Day-level date strings act as keys, so all saves on one calendar day add to one entry.
    */
   private final SimpleDateFormat saveStatisticFormat = new SimpleDateFormat("yyyy-MM-dd");
   /**
    * Adds one to today's count, prunes dates older than 14 days back, sums what remains, persists
    * it and buckets the average per day. For example, 7 saves give 0.5, which is not below 0.5 but
    * is below 1, so the result is L3. An unparseable key is removed and skipped.
    */
   public String updateSaveStatistic() {
      Calendar today = Calendar.getInstance();
      String todayString = saveStatisticFormat.format(today.getTime());
      int todayTimes = mSaveStatisticJObj.optInt(todayString);
      try {
         mSaveStatisticJObj.put(todayString, todayTimes + 1);
      } catch (JSONException e) {
      }
      // 14 days in milliseconds is 1,209,600,000, which fits in an int, so the int multiplication
      // does not overflow.
      long earliestTime = today.getTimeInMillis() - 14 * 24 * 60 * 60 * 1000;
      Calendar earliestDay = Calendar.getInstance();
      earliestDay.setTimeInMillis(earliestTime);
      // The cut-off is truncated to midnight of that day, so the day 14 days back and every later
      // day are kept, while the average still divides by 14.
      earliestDay.set(Calendar.MILLISECOND, earliestDay.getActualMinimum(Calendar.MILLISECOND));
      earliestDay.set(Calendar.SECOND, earliestDay.getActualMinimum(Calendar.SECOND));
      earliestDay.set(Calendar.MINUTE, earliestDay.getActualMinimum(Calendar.MINUTE));
      earliestDay.set(Calendar.HOUR_OF_DAY, earliestDay.getActualMinimum(Calendar.HOUR_OF_DAY));
      int times = 0;
      Iterator<?> it = mSaveStatisticJObj.keys();
      Calendar storeDay = Calendar.getInstance();
      while(it.hasNext()) {
         String savedDayString = (String) it.next();
         try {
            storeDay.setTime(saveStatisticFormat.parse(savedDayString));
         } catch (ParseException e) {
            Log.e(TAG, "Parse storedDay failed: " + savedDayString, e);
            it.remove();
            continue;
         }
         if(storeDay.before(earliestDay)) {
            it.remove();
         } else {
            times += mSaveStatisticJObj.optInt(savedDayString);
         }
      }
      mPrefs.edit().putString(PREFERENCE_SAVE_STATISTIC, mSaveStatisticJObj.toString()).commit();
      String result;
      float ratio = times / 14.0f;
      if (ratio < 0.2) {
         result = "L1";
      } else if (ratio < 0.5) {
         result = "L2";
      } else if (ratio < 1) {
         result = "L3";
      } else if (ratio < 2) {
         result = "L4";
      } else if (ratio < 3) {
         result = "L5";
      } else if (ratio < 4) {
         result = "L6";
      } else {
         result = "L7";
      }
      Log.d(TAG, "Update Save Statistic Value is : "+result);
      return result;
   }
}

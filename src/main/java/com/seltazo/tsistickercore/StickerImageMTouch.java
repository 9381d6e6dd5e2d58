/*
 * A View that holds a stack of stickers, each a bitmap or a block of text, and lets the user drag,
 * scale and rotate them by touch. Touch events go to a MultiTouchController, which calls back into
 * this view to find the sticker under a finger, read its centre, scale and angle, and write new
 * ones. Each write goes through Img.setPos, which rejects boxes pushed past the screen margin and
 * snaps near-right angles. mImages is the shared state: its order is the drawing order, and
 * picking a sticker moves it to the end and makes it the selection that flip, font, colour, text
 * and removal act on. Stickers can be exported to and rebuilt from StickerDataSet snapshots.
 */
package com.seltazo.tsistickercore;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;

import com.seltazo.tsistickercore.StickerActivity.ImageData;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

public class StickerImageMTouch extends View
    implements MultiTouchObjectCanvas<StickerImageMTouch.Img> {
  /**
   * Gap in pixels between text lines, used both when updateTextBounds measures a block and when
   * ImgText.draw steps from one baseline to the next, so the two stay in step.
   */
  public static final int EXTRA_PADDING = 10;
  /**
   * Values of Img.inputType. INPUT_RESID loads a drawable resource, INPUT_ASSETS decodes a bitmap
   * from path and pathType, and INPUT_TEXT marks an ImgText. resetWithAllStickerDataSet treats
   * anything but INPUT_TEXT as a bitmap sticker.
   */
  public static final int INPUT_RESID = 1;
  public static final int INPUT_ASSETS = 2;
  public static final int INPUT_TEXT = 3;

  /**
   * Stroke widths of the corner marks on the selected sticker; the wider dark outer stroke shows
   * as an edge around the white inner one.
   */
  private final int mSelectedFrameWidth = 4;
  private final int mSelectedOutFrameWidth = 6;

  /**
   * Bit flags in mUIMode: bit 1 lets gestures rotate, and bit 2 gives separate x and y scales
   * instead of one uniform scale.
   */
  private static final int UI_MODE_ROTATE = 1;
  private static final int UI_MODE_ANISOTROPIC_SCALE = 2;

  /**
   * Static, so every instance of this view shares these two paints; init sets them to the same
   * fixed values each time it runs.
   */
  private static Paint mSelectedPaint = new Paint();
  private static Paint mSelectedOutPaint = new Paint();
  /**
   * Stickers in drawing order: index 0 draws first, and the last entry draws on top and is
   * hit-tested first.
   */
  private ArrayList<Img> mImages = new ArrayList<Img>();
  /**
   * Index into mImages of the selected sticker, or -1 for none; each method that reads it checks
   * the range first.
   */
  private int mSelectedIndex = -1;

  /**
   * Receives every touch event from onTouchEvent and calls back into the MultiTouchObjectCanvas
   * methods of this view.
   */
  private MultiTouchController<Img> multiTouchController = new MultiTouchController<Img>(this);

  private PointInfo currTouchPoint = new PointInfo();

  private boolean mShowDebugInfo = false;

  private int mUIMode = UI_MODE_ROTATE;

  private Paint mLinePaintTouchPointCircle = new Paint();

  private StickerTypeChangeListener mInputChangeListener = null;
  /**
   * Type of the last selected sticker. 0 matches no input type, so the first selection always
   * reports a change.
   */
  private int mSelectedInputType = 0;

  public StickerImageMTouch(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  /**
   * Chains through the two-argument constructor to the three-argument one, and each level calls
   * init; init only sets fixed values, so the repeated calls end in the same state.
   */
  public StickerImageMTouch(Context context) {
    this(context, null);
    init(context);
  }

  public StickerImageMTouch(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
    init(context);
  }

  public void init(Context context){
    mLinePaintTouchPointCircle.setColor(Color.YELLOW);
    mLinePaintTouchPointCircle.setStrokeWidth(5);
    mLinePaintTouchPointCircle.setStyle(Paint.Style.STROKE);
    mLinePaintTouchPointCircle.setAntiAlias(true);

    mSelectedPaint.setColor(Color.WHITE);
    mSelectedOutPaint.setColor(Color.DKGRAY);
    mSelectedPaint.setStrokeWidth(mSelectedFrameWidth);
    mSelectedOutPaint.setStrokeWidth(mSelectedOutFrameWidth);
    mSelectedPaint.setAntiAlias(true);
    mSelectedOutPaint.setAntiAlias(true);

    setBackgroundColor(Color.TRANSPARENT);
  }

  public void setInputChangeListener(StickerTypeChangeListener inputChangeListener) {
    mInputChangeListener = inputChangeListener;
  }

  /**
   * Loading also gives the sticker a random start position and scale. The new sticker is not
   * selected; the selection changes on the next touch or on setInitPositionAndScale.
   */
  public void addImage(Context context, String path, int pathType, int borderType) {
    Img newImage = new Img(path, pathType, context);
    newImage.mBorderType = borderType;
    newImage.load(context);
    // An image that could not be read is not added.
    if (newImage.getDrawable() != null)
      mImages.add(newImage);
  }

  /**
   * The text is measured at the default size 30 during load, before the typeface is set; the
   * colour goes only to the fill paint textPaint.
   */
  public void addText(Context context, String text, Typeface tf, int color){
    ImgText newText = new ImgText(text, context);
    newText.load(context);
    newText.textPaint.setTypeface(tf);
    newText.textBPaint.setTypeface(tf);
    newText.textPaint.setColor(color);
    mImages.add(newText);
  }

  public void addText(Context context, String text){
    ImgText newText = new ImgText(text, context);
    newText.load(context);
    mImages.add(newText);
  }

  /**
   * Drops each bitmap before clearing the list. mSelectedInputType is left as is, so the next
   * selection reports a change only if its type differs.
   */
  public void removeAll() {
    unloadImages();
    mImages.clear();
    mSelectedIndex = -1;
  }

  /**
   * Reloads each sticker for the current Context and display size. Each reload goes through
   * initPos, which keeps centre and scale but resets the angle to 0.
   */
  public void loadImages(Context context) {
    int n = mImages.size();
    for (int i = 0; i < n; i++)
      mImages.get(i).load(context);
  }

  /**
   * After this call, loadImages must run before the next draw, because Img.draw uses its drawable
   * without a null check.
   */
  public void unloadImages() {
    int n = mImages.size();
    for (int i = 0; i < n; i++)
      mImages.get(i).unload();
  }

  /**
   * Toggles the flag without redrawing. Only Img.draw mirrors the canvas; ImgText.draw does not
   * read the flag.
   */
  public void flipImage() {
    if (mSelectedIndex >= 0 && mSelectedIndex < mImages.size()) {
      Img selectedImage = mImages.get(mSelectedIndex);
      selectedImage.setFlipHorizontal();
    }
  }

  /**
   * Applies only to a selected text sticker. The font size is not refitted here; that happens on
   * the next setPos of that sticker.
   */
  public void setFont(Typeface tf) {
    if (mSelectedIndex >= 0 && mSelectedIndex < mImages.size()) {
      Img selectedImage = mImages.get(mSelectedIndex);
      if (selectedImage.inputType == INPUT_TEXT) {
        ImgText it = (ImgText) selectedImage;
        it.textPaint.setTypeface(tf);
        it.textBPaint.setTypeface(tf);
      }
    }
  }

  /**
   * Changes only the fill paint; the outline paint textBPaint keeps its colour.
   */
  public void setTextColor(int color) {
    if (mSelectedIndex >= 0 && mSelectedIndex < mImages.size()) {
      Img selectedImage = mImages.get(mSelectedIndex);
      if (selectedImage.inputType == INPUT_TEXT) {
        ImgText it = (ImgText)selectedImage;
        it.textPaint.setColor(color);
      }
    }
  }

  public void changeText(String text) {
    if (mSelectedIndex >= 0 && mSelectedIndex < mImages.size()) {
      Img selectedImage = mImages.get(mSelectedIndex);
      if (selectedImage.inputType == INPUT_TEXT){
        ImgText it = (ImgText)selectedImage;
        it.changeText(text);
      }
    }
  }

  /**
   * Selects the topmost sticker, reports a type change, and then tries the given state on it. The
   * selection changes even when setPos rejects the box; false is returned for an empty view or a
   * rejected box, and then nothing is redrawn.
   */
  public boolean setInitPositionAndScale(PositionAndScale newImgPosAndScale, PointInfo touchPoint) {
    currTouchPoint.set(touchPoint);
    int length = mImages.size();
    boolean ok = false;
    if (length > 0) {
      Img topImage = mImages.get(length - 1);
      mSelectedIndex = length - 1;
      selectedChanged();
      ok = topImage.setPos(newImgPosAndScale);
      if (ok)
        invalidate();
    }
    return ok;
  }

  /** remove image and return new selection */
  public int removeSelectedImage() {
    // The new topmost sticker becomes the selection. When the list becomes empty, size() - 1 gives
    // -1, which both clears the selection and is returned.
    if (mSelectedIndex >= 0 && mSelectedIndex < mImages.size()) {
      mImages.remove(mSelectedIndex);
      mSelectedIndex = mImages.size() - 1;
      selectedChanged();
      invalidate();
      return mSelectedIndex;
    } else {
      return -1;
    }
  }

  /**
   * Measures a block of lines as one rectangle. Top and left come from the first line, right is
   * the widest right edge, and bottom grows by each line's height plus EXTRA_PADDING after the
   * first line. Example: lines of height 22 and 20 with a first top of -21 give bottom -21 + 22 =
   * 1, then 1 + 20 + 10 = 31, a height of 52. Trailing newlines add no line, because split drops
   * trailing empty strings.
   */
  public static void updateTextBounds(String textMsg, Rect textBounds, Paint textPaint) {
    final Rect bounds = new Rect();
    boolean firstLine = true;
    int padding = 0;
    for (String lines : textMsg.split("\n")) {
      textPaint.getTextBounds(lines, 0, lines.length(), bounds);
      if (firstLine) {
        textBounds.top = bounds.top;
        textBounds.left = bounds.left;
        textBounds.bottom = bounds.top;
        textBounds.right = bounds.right;
        firstLine = false;
      } else {
        padding = EXTRA_PADDING;
      }
      textBounds.bottom += bounds.height() + padding;
      if (textBounds.right < bounds.right) {
        textBounds.right = bounds.right;
      }
    }
  }

  /**
   * Snapshot of one sticker. inputType tells which subclass an entry is, and
   * resetWithAllStickerDataSet casts on it.
   */
  public static class StickerDataSet {
    public PositionAndScale posAndScale;
    public int inputType;
    public StickerDataSet(PositionAndScale i_posAndScale, int i_inputType) {
      posAndScale = i_posAndScale;
      inputType = i_inputType;
    }
  }

  public static class StickerTextDataSet extends StickerDataSet{
    public String textMsg;
    public final Paint textPaint;
    public final Paint textBPaint;
    public StickerTextDataSet (String i_textMsg, Paint i_textPaint, Paint i_textBPaint,
        PositionAndScale i_posAndScale, int i_inputType) {
      super(i_posAndScale, i_inputType);
      textMsg = i_textMsg;
      // Paint copies, so later edits to the live sticker's paints do not change the snapshot; the
      // typeface is also set again on each copy.
      textPaint = new Paint(i_textPaint);
      textPaint.setTypeface(i_textPaint.getTypeface());
      textBPaint = new Paint(i_textBPaint);
      textBPaint.setTypeface(i_textBPaint.getTypeface());
    }
  }

  public static class StickerImgDataSet extends StickerDataSet{
    public String path;
    public int pathType;
    public boolean flipHorizontal;
    /**
     * 1 over the decode sample size found by load, e.g. 0.25 for a sample size of 4.
     * resetWithAllStickerDataSet does not read it, because load works it out again.
     */
    public float resizedRatio;
    public int borderType;
    public StickerImgDataSet(String i_path, int i_pathType, boolean i_flipHorizontal, float i_resizedRatio, PositionAndScale i_posAndScale, int i_inputType, int i_borderType) {
      super(i_posAndScale, i_inputType);
      path = i_path;
      pathType = i_pathType;
      flipHorizontal = i_flipHorizontal;
      resizedRatio = i_resizedRatio;
      borderType = i_borderType;
    }
  }

  /** Collect the data of all stickers into allDataOut */
  public void getAllStickerDataSet(ArrayList<StickerDataSet> allDataOut) {
    // The list is cleared first and then filled bottom to top, so rebuilding from it keeps the
    // stacking order. Each position entry is built as in getPositionAndScale.
    allDataOut.clear();
    int n = mImages.size();
    for (int i = 0; i < n; i++) {
      Img tImage = mImages.get(i);
      PositionAndScale objPosAndScaleOut = new PositionAndScale();
      objPosAndScaleOut.set(tImage.getCenterX(),
          tImage.getCenterY(),
          (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
          (tImage.getScaleX() + tImage.getScaleY()) / 2,
          (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,
          tImage.getScaleX(),
          tImage.getScaleY(),
          (mUIMode & UI_MODE_ROTATE) != 0, tImage.getAngle());
      if (tImage.inputType == INPUT_TEXT){
        ImgText tTextImg = (ImgText)tImage;
        StickerTextDataSet sds = new StickerTextDataSet(tTextImg.textMsg, tTextImg.textPaint, tTextImg.textBPaint, objPosAndScaleOut, tImage.inputType);
        allDataOut.add(sds);
      } else {
        StickerImgDataSet sds = new StickerImgDataSet(tImage.path, tImage.pathType, tImage.mFlipHorizontal, tImage.mStickerResizeRatio, objPosAndScaleOut, tImage.inputType, tImage.mBorderType);
        allDataOut.add(sds);
      }
    }
  }

  /** Get selected sticker image info, returns selected data */
  public StickerDataSet getSelectedStickerDataSet() {
    // Builds the same snapshot as one entry of getAllStickerDataSet, for the selected sticker
    // only; null when nothing is selected.
    if (mSelectedIndex >= 0 && mSelectedIndex < mImages.size()) {
      Img tImage = mImages.get(mSelectedIndex);
      PositionAndScale objPosAndScaleOut = new PositionAndScale();
      objPosAndScaleOut.set(tImage.getCenterX(),
          tImage.getCenterY(),
          (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
          (tImage.getScaleX() + tImage.getScaleY()) / 2,
          (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,
          tImage.getScaleX(),
          tImage.getScaleY(),
          (mUIMode & UI_MODE_ROTATE) != 0, tImage.getAngle());
      StickerDataSet retStickerData = null;
      if (tImage.inputType == INPUT_TEXT) {
        ImgText tTextImg = (ImgText)tImage;
        retStickerData = new StickerTextDataSet(tTextImg.textMsg, tTextImg.textPaint, tTextImg.textBPaint, objPosAndScaleOut, tImage.inputType);
      } else {
        retStickerData = new StickerImgDataSet(tImage.path, tImage.pathType, tImage.mFlipHorizontal, tImage.mStickerResizeRatio, objPosAndScaleOut, tImage.inputType, tImage.mBorderType);
      }
      return retStickerData;
    } else {
      return null;
    }
  }

  /** Replace all stickers with the given data and select the last one */
  public void resetWithAllStickerDataSet(Context context, ArrayList<StickerDataSet> allDataIn) {
    // Each sticker is loaded before setPos because load runs initPos, which places it at random;
    // setPos then moves it to the saved place. If setPos rejects the saved box, for example on a
    // smaller display, the random place stays. For text only typeface and colour are copied; the
    // size is refitted to the box by setPos. The flip is restored by toggling, since a new Img
    // starts unflipped.
    removeAll();
    for (StickerDataSet sds : allDataIn) {
      if (sds.inputType == INPUT_TEXT) {
        StickerTextDataSet stds = (StickerTextDataSet)sds;
        ImgText newText = new ImgText(stds.textMsg, context);
        newText.load(context);
        newText.textPaint.setTypeface(stds.textPaint.getTypeface());
        newText.textBPaint.setTypeface(stds.textBPaint.getTypeface());
        newText.textPaint.setColor(stds.textPaint.getColor());
        newText.setPos(stds.posAndScale);
        mImages.add(newText);
      } else {
        StickerImgDataSet sids = (StickerImgDataSet)sds;
        Img newImage = new Img(sids.path, sids.pathType, context);
        newImage.mBorderType = sids.borderType;
        newImage.load(context);
        newImage.setPos(sids.posAndScale);
        if (sids.flipHorizontal)
          newImage.setFlipHorizontal();
        mImages.add(newImage);
      }
    }
    // The topmost sticker becomes the selection, or -1 when the data was empty.
    mSelectedIndex = mImages.size() - 1;
    selectedChanged();
    invalidate();
  }

  public static interface StickerTypeChangeListener {
    /** called when input type changes */
    public void onNewInputType(int newInputType, int prevInputType);
  }

  /**
   * Notifies the listener only when the new selection's type differs from the last one, then
   * records that type. Example: selecting text (3) after a bitmap (2) calls onNewInputType(3, 2),
   * while another bitmap after a bitmap calls nothing. With no valid selection, nothing happens.
   */
  private void selectedChanged(){
    if (mSelectedIndex >= 0 && mSelectedIndex < mImages.size()) {
      Img selectedImage = mImages.get(mSelectedIndex);
      if (selectedImage.inputType != mSelectedInputType) {
        if (mInputChangeListener != null) {
          mInputChangeListener.onNewInputType(selectedImage.inputType, mSelectedInputType);
        }
        mSelectedInputType = selectedImage.inputType;
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Later entries cover earlier ones, and only the selected index gets corner marks.
    int n = mImages.size();
    for (int i = 0; i < n; i++)
      mImages.get(i).draw(canvas, i == mSelectedIndex);
    if (mShowDebugInfo)
      drawMultitouchDebugMarks(canvas);
  }

  public void trackballClicked() {
    // Cycles through 1, 2 and 0. Mode 1 rotates with uniform scale, mode 2 scales x and y
    // separately without rotation, and mode 0 allows only moves and uniform scale.
    mUIMode = (mUIMode + 1) % 3;
    invalidate();
  }

  /**
   * Draws a circle of radius 50 plus 80 times the pressure around each of at most two touch
   * points, e.g. 90 pixels at pressure 0.5, and a line between them when there are two.
   */
  private void drawMultitouchDebugMarks(Canvas canvas) {
    if (currTouchPoint.isDown()) {
      float[] xs = currTouchPoint.getXs();
      float[] ys = currTouchPoint.getYs();
      float[] pressures = currTouchPoint.getPressures();
      int numPoints = Math.min(currTouchPoint.getNumTouchPoints(), 2);
      for (int i = 0; i < numPoints; i++)
        canvas.drawCircle(xs[i], ys[i], 50 + pressures[i] * 80, mLinePaintTouchPointCircle);
      if (numPoints == 2)
        canvas.drawLine(xs[0], ys[0], xs[1], ys[1], mLinePaintTouchPointCircle);
    }
  }

  public boolean onTouchEvent(MotionEvent event) {
    return multiTouchController.onTouchEvent(event);
  }

  /**
   * Searches from the end of the list, so the sticker drawn on top wins where boxes overlap; the
   * test uses each unrotated box. With no hit, the selected sticker is returned, so a gesture on
   * empty space still moves it; null only when nothing is selected.
   */
  public Img getDraggableObjectAtPoint(PointInfo pt) {
    float x = pt.getX(), y = pt.getY();
    int n = mImages.size();
    for (int i = n - 1; i >= 0; i--) {
      Img im = mImages.get(i);
      if (im.containsPoint(x, y))
        return im;
    }
    if (mSelectedIndex >= 0 && mSelectedIndex < mImages.size()) {
      return mImages.get(mSelectedIndex);
    } else {
      return null;
    }
  }

  /**
   * Moves the picked sticker to the end of the list, so it draws on top, and selects it. remove
   * finds it by identity, since Img does not override equals. With null, only the touch point is
   * stored and the view redrawn.
   */
  public void selectObject(Img img, PointInfo touchPoint) {
    currTouchPoint.set(touchPoint);
    if (img != null) {
      mImages.remove(img);
      mImages.add(img);
      mSelectedIndex = mImages.size() - 1;
      selectedChanged();
    }
    invalidate();
  }

  /**
   * The three flags follow mUIMode. The uniform scale is the mean of the two axes, e.g. 0.8 and
   * 1.2 give 1.0.
   */
  public void getPositionAndScale(Img img, PositionAndScale objPosAndScaleOut) {
    objPosAndScaleOut.set(img.getCenterX(),
        img.getCenterY(),
        (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
        (img.getScaleX() + img.getScaleY()) / 2,
        (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,
        img.getScaleX(),
        img.getScaleY(),
        (mUIMode & UI_MODE_ROTATE) != 0, img.getAngle());
  }

  /** Get scaled width and height of selected sticker */
  public PointF getScaledWidthHeight() {
    // Unrotated on-screen size: measured width and height times each axis scale, e.g. 300 by 200
    // at 0.5 gives 150 by 100; 0 by 0 with no selection.
    PointF retWidthHeight;
    if (mSelectedIndex >= 0 && mSelectedIndex < mImages.size()) {
      Img selectedImage = mImages.get(mSelectedIndex);
      retWidthHeight = new PointF(selectedImage.getWidth() * selectedImage.getScaleX(), selectedImage.getHeight() * selectedImage.getScaleY());
    } else {
      retWidthHeight = new PointF(0, 0);
    }
    return retWidthHeight;
  }

  public boolean setPositionAndScale(Img img, PositionAndScale newImgPosAndScale, PointInfo touchPoint) {
    // The view is redrawn only when setPos accepts the new state.
    currTouchPoint.set(touchPoint);
    boolean ok = img.setPos(newImgPosAndScale);
    if (ok)
      invalidate();
    return ok;
  }

  /**
   * One bitmap sticker. width and height are its unscaled size; centre, scales and angle are what
   * gestures change; minX to maxY is the unrotated box they give, which hit tests, drawing and the
   * margin check share.
   */
  class Img {
    protected boolean firstLoad;
    protected int width, height;
    protected float centerX, centerY;
    protected float scaleX, scaleY;
    protected float angle;
    private String path;
    private int pathType;
    private int resId;
    private BitmapDrawable drawable;
    protected int displayWidth, displayHeight;
    protected float minX, maxX, minY, maxY;
    public boolean mFlipHorizontal = false;
    public int mBorderType = 0;
    public float mStickerResizeRatio = 1;

    /**
     * setPos keeps only boxes that reach into the band lying this many pixels inside each display
     * edge; text uses the smaller TEXT_SCREEN_MARGIN.
     */
    protected static final float SCREEN_MARGIN = 50f;
    protected static final float TEXT_SCREEN_MARGIN = 10f;
    protected int inputType;
    public Img(int resId, Context context) {
      this.resId = resId;
      firstLoad = true;
      inputType = INPUT_RESID;
      getMetrics(context);
    }

    public Img(String path, int pathType, Context context){
      this.path = path;
      this.pathType = pathType;
      this.firstLoad = true;
      inputType = INPUT_ASSETS;
      getMetrics(context);
    }

    /**
     * Used by ImgText, which sets inputType itself.
     */
    public Img(Context context) {
      firstLoad = true;
      getMetrics(context);
    }

    /**
     * Orders the two metric sides by orientation: a 1080 by 1920 display gives displayWidth 1920
     * in landscape and 1080 otherwise, whichever way the metrics report them.
     */
    protected void getMetrics(Context context) {
      Resources res = context.getResources();
      DisplayMetrics metrics = res.getDisplayMetrics();
      displayWidth = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
          ? Math.max(metrics.widthPixels, metrics.heightPixels) : Math.min(metrics.widthPixels,
              metrics.heightPixels);
      displayHeight = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
          ? Math.min(metrics.widthPixels, metrics.heightPixels) : Math.max(metrics.widthPixels,
              metrics.heightPixels);
    }

    /**
     * Reads the display size again first, so a reload sees the current orientation. initPos runs
     * only after width and height are known from the drawable.
     */
    public void load(Context context) {
      getMetrics(context);
      if (inputType == INPUT_ASSETS) {
        try {
          ImageData imageData = StickerActivity.getImageFromPath(context, path, 300, 300, pathType);
          // How much the decode shrank the image; it is exported with the sticker data.
          mStickerResizeRatio = 1 / (float)imageData.inSampleSize;
          // Any positive mBorderType adds a border, so it must be set before load, as addImage and
          // resetWithAllStickerDataSet do.
          if (mBorderType > 0) {
            imageData.bm = StickerActivity.drawBorderOnBitmap(imageData.bm);
          }
          drawable = new BitmapDrawable(context.getResources(), imageData.bm);
        } catch (IOException e) {
          Log.e("StickerImageMTouch::Img", "load image failed", e);
          return;
        }
      } else {
        drawable = (BitmapDrawable) context.getResources().getDrawable(resId);
      }
      drawable.setFilterBitmap(true);
      drawable.setAntiAlias(true);
      drawable.setDither(true);
      width = drawable.getIntrinsicWidth();
      height = drawable.getIntrinsicHeight();
      initPos();
    }

    /**
     * The first load picks a random centre inside the margin band on each axis, which setPos
     * accepts, and a uniform scale of 0.2 plus up to 0.3 times the larger display side over the
     * larger image side. Example: 1920 over 300 at random 0.5 gives 6.4 × 0.5 × 0.3 + 0.2 = 1.16.
     */
    protected void initPos() {
      float cx, cy, sx, sy;
      if (firstLoad) {
        cx = (float) (SCREEN_MARGIN + Math.random() * (displayWidth - 2 * SCREEN_MARGIN));
        cy = (float) (SCREEN_MARGIN + Math.random() * (displayHeight - 2 * SCREEN_MARGIN));
        float scale = (float) ((float) Math.max(displayWidth, displayHeight) / Math.max(width, height)
            * Math.random() * 0.3 + 0.2);
        sx = sy = scale;
        firstLoad = false;
      } else {
        // Later loads keep centre and scale, but when the old box lies wholly beyond the margin on
        // an axis, for example after the display size changed, the centre is pulled onto that
        // side's margin line.
        cx = centerX;
        cy = centerY;
        sx = scaleX;
        sy = scaleY;
        if (maxX < SCREEN_MARGIN)
          cx = SCREEN_MARGIN;
        else if (minX > displayWidth - SCREEN_MARGIN)
          cx = displayWidth - SCREEN_MARGIN;
        if (maxY < SCREEN_MARGIN)
          cy = SCREEN_MARGIN;
        else if (minY > displayHeight - SCREEN_MARGIN)
          cy = displayHeight - SCREEN_MARGIN;
      }
      // Each load starts the sticker unrotated.
      setPos(cx, cy, sx, sy, 0.0f);
    }

    public void unload() {
      drawable = null;
    }

    /**
     * Takes the per-axis scales in anisotropic mode and the single uniform scale otherwise, so
     * both axes stay equal unless that mode is on.
     */
    public boolean setPos(PositionAndScale newImgPosAndScale) {
      return setPos(newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff(),
          (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleX()
              : newImgPosAndScale.getScale(),
          (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleY()
              : newImgPosAndScale.getScale(), newImgPosAndScale.getAngle());
    }

    /**
     * Builds the box from the centre and half-extents. width / 2 is integer division, so 101
     * pixels give 50 × sx. A box that misses the margin band leaves every field unchanged: with
     * display width 1080, cx 1100 and half-width 40, mix is 1060 > 1030, so false is returned.
     */
    protected boolean setPos(float cx, float cy, float sx, float sy, float a) {
      float ws = (width / 2 * sx);
      float hs = (height / 2 * sy);
      float mix = cx - ws;
      float miy = cy - hs;
      float max = cx + ws;
      float may = cy + hs;
      if (mix > displayWidth - SCREEN_MARGIN || max < SCREEN_MARGIN
          || miy > displayHeight - SCREEN_MARGIN || may < SCREEN_MARGIN) {
        return false;
      }
      // snap the angle to multiples of 90 degrees when close to them
      if (Math.abs(a % Math.PI) < 0.05235) {
        // 0.05235 rad is about 3 degrees; an angle within it of a multiple of π is truncated
        // toward zero onto that multiple. 3.08924 is π minus 0.05235, so 3.10 becomes π and -3.10
        // becomes -π.
        a = (float)((int)(a / Math.PI) * Math.PI);
      } else if (Math.abs(a % Math.PI) > 3.08924) {
        a = (float)(((a > 0? 1 : -1) + (int)(a / Math.PI)) * Math.PI);
      } else if (Math.abs(a % (Math.PI / 2)) < 0.05235) {
        // The same test on multiples of π/2, where 1.51844 is π/2 minus 0.05235. Example: 1.60 mod
        // π/2 is about 0.029, and (int)(1.60 / π × 2) = 1 gives π/2.
        a = (float)((int)(a / Math.PI * 2) * (Math.PI / 2));
      } else if (Math.abs(a % (Math.PI / 2)) > 1.51844) {
        a = (float)(((a > 0? 1 : -1) + (int)(a / Math.PI * 2)) * (Math.PI / 2));
      }
      // Only an accepted box reaches here, so the stored state and the box always match.
      centerX = cx;
      centerY = cy;
      scaleX = sx;
      scaleY = sy;
      angle = a;

      minX = mix;
      minY = miy;
      maxX = max;
      maxY = may;
      return true;
    }

    public void setFlipHorizontal() {
      mFlipHorizontal = !mFlipHorizontal;
    }

    /**
     * Tests the unrotated box, so on a rotated sticker the hit area and the drawn image differ at
     * the corners.
     */
    public boolean containsPoint(float scrnX, float scrnY) {
      return scrnX >= minX && scrnX <= maxX && scrnY >= minY && scrnY <= maxY;
    }

    /**
     * Rotates the canvas, and mirrors it when flipped, about the box centre, so the image turns
     * around its own centre. The corner marks are drawn inside the same transform and turn with
     * it; restore keeps the transform from reaching the next sticker.
     */
    public void draw(Canvas canvas, boolean selected) {
      canvas.save();
      float dx = (maxX + minX) / 2;
      float dy = (maxY + minY) / 2;
      drawable.setBounds((int)minX, (int)minY, (int)maxX, (int)maxY);
      canvas.translate(dx, dy);
      canvas.rotate((float) (angle * 180 / Math.PI));
      if (mFlipHorizontal) {
        canvas.scale(-1, 1);
      }
      canvas.translate(-dx, -dy);
      drawable.draw(canvas);
      if (selected) {
        float ls, ss;
        ls = 20;
        ss = 3.0f;
        // Two segments per corner, 8 lines from 16 points. Each segment starts ss pixels past the
        // corner so the strokes meet, and runs ls pixels along the edge.
        float[] outPts = {
          minX - ss, minY,
          minX + ls, minY,
          minX, minY - ss,
          minX, minY + ls,

          maxX + ss, minY,
          maxX - ls, minY,
          maxX, minY - ss,
          maxX, minY + ls,

          minX - ss, maxY,
          minX + ls, maxY,
          minX, maxY + ss,
          minX, maxY - ls,

          maxX + ss, maxY,
          maxX - ls, maxY,
          maxX, maxY + ss,
          maxX, maxY - ls
        };
        canvas.drawLines(outPts, mSelectedOutPaint);
        // The white inner marks are shorter and thinner, so the dark outer marks show as an
        // outline around them.
        ls = 19;
        ss = 2.0f;
        float[] pts = {
          minX - ss, minY,
          minX + ls, minY,
          minX, minY - ss,
          minX, minY + ls,

          maxX + ss, minY,
          maxX - ls, minY,
          maxX, minY - ss,
          maxX, minY + ls,

          minX - ss, maxY,
          minX + ls, maxY,
          minX, maxY + ss,
          minX, maxY - ls,

          maxX + ss, maxY,
          maxX - ls, maxY,
          maxX, maxY + ss,
          maxX, maxY - ls
        };
        canvas.drawLines(pts, mSelectedPaint);
      }
      canvas.restore();
    }

    public Drawable getDrawable() {
      return drawable;
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }

    public float getCenterX() {
      return centerX;
    }

    public float getCenterY() {
      return centerY;
    }

    public float getScaleX() {
      return scaleX;
    }

    public float getScaleY() {
      return scaleY;
    }

    public float getAngle() {
      return angle;
    }

    public float getMinX() {
      return minX;
    }
    public float getMaxX() {
      return maxX;
    }
    public float getMinY() {
      return minY;
    }
    public float getMaxY() {
      return maxY;
    }
  }

  /**
   * A text sticker. Its box grows from the text measured at load, and after each accepted setPos
   * the font size is refitted to the box width instead of the canvas being scaled.
   */
  class ImgText extends Img {
    private String textMsg;
    private final Paint textPaint = new Paint();
    /**
     * Black stroke-style paint that receives the same typeface and size as textPaint.
     */
    private final Paint textBPaint = new Paint();
    private final Rect textBounds = new Rect();

    public ImgText(String text, Context context) {
      super(context);
      textMsg = text;
      inputType = INPUT_TEXT;
      textPaint.setColor(Color.RED);
      textPaint.setTextSize(30f);
      textPaint.setAntiAlias(true);
      textBPaint.setColor(Color.BLACK);
      textBPaint.setTextSize(30f);
      textBPaint.setStrokeWidth(0f);
      textBPaint.setStyle(Style.STROKE);
      textBPaint.setAntiAlias(true);
    }

    /**
     * Measures the text with textPaint at its current size, 30 for a new sticker, and places it
     * with initPos; there is no bitmap to load.
     */
    public void load(Context context) {
      getMetrics(context);
      StickerImageMTouch.updateTextBounds(textMsg, textBounds, textPaint);
      width = textBounds.width();
      height = textBounds.height();
      initPos();
    }

    public void unload() {
    }

    /**
     * Rotates about the box centre but does not mirror. The start baseline is maxY minus the
     * refitted text height minus EXTRA_PADDING, and each line adds its ascent plus EXTRA_PADDING.
     * Example: maxY 500, height 60 and a first-line top of -25 give 430, then 465, so the first
     * glyphs start at 440.
     */
    public void draw(Canvas canvas, boolean selected) {
      canvas.save();
      float dx = (maxX + minX) / 2;
      float dy = (maxY + minY) / 2;
      canvas.translate(dx, dy);
      canvas.rotate((float) (angle * 180 / Math.PI));
      canvas.translate(-dx, -dy);
      final String[] lines = textMsg.split("\n");
      float baseline = maxY - textBounds.bottom + textBounds.top - EXTRA_PADDING;
      for (int i = 0; i < lines.length; i++) {
        textPaint.getTextBounds(lines[i], 0, lines[i].length(), tempDrawBounds);
        baseline += -tempDrawBounds.top + EXTRA_PADDING;
        canvas.drawText (lines[i], minX, baseline, textPaint);
      }

      // The marks sit textSafeBoundDiff pixels outside the box, the same enlarged area that
      // containsPoint tests.
      float bMinX = minX - textSafeBoundDiff;
      float bMinY = minY - textSafeBoundDiff;
      float bMaxX = maxX + textSafeBoundDiff;
      float bMaxY = maxY + textSafeBoundDiff;
      if (selected) {
        float ls, ss;
        ls = 14;
        ss = 3.0f;
        float[] outPts = {
          bMinX - ss, bMinY,
          bMinX + ls, bMinY,
          bMinX, bMinY - ss,
          bMinX, bMinY + ls,

          bMaxX + ss, bMinY,
          bMaxX - ls, bMinY,
          bMaxX, bMinY - ss,
          bMaxX, bMinY + ls,

          bMinX - ss, bMaxY,
          bMinX + ls, bMaxY,
          bMinX, bMaxY + ss,
          bMinX, bMaxY - ls,

          bMaxX + ss, bMaxY,
          bMaxX - ls, bMaxY,
          bMaxX, bMaxY + ss,
          bMaxX, bMaxY - ls
        };
        canvas.drawLines(outPts, mSelectedOutPaint);
        ls = 13;
        ss = 2.0f;
        float[] pts = {
          bMinX - ss, bMinY,
          bMinX + ls, bMinY,
          bMinX, bMinY - ss,
          bMinX, bMinY + ls,

          bMaxX + ss, bMinY,
          bMaxX - ls, bMinY,
          bMaxX, bMinY - ss,
          bMaxX, bMinY + ls,

          bMinX - ss, bMaxY,
          bMinX + ls, bMaxY,
          bMinX, bMaxY + ss,
          bMinX, bMaxY - ls,

          bMaxX + ss, bMaxY,
          bMaxX - ls, bMaxY,
          bMaxX, bMaxY + ss,
          bMaxX, bMaxY - ls
        };
        canvas.drawLines(pts, mSelectedPaint);
      }
      canvas.restore();
    }

    /**
     * Pixels added on each side of the text box, both in containsPoint and in the corner marks.
     */
    final private float textSafeBoundDiff = 8;
    /**
     * Reused by draw for each line's bounds, so drawing a line allocates no Rect.
     */
    private final Rect tempDrawBounds = new Rect();
    public boolean containsPoint(float scrnX, float scrnY) {
      return scrnX >= minX - textSafeBoundDiff && scrnX <= maxX + textSafeBoundDiff && scrnY >= minY - textSafeBoundDiff && scrnY <= maxY + textSafeBoundDiff;
    }

    /**
     * Same box rule and angle snap as Img.setPos, but with the 10 pixel TEXT_SCREEN_MARGIN.
     */
    protected boolean setPos(float cx, float cy, float sx, float sy, float a) {
      float ws = (width / 2 * sx);
      float hs = (height / 2 * sy);
      float mix = cx - ws;
      float miy = cy - hs;
      float max = cx + ws;
      float may = cy + hs;
      if (mix > displayWidth - TEXT_SCREEN_MARGIN || max < TEXT_SCREEN_MARGIN
          || miy > displayHeight - TEXT_SCREEN_MARGIN || may < TEXT_SCREEN_MARGIN) {
        return false;
      }
      centerX = cx;
      centerY = cy;
      scaleX = sx;
      scaleY = sy;
      // snap the angle to multiples of 90 degrees when close to them
      if (Math.abs(a % Math.PI) < 0.05235) {
        a = (float)((int)(a / Math.PI) * Math.PI);
      } else if (Math.abs(a % Math.PI) > 3.08924) {
        a = (float)(((a > 0? 1 : -1) + (int)(a / Math.PI)) * Math.PI);
      } else if (Math.abs(a % (Math.PI / 2)) < 0.05235) {
        a = (float)((int)(a / Math.PI * 2) * (Math.PI / 2));
      } else if (Math.abs(a % (Math.PI / 2)) > 1.51844) {
        a = (float)(((a > 0? 1 : -1) + (int)(a / Math.PI * 2)) * (Math.PI / 2));
      }
      angle = a;

      minX = mix;
      minY = miy;
      maxX = max;
      maxY = may;

      // Must follow the box update, because adjustTextSize reads minX and maxX.
      adjustTextSize();
      return true;
    }

    /**
     * Measures at size 100 with no horizontal stretch, then scales the size linearly to the box
     * width: a 300 pixel box and a 600 pixel measurement give 300 / 600 × 100 = 50. Only the width
     * counts, so a separate y scale changes the box but not the text height. The last measurement
     * leaves textBounds at the new size for draw.
     */
    private void adjustTextSize() {
      final int textMaxSize = 100;
      textPaint.setTextSize(textMaxSize);
      textPaint.setTextScaleX(1.0f);
      StickerImageMTouch.updateTextBounds(textMsg, textBounds, textPaint);
      float curWidth = maxX - minX;
      float size = curWidth / textBounds.width() * textMaxSize;
      textPaint.setTextSize(size);
      textBPaint.setTextSize(size);
      StickerImageMTouch.updateTextBounds(textMsg, textBounds, textPaint);
    }

    /**
     * The text is re-measured at the size load measures it at, 30, before any scale. setPos then
     * rebuilds the box from the same centre and scale, and adjustTextSize refits the font.
     */
    public void changeText(String text) {
      textMsg = text;
      textPaint.setTextSize(30f);
      StickerImageMTouch.updateTextBounds(textMsg, textBounds, textPaint);
      width = textBounds.width();
      height = textBounds.height();
      setPos(centerX, centerY, scaleX, scaleY, angle);
    }
  }
}

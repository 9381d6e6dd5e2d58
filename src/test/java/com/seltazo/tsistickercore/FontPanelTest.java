/*
 * Adds a text to StickerActivity, opens its font panel and checks the listed fonts against the
 * asset fonts. It then checks that a tapped font reaches the preview, the selected text and the
 * next text added. addText returns each new text's typeface and passes its view out through a
 * one-element array. panelOf finds the right panel, because the text and font panels reuse button
 * ids.
 */
package com.seltazo.tsistickercore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seltazo.babysticker.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontPanelTest {

	/** The panel (a child of the main layout) holding v: text and font panels share button ids. */
	private static View panelOf(View v) {
		// v must lie below mainLayout; any higher, the loop would reach a parent that is not a
		// View.
		while (((View) v.getParent()).getId() != R.id.mainLayout)
			v = (View) v.getParent();
		return v;
	}

	private static Typeface addText(StickerActivity a, StickerImageMTouch[] mt, String text) {
		a.onAddText(null);
		EditText edit = (EditText) a.findViewById(R.id.inputEdit);
		edit.setText(text);
		panelOf(edit).findViewById(R.id.textFinishBtn).performClick();
		ViewGroup draw = (ViewGroup) a.findViewById(R.id.drawLayout);
		// The newest text is taken as the last child of drawLayout.
		mt[0] = (StickerImageMTouch) draw.getChildAt(draw.getChildCount() - 1);
		return ((StickerImageMTouch.StickerTextDataSet) mt[0].getSelectedStickerDataSet()).textPaint.getTypeface();
	}

	@Test
	public void tappedFontPreviewsAppliesAndStaysForNextText() throws Exception {
		StickerActivity a = Robolectric.buildActivity(StickerActivity.class).setup().visible().get();
		a.onWriteMind(null);
		StickerImageMTouch[] mt = new StickerImageMTouch[1];
		Typeface first = addText(a, mt, "Abc");

		a.onTextFont(null);
		ListView list = (ListView) a.findViewById(R.id.fontList);
		String[] names = a.getAssets().list("Fonts");
		// Sorted ignoring case, so for example "b.ttf" comes before "C.ttf".
		Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		String[] shown = new String[list.getAdapter().getCount()];
		for (int i = 0; i < shown.length; i++)
			shown[i] = (String) list.getAdapter().getItem(i);
		for (int i = 0; i < names.length; i++)
			names[i] = "Fonts/" + names[i];
		// The host has no /system/fonts, so the list is the asset fonts, sorted by name.
		assertArrayEquals(names, shown);

		TextView preview = (TextView) a.findViewById(R.id.previewText);
		shadowOf(list).performItemClick(0);
		Typeface picked = preview.getTypeface();
		// Item 0 must differ from the typeface the first text got, or the tap would change
		// nothing.
		assertNotEquals(first, picked);
		panelOf(list).findViewById(R.id.textFinishBtn).performClick();
		// assertSame: the text holds the very Typeface object shown in the preview.
		assertSame(picked, ((StickerImageMTouch.StickerTextDataSet) mt[0].getSelectedStickerDataSet())
				.textPaint.getTypeface());
		assertEquals(picked, addText(a, mt, "Next"));
	}
}

/*
 * Seeds the stored save statistic, a JSON object mapping yyyy-MM-dd dates to save counts, with one
 * day 20 days back and one 3 days back. It then checks that updateSaveStatistic counts only the
 * recent day and drops the old one from storage.
 */
package com.seltazo.tsistickercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveStatisticTest {

	@Test
	public void daysOlderThanFourteenAreDroppedFromTheSaveLevel() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String old = format.format(new Date(System.currentTimeMillis() - 20L * 24 * 60 * 60 * 1000));
		String recent = format.format(new Date(System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000));
		// commit writes synchronously, before the activity that reads the value is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("smile_sticker_pref", Context.MODE_PRIVATE).edit()
				.putString(StickerActivity.PREFERENCE_SAVE_STATISTIC, new JSONObject().put(old, 100).put(recent, 6).toString())
				.commit();
		StickerActivity activity = Robolectric.buildActivity(StickerActivity.class).setup().get();

		// 6 recent saves and today's make 7 in 14 days: L3. The 100 old saves would make it L7.
		assertEquals("L3", activity.updateSaveStatistic());
		JSONObject stored = new JSONObject(activity.getSharedPreferences("smile_sticker_pref", Context.MODE_PRIVATE)
				.getString(StickerActivity.PREFERENCE_SAVE_STATISTIC, ""));
		// Pruning rewrites the stored object: the 20-day entry is gone while the 3-day entry keeps
		// its count.
		assertFalse(stored.has(old));
		assertEquals(6, stored.getInt(recent));
	}
}

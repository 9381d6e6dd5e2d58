/*
 * Builds a name-to-path map of usable fonts by scanning two places in order: the system font
 * folder, then the app's Fonts assets folder. Only files ending in .ttf, .otf or .ttc, compared
 * without regard to case, are kept.
 */
package com.seltazo.tsistickercore;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Lists the fonts a text sticker can use: the app's own under the "Fonts" assets folder and the
 * device's in /system/fonts.
 */
public class FontManager {
	private static final String TAG = "FontManager";
	private static final String ASSET_FONT_FOLDER = "Fonts";
	private static final String SYSTEM_FONT_FOLDER = "/system/fonts";

	/**
	 * Maps each font's file name without extension to its path: "Fonts/<file>" for an asset font,
	 * the absolute path for a system font. An asset font wins over a system font of the same name.
	 */
	public static HashMap<String, String> enumerateFonts(Context context) {
		HashMap<String, String> fonts = new HashMap<String, String>();
		File[] systemFonts = new File(SYSTEM_FONT_FOLDER).listFiles();
		// listFiles gives null when the folder cannot be read.
		if (systemFonts != null) {
			for (File f : systemFonts) {
				if (isFontFile(f.getName())) {
					fonts.put(fontName(f.getName()), f.getAbsolutePath());
				}
			}
		}
		// Assets are read second so their put replaces a system entry of the same name. A failed
		// asset listing is logged, and the system fonts are still returned.
		try {
			for (String name : context.getAssets().list(ASSET_FONT_FOLDER)) {
				if (isFontFile(name)) {
					fonts.put(fontName(name), ASSET_FONT_FOLDER + "/" + name);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "list asset fonts failed", e);
		}
		return fonts;
	}

	private static boolean isFontFile(String fileName) {
		String lower = fileName.toLowerCase();
		return lower.endsWith(".ttf") || lower.endsWith(".otf") || lower.endsWith(".ttc");
	}

	private static String fontName(String fileName) {
		// isFontFile has already required an extension, so a dot exists and lastIndexOf never
		// returns -1; "Arial.Bold.TTF" gives "Arial.Bold".
		return fileName.substring(0, fileName.lastIndexOf('.'));
	}
}

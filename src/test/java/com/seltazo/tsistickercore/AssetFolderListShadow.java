/*
 * Replaces AssetManager.nativeList on SDK 35 and up. It takes the full recursive listing from
 * ShadowArscAssetManager10 and cuts each entry down to its first path segment; a null listing
 * passes through.
 */
package com.seltazo.tsistickercore;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Robolectric 4.18.1 lists every file below an asset folder ("dots.sticker/1.png") where Android
 * lists the folder's own entries ("dots.sticker"). This gives the entries as Android does.
 */
@Implements(value = AssetManager.class, minSdk = 35)
public class AssetFolderListShadow extends ShadowArscAssetManager14 {
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] all = ShadowArscAssetManager10.nativeList(ptr, path);
		if (all == null)
			return null;
		// LinkedHashSet drops repeats and keeps the first-seen order: "dots.sticker/1.png",
		// "dots.sticker/2.png" and "a.ttf" give "dots.sticker" and "a.ttf".
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (String name : all)
			names.add(name.split("/")[0]);
		return names.toArray(new String[0]);
	}
}

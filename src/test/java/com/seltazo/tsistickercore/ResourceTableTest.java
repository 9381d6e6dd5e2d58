/*
 * Reads every public entry pinned in src/main/res/values/public.xml and finds the same type and
 * name as a field of each listed R class through reflection. It then checks that the resource
 * table maps that field's id back to the same type and name. Each entry must be found in at least
 * one R, and more than 100 entries must match, so a pattern that matches nothing fails.
 */
package com.seltazo.tsistickercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource table built by aapt gives each resource the Java code names the committed R's number. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {

	@Test
	public void pinnedResourcesHaveTheCommittedIds() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String pins = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8");
		Matcher m = Pattern.compile("<public type=\"(\\w+)\" name=\"(\\w+)\"").matcher(pins);
		int pinned = 0;
		while (m.find()) {
			pinned++;
			int checked = 0;
			for (Class<?> r : new Class<?>[] { com.seltazo.babysticker.R.class, com.lorrilio.tsisticker.R.class,
					com.seltazo.babylifeutil.R.class }) {
				Field f;
				try {
					// Type string, for example, looks up R$string; a missing class or field just
					// skips that R.
					f = Class.forName(r.getName() + "$" + m.group(1)).getField(m.group(2));
				} catch (ReflectiveOperationException e) {
					continue;
				}
				int id = f.getInt(null);
				assertEquals(r.getName() + " " + m.group(0), m.group(1) + "/" + m.group(2),
						res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
				checked++;
			}
			assertTrue(m.group(0), checked > 0);
		}
		assertTrue(pinned > 100);
	}
}

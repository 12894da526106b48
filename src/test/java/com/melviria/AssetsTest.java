/*
 * Builds a fake APK and an assets pack as real zip files. It checks that the activity's RBAssets
 * merges them into one sorted tree whose file nodes read their bytes back from the zip.
 */
package com.melviria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class AssetsTest extends GameTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// A zip whose entries each hold their own name.
	private String zip(String name, String... entries) throws IOException {
		File file = folder.newFile(name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				// Each entry holds its own full name as content, so a read shows which zip and
				// entry it came from.
				out.write(entry.getBytes());
			}
		}
		return file.getPath();
	}

	private static String read(Asset asset) throws IOException {
		return new String(new Asset.Reader(asset).read());
	}

	@Test
	public void theApkAssetsAndAPackAreFoundListedAndRead() throws Exception {
		RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir =
				zip("game.apk", "AndroidManifest.xml", "assets/music/theme.ogg", "assets/levels/1/map.txt", "res/raw/x.bin");
		RBAppsFlyerActivity activity = start(RBAppsFlyerActivity.class).get();
		activity.addAssetsPack(zip("pack.obb", "music/boss.ogg", "intro.txt"));
		RBAssets assets = ReflectionHelpers.getField(activity, "assets");

		assertSame(assets.root(), assets.get(""));
		// Pack entries sit at the root beside the APK's, names come back sorted, and folders such
		// as levels/1 exist even though neither zip holds a directory entry.
		assertArrayEquals(new String[] {"intro.txt", "levels", "music"}, assets.list(""));
		assertArrayEquals(new String[] {"boss.ogg", "theme.ogg"}, assets.list("music"));
		assertArrayEquals(new String[] {"map.txt"}, assets.list("levels/1"));
		assertNull(assets.get("res/raw/x.bin"));
		// Inside the APK the entry keeps its assets/ prefix, so that full name is its content.
		assertEquals("assets/levels/1/map.txt", read(assets.get("levels/1/map.txt")));
		assertEquals("music/boss.ogg", read(assets.get("music/boss.ogg")));
	}
}

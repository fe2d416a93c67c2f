/*
 * Exercises AlbumActivity on its own, with the folder list set directly in PublicData instead of
 * scanned from storage. Real PNG files back each listed path so the screen can show them. The test
 * picks across two folders up to the hasCount limit, expects a third pick to be refused with a
 * toast, and reads the picks back from the result the album returns.
 */
package com.mirevo.bw.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevo.bw.b.model.ImageDirModel;
import com.mirevo.bw.b.model.ImageViewModel;
import com.mirevo.bw.b.model.PublicData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The album: two folders, a pick up to hasCount, started as UploadItemActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoScreensTest {

	/**
	 * Writes a real 40x30 PNG under external storage and returns its path, so each listed entry
	 * points at a readable file.
	 */
	private static String image(String dir, String name) throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		folder.mkdirs();
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(
				Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	/**
	 * Builds a folder entry whose cover is its first file; at least one file must be given, or
	 * files[0] throws.
	 */
	private static ImageDirModel dir(String name, String... files) {
		ImageDirModel dir = new ImageDirModel();
		dir.setDirName(name);
		dir.setFirstImgPath(files[0]);
		for (String f : files) {
			dir.getFiles().add(f);
		}
		return dir;
	}

	private static void clickItem(AdapterView<?> view, int position) {
		// Passes the position as the id as well, as a real tap on an adapter row would.
		view.performItemClick(null, position, position);
	}

	@Test
	public void albumListsFoldersAndTakesUpToHasCount() throws Exception {
		String a = image("DCIM", "a.jpg"), b = image("DCIM", "b.png"), c = image("Pictures", "c.jpg");
		// Sets the folders directly so that their order and contents are fixed: DCIM with two
		// photos, then Pictures with one.
		PublicData.deviceImgDic = new ArrayList<ImageDirModel>(List.of(dir("DCIM", a, b), dir("Pictures", c)));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class);
		// An empty selection and a limit of 2, as the upload screen passes them.
		intent.putExtra("dataList", new ArrayList<ImageViewModel>());
		intent.putExtra("hasCount", 2);
		Activity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();

		ListView dirs = album.findViewById(R.id.album_selectPicDir);
		assertEquals(2, dirs.getChildCount());
		assertEquals("Pictures", ((TextView) dirs.getChildAt(1).findViewById(R.id.imgDir_name)).getText());
		clickItem(dirs, 0);
		AdapterView<?> grid = album.findViewById(R.id.album_selectPic);
		assertEquals(View.VISIBLE, grid.getVisibility());
		clickItem(grid, 0);
		clickItem(grid, 1);
		album.findViewById(R.id.titlebar_btnLeft).performClick(); // back to the folders
		clickItem(dirs, 1);
		// Two picks already fill the limit, so this third pick, from the other folder, is refused
		// with the limit toast formatted with 2.
		clickItem(grid, 0); // a third: refused
		assertEquals(album.getString(R.string.uploaditem_maxImageCount, 2), ShadowToast.getTextOfLatestToast());

		album.findViewById(R.id.titlebar_btnRight).performClick();
		// The album returns result code 109 with the picks in dataList, in the order they were
		// tapped and without the refused one.
		assertEquals(109, shadowOf(album).getResultCode());
		@SuppressWarnings("unchecked")
		ArrayList<ImageViewModel> imgs = (ArrayList<ImageViewModel>) shadowOf(album).getResultIntent()
				.getSerializableExtra("dataList");
		assertEquals(2, imgs.size());
		assertEquals(a, imgs.get(0).getOriginalUrl());
		assertEquals(b, imgs.get(1).getOriginalUrl());
		// Both picks are flagged as album photos, which the upload grid uses to tell them apart
		// from camera shots.
		assertTrue(imgs.get(0).getIsAlbumPhoto() && imgs.get(1).getIsAlbumPhoto());
	}
}

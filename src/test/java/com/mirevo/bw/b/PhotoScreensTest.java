package com.mirevo.bw.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevo.bw.b.model.ColorSizeModel;
import com.mirevo.bw.b.model.ImageDirModel;
import com.mirevo.bw.b.model.ImageViewModel;
import com.mirevo.bw.b.model.PublicData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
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

/** J11 album, J12 camera, J13 spec and quantity, J15 image view: started as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class PhotoScreensTest {

	@Before
	public void initImageLoader() {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration
					.createDefault(RuntimeEnvironment.getApplication()));
		}
	}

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

	private static ImageDirModel dir(String name, String... files) {
		ImageDirModel dir = new ImageDirModel();
		dir.setDirName(name);
		dir.setFirstImgPath(files[0]);
		for (String f : files) {
			dir.getFils().add(f);
		}
		return dir;
	}

	private static void clickItem(AdapterView<?> view, int position) {
		view.performItemClick(null, position, position);
	}

	@Test
	public void albumListsFoldersAndTakesUpToHasCount() throws Exception {
		String a = image("DCIM", "a.jpg"), b = image("DCIM", "b.png"), c = image("Pictures", "c.jpg");
		PublicData.deviceImgDic = new ArrayList<ImageDirModel>(List.of(dir("DCIM", a, b), dir("Pictures", c)));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class);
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
		clickItem(grid, 0); // a third: refused
		assertEquals(album.getString(R.string.uploaditem_maxImageCount, 2), ShadowToast.getTextOfLatestToast());

		album.findViewById(R.id.titlebar_btnRight).performClick();
		assertEquals(109, shadowOf(album).getResultCode());
		@SuppressWarnings("unchecked")
		ArrayList<ImageViewModel> imgs = (ArrayList<ImageViewModel>) shadowOf(album).getResultIntent()
				.getSerializableExtra("dataList");
		assertEquals(2, imgs.size());
		assertEquals(a, imgs.get(0).getOriginalUrl());
		assertEquals(b, imgs.get(1).getOriginalUrl());
		assertTrue(imgs.get(0).getIsAlbumPhoto() && imgs.get(1).getIsAlbumPhoto());
	}

	@Test
	public void cameraAnswersWithPhotoFiles() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FastCameraActivity.class);
		intent.putExtra("hasCount", 2);
		Activity camera = Robolectric.buildActivity(FastCameraActivity.class, intent).setup().get();
		camera.findViewById(R.id.camera_cheese).performClick();
		camera.findViewById(R.id.camera_cheese).performClick();
		camera.findViewById(R.id.camera_enter).performClick();

		assertEquals(101, shadowOf(camera).getResultCode());
		@SuppressWarnings("unchecked")
		ArrayList<ImageViewModel> imgs = (ArrayList<ImageViewModel>) shadowOf(camera).getResultIntent()
				.getSerializableExtra("imgs");
		assertEquals(2, imgs.size());
		assertNotEquals(imgs.get(0).getOriginalUrl(), imgs.get(1).getOriginalUrl());
		String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
		for (ImageViewModel img : imgs) {
			assertTrue(img.getOriginalUrl().startsWith(dcim));
			assertTrue(new File(img.getOriginalUrl()).exists());
		}
	}

	private static void addNames(View popup, String... names) {
		EditText edtNew = popup.findViewById(R.id.specqty_pw_edtNew);
		for (String name : names) {
			edtNew.setText(name);
			popup.findViewById(R.id.specqty_pw_btnAdd).performClick();
		}
		popup.findViewById(R.id.specqty_pw_btnOK).performClick();
	}

	@Test
	public void specQtyAnswersEachColourAndSize() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecQtyActivity.class);
		intent.putExtra("com.mirevo.bw.b.UploadItemActivity.colorSizeList", new ArrayList<ColorSizeModel>());
		Activity spec = Robolectric.buildActivity(SpecQtyActivity.class, intent).setup().get();

		spec.findViewById(R.id.specqty_colorView).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		addNames(popup, " ");
		assertEquals(spec.getString(R.string.specqty_pw_edtNew_empty), ShadowToast.getTextOfLatestToast());
		addNames(popup, "红", "蓝");
		spec.findViewById(R.id.specqty_sizeView).performClick();
		addNames(popup, "S", "M");

		LinearLayout rows = spec.findViewById(R.id.specqty_lvSpecQty);
		assertEquals(4, rows.getChildCount());
		for (int i = 0; i < 4; i++) {
			((EditText) rows.getChildAt(i).findViewById(R.id.specqty_items_edtQty)).setText(String.valueOf(i + 1));
		}
		spec.findViewById(R.id.specqty_btnSave).performClick();

		assertEquals(101, shadowOf(spec).getResultCode());
		@SuppressWarnings("unchecked")
		List<ColorSizeModel> list = (List<ColorSizeModel>) shadowOf(spec).getResultIntent()
				.getSerializableExtra("com.mirevo.bw.b.SpecQtyActivity.colorSizeList");
		assertEquals(4, list.size());
		StringBuilder got = new StringBuilder();
		for (ColorSizeModel cs : list) {
			got.append(cs.getColor().getName()).append(cs.getSize().getName()).append(cs.getQty()).append(' ');
		}
		assertEquals("红S1 红M2 蓝S3 蓝M4 ", got.toString());
	}

	@Test
	public void imageViewShowsFileImage() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemImageViewActivity.class);
		intent.putExtra("com.mirevo.bw.b.UploadItemActivity.image_url", "file://" + image("DCIM", "big.png"));
		Activity view = Robolectric.buildActivity(ItemImageViewActivity.class, intent).setup().get();
		View progress = view.findViewById(R.id.itemimage_image_progressBar);
		for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.GONE, progress.getVisibility());
		assertNotNull(((ImageView) view.findViewById(R.id.itemimage_image)).getDrawable());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}

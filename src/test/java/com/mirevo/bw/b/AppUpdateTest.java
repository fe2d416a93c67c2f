/*
 * Checks the two outcomes of checkAndUpdateDirectly that install nothing: the server has no newer
 * version, or the server cannot be reached. Both runs use one AppUpdate that is resumed first, as
 * a screen would do in onResume. Each outcome is read from the latest toast, and the toast record
 * is cleared between the runs so the second wait cannot match the first toast.
 */
package com.mirevo.bw.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.mirevo.service.autoupdate.AppUpdate;
import com.mirevo.service.autoupdate.AppUpdateService;
import com.mirevo.service.autoupdate.internal.SimpleJSONParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** AppUpdate.checkAndUpdateDirectly with the update URL MoreActivity names, when it has nothing to install. */
public class AppUpdateTest extends ServerTestBase {
	private static final String MORE_URL = "https://app-update.example/bw_b_app_version.asmx/getAndroidVersion";

	@Test
	public void saysSoWhenNoNewerVersionOrUnreachable() throws Exception {
		Activity a = Robolectric.setupActivity(Activity.class);
		AppUpdate update = AppUpdateService.getAppUpdate(a);
		// Resumes the updater the way a screen's onResume would before any check.
		update.callOnResume();
		// Raises the installed package's versionCode by one, so the server's answer should not be
		// newer and the check should end at the latest-version toast.
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionCode += 1;
		update.checkAndUpdateDirectly(MORE_URL, new SimpleJSONParser());
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(a.getString(R.string.is_latest_version_label), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		// A host under the reserved .invalid domain never resolves, so the request fails; with no
		// dialog and no started activity afterwards, nothing was offered or downloaded.
		update.checkAndUpdateDirectly("http://app-update.invalid/getAndroidVersion", new SimpleJSONParser());
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("无法获取最新版本信息", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(a).peekNextStartedActivity());
	}
}

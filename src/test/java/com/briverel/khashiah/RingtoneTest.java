/*
 * Robolectric tests for the ringtone, notification sound and alarm sound context items on the
 * player screen opened through ScreenTest. phone() sets up mounted external storage, a GSM phone
 * and the write-settings grant, and optionally grants the storage permission. Tests listen for the
 * RINGTONE_SET local broadcast before acting, wait for it, then read the system default sound
 * URIs. They cover setting all three types, the settings-then-storage grant flow, a cancelled
 * settings step, and refusals for a live stream or missing storage.
 */
package com.briverel.khashiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest extends ScreenTest {

	private void phone(boolean canWrite, boolean storage) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Reports a GSM phone type to the telephony service.
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		canWrite(canWrite);
		if(storage) {
			shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	/** The write-settings grant that the settings screen gives. */
	private void canWrite(boolean allowed) {
		// On Robolectric, Settings.System.canWrite follows the WRITE_SETTINGS app op; MODE_ERRORED
		// denies it, and the assertion confirms the shadow took the mode.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		assertEquals(allowed, Settings.System.canWrite(host.app));
	}

	/**
	 * Counts bytes one by one until read returns -1, giving the length of the content behind the
	 * default sound URI.
	 */
	private int size(Uri uri) throws Exception {
		try(InputStream in = host.app.getContentResolver().openInputStream(uri)) {
			int size = 0;
			while(in.read() >= 0) size++;
			return size;
		}
	}

	private Uri defaultSound(int type) {
		return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
	}

	@Test
	public void eachItemMakesTheTrackTheDefaultSoundOfItsType() throws Exception {
		phone(true, true);
		open();
		// Registered before the items are picked, so no broadcast can arrive unseen.
		List<Intent> set = listen("com.briverel.khashiah.SetRingtoneService.RINGTONE_SET");
		contextItem(0, R.string.audio_context_menu_ringtone);
		contextItem(1, R.string.audio_context_menu_notification_sound);
		contextItem(2, R.string.audio_context_menu_alarm_sound);
		// Setting the sound completes asynchronously, so the test waits until all three broadcasts
		// have arrived.
		host.settleUntil(() -> set.size() == 3);
		assertNotNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
		assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(defaultSound(RingtoneManager.TYPE_ALARM));
		// The byte counts are the sizes of the sounds behind rows 0 and 2; the notification
		// sound's size is not checked.
		assertEquals(16044, size(defaultSound(RingtoneManager.TYPE_RINGTONE)));
		assertEquals(4844, size(defaultSound(RingtoneManager.TYPE_ALARM)));
	}

	@Test
	public void theSettingsAndStorageStepsComeFirstWhenNotGranted() {
		// Neither write-settings nor storage is granted, so the item first shows a dialog whose
		// positive button leads to the system write-settings screen.
		phone(false, false);
		open();
		contextItem(1, R.string.audio_context_menu_notification_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The grant is made before the result comes back, since the screen checks it on return and
		// only then requests storage.
		canWrite(true);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		List<Intent> set = listen("com.briverel.khashiah.SetRingtoneService.RINGTONE_SET");
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Delivers the storage grant as the system permission dialog would, which lets the pending
		// notification sound be set.
		activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.settleUntil(() -> set.size() == 1);
		assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void cancellingTheSettingsStepClearsTheRequest() {
		// Only storage is granted, so the write-settings dialog appears and is cancelled.
		phone(false, true);
		open();
		contextItem(0, R.string.audio_context_menu_alarm_sound);
		ShadowDialog.getLatestDialog().cancel();
		host.settle();
		canWrite(true);
		// A settings result arriving after the cancel, even with the grant now present, must not
		// set the alarm sound.
		activity.onActivityResult(50, Activity.RESULT_OK, null);
		host.settle();
		assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aLiveStreamOrMissingStorageIsRefused() throws Exception {
		phone(true, true);
		// A track of type stream is refused outright with a toast.
		savePlaylist(new String[] { "http://localhost/live" }, new String[] { "Live" }, new String[] { "stream" });
		open();
		contextItem(0, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
		// With storage removed, the alarm sound is refused too, and neither attempt sets any
		// default sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextItem(0, R.string.audio_context_menu_alarm_sound);
		assertEquals("No storage to save the alarm sound to.", ShadowToast.getTextOfLatestToast());
		assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
	}
}

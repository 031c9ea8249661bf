/*
 * Robolectric tests for MainActivity: its first screen, copying a player package and a video out
 * of assets on background threads, and what the apply button does for a missing, old or current
 * player. Tests bring the activity up through start or startAndExtract. joinExtraction runs after
 * every test and inside startAndExtract, so file checks see finished copies. installPlayer sets
 * which player version the shadow package manager reports, and prefs exposes the store where the
 * activity records the extracted video name.
 */
package com.nd.android.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.TextView;

import com.nd.android.player.qingtingfenyun2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Native graphics: the legacy Paint doesn't keep the fake bold flag. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Also the prefix of the player activity class checked in assertPlayerStartedWithVideo.
	 */
	private static final String PLAYER = "com.nd.android.player";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Where the player package is expected to be copied, in the app's private files directory.
	 */
	private final File apk = new File(app.getFilesDir(), "91player");
	/**
	 * Expected video target on external storage, named after the app_name string.
	 */
	private final File video = new File("/sdcard/91Player/Video/" + app.getString(R.string.app_name) + ".mp4");
	/**
	 * Player version from resources: a player at this code counts as current, one below it as old.
	 */
	private final int playerVersion = Integer.parseInt(app.getString(R.string.player_version));

	/**
	 * Returns after resume, so extraction threads are started and any automatic apply has already
	 * run.
	 */
	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Waits, with a bound, for the extraction threads that MainActivity started. */
	@After
	public void joinExtraction() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Matches only threads whose class is nested in MainActivity, such as MainActivity$1.
			if (t.getClass().getName().startsWith(MainActivity.class.getName() + "$")) {
				// Each join waits at most 10 s, so a stuck copy cannot hang the suite.
				t.join(10000);
			}
		}
	}

	private void startAndExtract() throws InterruptedException {
		start();
		joinExtraction();
	}

	private void installPlayer(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = PLAYER;
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("data", 0);
	}

	private static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(Paths.get(path));
	}

	/**
	 * getNextStartedActivity pops the oldest recorded start, so the player launch must be the
	 * first start not yet consumed.
	 */
	private void assertPlayerStartedWithVideo(MainActivity activity) {
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(PLAYER, PLAYER + ".activity.VideoPlayerActivity"), started.getComponent());
		assertEquals(Uri.fromFile(video), started.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void opensWithBoldDescriptionPreviewsAndButton() {
		MainActivity activity = start();
		assertTrue(((TextView) activity.findViewById(R.id.desc)).getPaint().isFakeBoldText());
		assertEquals(3, ((Gallery) activity.findViewById(R.id.gallery)).getAdapter().getCount());
		assertTrue(activity.findViewById(R.id.btn_apply).isShown());
		// With no player installed, startup launches nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void extractsPlayerPackageOnlyWhilePlayerMissingOrOld() throws Exception {
		startAndExtract();
		// No player installed: the bundled stub asset is copied byte for byte.
		assertArrayEquals(bytes("stubs/assets/91player.jpg"), bytes(apk.getPath()));

		// Deleting first means the absence below proves that no copy is made once a current player
		// exists.
		apk.delete();
		installPlayer(playerVersion);
		startAndExtract();
		assertFalse(apk.exists());
	}

	@Test
	public void extractsVideoOnFirstUseAndLaterOnlyWhenGone() throws Exception {
		// Deleting first makes this run a first use, whatever earlier tests left on storage.
		video.delete();
		startAndExtract();
		assertArrayEquals(bytes("src/main/assets/video.mp4"), bytes(video.getPath()));
		assertEquals(video.getName(), prefs().getString("video_name", ""));

		// A marker file shows that an existing video is not overwritten on the next start.
		Files.write(video.toPath(), "kept".getBytes());
		startAndExtract();
		assertEquals("kept", new String(bytes(video.getPath())));

		video.delete();
		startAndExtract();
		assertArrayEquals(bytes("src/main/assets/video.mp4"), bytes(video.getPath()));
	}

	@Test
	public void applyWithCurrentPlayerOpensVideoInPlayer() {
		installPlayer(playerVersion);
		MainActivity activity = start();
		activity.findViewById(R.id.btn_apply).performClick();
		// A current player gets a toast before the player opens.
		assertEquals(app.getString(R.string.tip_second_open), ShadowToast.getTextOfLatestToast());
		assertPlayerStartedWithVideo(activity);
	}

	@Test
	public void applyWithOldPlayerOffersInstallOrCancel() {
		installPlayer(playerVersion - 1);
		MainActivity activity = start();
		activity.findViewById(R.id.btn_apply).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.tip_no_panda), shadowOf(dialog).getMessage());
		// Cancel dismisses the dialog, and idle runs the work it posted.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());

		activity.findViewById(R.id.btn_apply).performClick();
		// Confirm must build the same install intent as Util.installApplication.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void installingPlayerWhileOpenAppliesTheme() {
		MainActivity activity = start();
		installPlayer(playerVersion);
		// idle delivers the package-added broadcast on the main looper, which should trigger the
		// apply.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PLAYER)));
		shadowOf(Looper.getMainLooper()).idle();
		assertPlayerStartedWithVideo(activity);
	}

	@Test
	public void laterStartWithCurrentPlayerAppliesAtOnce() {
		// A stored video_name marks a later start, and a current player then opens without a
		// click.
		prefs().edit().putString("video_name", video.getName()).commit();
		installPlayer(playerVersion);
		assertPlayerStartedWithVideo(start());
	}
}

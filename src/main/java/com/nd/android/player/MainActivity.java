/*
 * Copies two bundled assets to disk on background threads: an installer package into private
 * storage and a video onto external storage. It also shows a gallery of preview images and a
 * button that either opens an external player activity on the copied video or, if that player is
 * missing or older than the version in resources, offers to install the copied package. Each
 * action joins the matching copy thread before using its file. A "video_name" preference marks
 * runs after the first, in which an up-to-date player is launched at once. A package broadcast
 * receiver retries the launch when the player package is added or changed.
 */
package com.nd.android.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.android.player.qingtingfenyun2.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {
	/**
	 * Directory for the copied video; videoPath is this plus videoSaveName.
	 */
	private static String SAVE_PATH_VIDEO = "/sdcard/91Player/Video/";
	private static String APK_NAME = "91player";
	private static String PlayerPkg ="com.nd.android.player";
	private static String PlayerLauncher ="com.nd.android.player.activity.VideoPlayerActivity";

	/**
	 * Asset names read by saveFile: apkName is copied to apkPath and videoName to videoPath.
	 */
	private String apkName = "91player.jpg";
	private String videoName = "video.mp4";
	/**
	 * Defaults to app_name plus ".mp4", but isFirstUsed replaces it with the stored name on later
	 * runs.
	 */
	private String videoSaveName = "";
	private String apkPath = "";
	private String videoPath = "";

	private int[] resIds;
	private SharedPreferences sp;
	private boolean isFirst = true;
	private boolean isNeedInstall =  false;
	private Thread apkExtractor;
	private Thread videoExtractor;

	BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For a "package:" data URI the scheme-specific part is the package name, e.g.
			// "package:com.nd.android.player" gives "com.nd.android.player".
			if ((Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction()))
					&& PlayerPkg.equals(intent.getData().getSchemeSpecificPart())) {
				// applyTheme checks the version again, so a player that is still too old brings
				// the install dialog back.
				applyTheme(context);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_layout);
		setTitle(R.string.app_title);

		sp = getSharedPreferences("data", MODE_PRIVATE);

		videoSaveName = getString(R.string.app_name)+".mp4";

		// Must follow the default at the line above and come before videoPath is built, so a
		// stored name wins over the default.
		isFirst = isFirstUsed(this);
		isNeedInstall = isNeedInstall(this);

		videoPath = SAVE_PATH_VIDEO+videoSaveName;
		// 安装包放在私有目录，别的程序改不了它
		apkPath = new File(getFilesDir(), APK_NAME).getPath();

		// The directory must exist before ExtractVideo opens its FileOutputStream there.
		Util.checkMkdirs(SAVE_PATH_VIDEO);

		// 开始后台解包
		apkExtractor = new ExtractApk(this);
		// Both threads start only after apkPath, videoPath, isFirst and sp are set, because they
		// read those fields.
		apkExtractor.start();
		//视频解包
		videoExtractor = new ExtractVideo(this);
		videoExtractor.start();

		// 设置描述文字为粗体
		TextView tv = findViewById(R.id.desc);
		TextPaint tp = tv.getPaint();
		tp.setFakeBoldText(true);
		
		Button btn_apply = findViewById(R.id.btn_apply);
		final Context ctx = getBaseContext();

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED); 
		filter.addDataScheme("package");
		// Paired with the unregisterReceiver call in onDestroy.
		registerReceiver(mInstallReceiver, filter);

		btn_apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyTheme(ctx);
			}
		});
		resIds = new int[] { R.drawable.preview0, R.drawable.preview1, R.drawable.preview2};
		Gallery gallery = findViewById(R.id.gallery);
		ImageAdapter imageAdapter = new ImageAdapter(this);
		gallery.setAdapter(imageAdapter);

		//播放器已安装且非第一次使用，直接应用主题
		if (!isFirst && !isNeedInstall) {
			applyTheme(this);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mInstallReceiver);
		super.onDestroy();
	}

	public void applyTheme(Context ctx) {
		if (!isNeedInstall(ctx)) {
			try {
				Toast.makeText(this, R.string.tip_second_open, Toast.LENGTH_LONG).show();
				// 视频写完再交给播放器
				videoExtractor.join();
				startHomeActivity(ctx, PlayerPkg, PlayerLauncher);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else 
			showDialog(ctx);

	}

	/**
	 * Returns true when the player is absent or older than the player_version resource; e.g.
	 * installed 5 against resource "6" gives 5 < 6, so install is needed, while installed 6 gives
	 * false.
	 */
	private boolean isNeedInstall(Context ctx) {
		int versionCode = 0;

		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(PlayerPkg, PackageManager.GET_ACTIVITIES);
			// Stays 0 when getPackageInfo throws because the package is not installed.
			versionCode = pinfo.versionCode;
		} catch (Exception e) {
			Log.e("loadPandaHome", "can't find pandahome2");
		}
		// Throws NumberFormatException if the resource is not an integer.
		int mVersionCode = Integer.parseInt(ctx.getResources().getString(R.string.player_version));

		return versionCode == 0 || versionCode < mVersionCode;
	}

	/**
	 * 判断是否是首次使用,如果不是，视频名字为sp的视频名字
	 * @param ctx 上下文
	 * @return
	 */
	public boolean isFirstUsed(Context ctx) {
		// Any non-empty stored name means the video was copied on an earlier run.
		String videoName = sp.getString("video_name", "");
		if (videoName.length()>0){
			videoSaveName = videoName;
			return false;
		}
		else
			return true;
	}

	private void showDialog(final Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.tip_no_panda);
		builder.setPositiveButton(R.string.btn_common_install, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				try {
					// Waits for the package copy; an interruption is ignored and installation goes
					// ahead.
					apkExtractor.join();
				} catch (InterruptedException e) {
				}
				Util.installApplication(ctx, new File(apkPath));
			}
		});
		builder.setNegativeButton(R.string.btn_common_cancel, null);

		builder.show();
	}

	/**
	 * 开启其它程序
	 * @param ctx
	 * @param packageName
	 * @param activityName
	 * @throws PackageManager.NameNotFoundException
	 */
	public void startHomeActivity(Context ctx, String packageName, String activityName) throws PackageManager.NameNotFoundException{
		Intent intent = new Intent(Intent.ACTION_MAIN);   
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(packageName, activityName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// The copied video's file URI is handed to the player as the intent data; finish then
		// closes this screen.
		Uri uri = Uri.fromFile(new File(videoPath));
		intent.setData(uri);
		startActivity(intent);
		finish();
	}

	/**
	 * 从assets解压软件和视频
	 * @param ctx
	 * @throws IOException
	 */
	private void saveFile(Context ctx,String savePath,String oldFileName) throws IOException{
		AssetManager am = ctx.getAssets();

		OutputStream Fos = new BufferedOutputStream(new FileOutputStream(savePath));
		InputStream is = am.open(oldFileName);

		// Copies in 8192-byte chunks, writing only the len bytes each read returned until read
		// gives -1; the finally block closes both streams even if a read or write fails.
		byte[] buffer = new byte[8192];
		int len = 0;
		try {
			while ((len = is.read(buffer)) != -1) {
				Fos.write(buffer, 0, len);
			}
		} finally {
			is.close();
			Fos.close();
		}
	}

	private class ExtractApk extends Thread {
		private Context ctx;
		public ExtractApk(Context ctx) {
			this.ctx = ctx;
		}

		public void run() {
			// The package is only copied when an install is needed.
			if (isNeedInstall(ctx)) {
				try {
					saveFile(ctx,apkPath,apkName);
					// 系统安装程序要能读它
					new File(apkPath).setReadable(true, false);
				} catch (Exception e) {
					Log.i("create apk  ",e.getMessage());
				}
			}
		}

	}

	/**
	 * 保存视频
	 */
	private class ExtractVideo extends Thread {
		private Context ctx;
		public ExtractVideo(Context ctx){
			this.ctx = ctx;
		}

		public void run() {
			try {
				// On the first run the name is saved only after the copy succeeds, so a failed
				// copy leaves the next start treated as first again.
				if (isFirst){
					saveFile(ctx,videoPath,videoName);

					SharedPreferences.Editor ed = sp.edit();//获取编辑器   
					ed.putString("video_name", videoSaveName);   
					ed.commit();//提交修改
				}else{
					File f = new File(videoPath);
					// Copies again if the file was deleted since an earlier run.
					if(!f.exists())
					{ 
						saveFile(ctx,videoPath,videoName);
					}
					videoSaveName = sp.getString("video_name", "");
				}
			} catch (Exception e) {
				Log.i("create apk  ",e.getMessage());
			}
		}
	}
	/**
	 * Supplies one ImageView per resIds entry, three in all, each built fresh on every getView
	 * call.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		int mGalleryItemBackground;

		public ImageAdapter(Context context) {
			mContext = context;

			TypedArray typedArray = obtainStyledAttributes(R.styleable.Gallery);
			// Falls back to 0 when the theme lacks galleryItemBackground; the TypedArray must be
			// recycled after reading.
			mGalleryItemBackground = typedArray.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
			typedArray.recycle();
		}
		// ---returns the number of images---
		public int getCount() {
			return resIds.length;
		}

		// ---returns the ID of an item---
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		// ---returns an ImageView view---
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(mContext);
			imageView.setImageResource(resIds[position]);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Fixed size of 200 by 268 pixels, with FIT_XY stretching the image to fill it.
			imageView.setLayoutParams(new Gallery.LayoutParams(200, 268));
			imageView.setBackgroundResource(mGalleryItemBackground);
			return imageView;
		}
	}
}

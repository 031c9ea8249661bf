/*
 * Two static helpers: one creates a directory and its parents only when it is missing, the other
 * hands an apk file to the system package installer through a view intent.
 */
package com.nd.android.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class Util {
	/**
	 * 目录不存在时创建它及其上级目录
	 * @param path 目录
	 */
	public static void checkMkdirs(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * 交给系统安装程序安装apk
	 * @param ctx 上下文，可以不是Activity
	 * @param file apk文件
	 */
	public static void installApplication(Context ctx, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// The new-task flag is what lets a non-Activity context start the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}

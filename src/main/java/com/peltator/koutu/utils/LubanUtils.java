/*
 * Runs Luban compression on one image path into targetDir and reports the outcome through the
 * given listener.
 */
package com.peltator.koutu.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class LubanUtils {
	public static void compressBitmap(Context context, String path, int ignoreBy, String targetDir, OnCompressListener listener){
		// getTotalSpace gives the size of the partition holding the file, not the size of the file
		// itself.
		Log.i("Luban", ""+new File(path).getTotalSpace());
		Luban.with(context)
	    .load(path).ignoreBy(ignoreBy)
	        .setTargetDir(targetDir)
	        .filter(new CompressionPredicate() {
	          @Override
	          public boolean apply(String path) {
	            // Empty paths and GIFs (matched by a case-insensitive ".gif" suffix) are left
	            // uncompressed.
	            return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
	          }
	        })
	        .setCompressListener(listener).launch();
	}
}

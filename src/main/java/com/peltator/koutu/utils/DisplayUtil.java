package com.peltator.koutu.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {
	/**
	 * The metrics of the screen the app is shown on, in pixels.
	 */
	public static DisplayMetrics screenSize(Context context){
		return context.getResources().getDisplayMetrics();
	}
	public static int getScreenWidth(Context context){
		return screenSize(context).widthPixels;
	}
	/**
	 * Rounds to the nearest pixel, so 100dp at density 2.75 gives 275 px.
	 */
	public static int dip2px(Context context, float dpValue){
		return (int) (dpValue * screenSize(context).density + 0.5f);
	}
}

/*
 * Builds and starts an Android share intent, either aimed straight at a known app's activity or
 * sent through the system chooser. A ShareConfig builder gathers the target platform, text, file
 * type and file URIs. Its launch method copies them into this class's static fields and calls
 * shareImage, which reads those fields, so each launch overwrites the values of the one before.
 * shareImage uses getComponentName to pick the target, and getComponentName uses isInstalled to
 * check that the target's package is present.
 */
package com.peltator.koutu.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class LocalShareHelper {

    /**
     * Platform codes are chosen through ShareConfig.to. A code of 0 means none was set and makes
     * shareImage do nothing, and SYSTEMSHARE has no fixed target, so it opens the chooser.
     */
    public static final int WECHAT = 1;
    public static final int WECHAT_TIMELINE = 2;
    public static final int QQ = 3;
    public static final int QZONE = 4;
    public static final int SINA = 5;
    public static final int INSTAGRAM = 6;
    public static final int FACEBOOK = 7;
    public static final int WHATSAPP = 8;
    public static final int TWITTER = 9;
    public static final int GMAIL = 10;
    public static final int SYSTEMSHARE = 11;
    
    /**
     * Source-retention marker used on the platform parameter of ShareConfig.to; it is discarded at
     * compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Platform {
    }

    /**
     * Share state written by ShareConfig.launch and read by shareImage; picUris is null for a
     * text-only share.
     */
    private static ArrayList<Uri> picUris;
    private static String contentTitle;
    private static String contentDesc;
    private static String fileType;
    private static String appName;

    /**
     * Holds one of the platform codes above, or 0 before any launch.
     */
    private static int platform;

    /**
     * 获取应用的component
     *
     * @param context 上下文
     * @return component
     */
    private static ComponentName getComponentName(Context context) {
        // Each known platform maps to a fixed package and activity, returned only if that package
        // is installed. SYSTEMSHARE and unknown codes fall to default and give null.
        ComponentName componentName = null;
        switch (platform) {
            case WECHAT:
                componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                if (!isInstalled(context, "com.tencent.mm")) {
                    return null;
                }
                break;
            case WECHAT_TIMELINE:
                componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                if (!isInstalled(context, "com.tencent.mm")) {
                    return null;
                }
                break;
            case QZONE:
                componentName = new ComponentName("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity");
                if (!isInstalled(context, "com.qzone")) {
                    return null;
                }
                break;
            case QQ:
                componentName = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                if (!isInstalled(context, "com.tencent.mobileqq")) {
                    return null;
                }
                break;
            case FACEBOOK:
            	componentName = new ComponentName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
            	if (!isInstalled(context, "com.facebook.katana")) {
                    return null;
                }
            	break;
            case TWITTER:
            	componentName = new ComponentName("com.twitter.android", "com.twitter.composer.ComposerShareActivity");
            	if (!isInstalled(context, "com.twitter.android")) {
                    return null;
                }
            	break;
            case SINA:
            	componentName = new ComponentName("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity");
            	if (!isInstalled(context, "com.sina.weibo")) {
                    return null;
                }
            	break;
            case INSTAGRAM:
            	componentName = new ComponentName("com.instagram.android", "com.instagram.share.common.ShareHandlerActivity");
            	if (!isInstalled(context, "com.instagram.android")) {
                    return null;
                }
            	break;
            case WHATSAPP:
            	componentName = new ComponentName("com.whatsapp","com.whatsapp.ContactPicker");
            	if (!isInstalled(context, "com.whatsapp")) {
                    return null;
                }
            	break;
            case GMAIL:
            	componentName = new ComponentName("com.google.android.gm","com.google.android.gm.ComposeActivityGmailExternal");
            	if (!isInstalled(context, "com.google.android.gm")) {
                    return null;
                }
            	break;
            default:
                break;
        }
        return componentName;
    }

    /**
     * 是否为分享纯文本
     *
     * @return true-纯文本 false-分享文件
     */
    private static boolean isSimpleText() {
        // Null only when the last launch had an empty URI list, or before any launch.
        return picUris == null;
    }

    /**
     * 是否为分享单个文件
     *
     * @return true-是 false-多文件
     */
    private static boolean isSingleFile() {
        return picUris != null && picUris.size() == 1;
    }

    /**
     * 分享图片
     *
     * @param context 上下文
     */
    public static void shareImage(Context context) {
        if (context == null) return;
        if (platform == 0) return;
        Intent intent = new Intent();
        ComponentName componentName = getComponentName(context);
        // A null component stops here for every platform except SYSTEMSHARE, so only SYSTEMSHARE
        // reaches the chooser branch below.
        if (componentName == null && platform != SYSTEMSHARE) {
            Log.i("LocalShareHelper", "应用未安装");
            return;
        }
        // For Weibo, the package is also set on the intent in addition to the component.
        if(platform == SINA){
        	intent.setPackage("com.sina.weibo");
        }
        intent.addCategory("android.intent.category.DEFAULT");
        if (isSimpleText()) {
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/*");
            if(contentTitle!=null){
            	intent.putExtra(Intent.EXTRA_TITLE, contentTitle);
            }
            if(contentDesc!=null){
            	intent.putExtra(Intent.EXTRA_TEXT, contentDesc);  
            	// The description goes into both the standard EXTRA_TEXT and a custom
            	// "Kdescription" extra.
            	intent.putExtra("Kdescription",contentDesc);
            }
        } else {
            if(fileType!=null){
            	intent.setType(fileType);
            }else{
            	intent.setType("*/*");
            }
            // A single URI goes as one EXTRA_STREAM with ACTION_SEND; two or more go as a list
            // with ACTION_SEND_MULTIPLE.
            if (isSingleFile()) {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM,  picUris.get(0));
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, picUris);
            }
        }
        // NEW_TASK allows starting from a non-Activity context, so the chooser carries it too.
        // READ_URI_PERMISSION lets the receiving app open content URIs.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (componentName != null) {
            intent.setComponent(componentName);
            context.startActivity(intent);
        } else {
            context.startActivity(Intent.createChooser(intent, "分享到").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

    }


    /**
     * Fluent builder in which each setter stores one value and returns this; nothing reaches
     * LocalShareHelper until launch.
     */
    public static class ShareConfig{
    	private Context context = null;
		private String appName = null;
	    /**
	     * Starts as an empty list, so addImageUri works without setPicUris. setPicUris replaces
	     * the list, and later addImageUri calls add to the list passed in.
	     */
	    private ArrayList<Uri> picUris = new ArrayList<Uri>();
	    private String fileType = null;
	    private String contentDesc = null;
	    private String contentTitle = null;
	    /**
	     * Stays 0 unless to is called, and in that case shareImage returns without doing anything.
	     */
	    private int platform = 0;
    	public ShareConfig from(Context context){
    		this.context = context;
    		return this;
    	}
    	public ShareConfig to(@LocalShareHelper.Platform int platform){
    		this.platform = platform;
    		return this;
    	}
    	public ShareConfig setContentDesc(String desc){
    		this.contentDesc = desc;
    		return this;
    	}
    	public ShareConfig setContentTitle(String title){
    		this.contentTitle = title;
    		return this;
    	}
    	public ShareConfig setPicUris(ArrayList<Uri> uris){
    		this.picUris = uris;
    		return this;
    	}
    	public ShareConfig setAppName(String appName){
    		this.appName = appName;
    		return this;
    	}
    	public ShareConfig addImageUri(Uri uri){
    		this.picUris.add(uri);
    		return this;
    	}
    	public ShareConfig setFileType(String fileType){
    		this.fileType = fileType;
    		return this;
    	}
    	/**
    	 * Call this last, after from has set a context; a null context makes shareImage return
    	 * silently.
    	 */
    	public void launch(){
    		LocalShareHelper.appName = appName;
    		LocalShareHelper.contentTitle = contentTitle;
    		LocalShareHelper.platform = platform;
    		LocalShareHelper.contentDesc = contentDesc;
    		// An empty list shares text only, whatever an earlier launch set.
    		if(picUris.size()>0){
    			LocalShareHelper.picUris = picUris;
    		}else{
    			LocalShareHelper.picUris = null;
    		}
    		LocalShareHelper.fileType = fileType;
    		shareImage(context);
    	}
    }
    /**
     * Each call returns a fresh builder, so values never carry over between builders.
     */
    public static ShareConfig getBuilder(){
    	return new ShareConfig();
    }


    /**
     * 是否安装
     *
     * @param context 上下文
     * @param packageName 应用包名
     * @return true-已安装 false-未安装
     */
    private static boolean isInstalled(Context context, String packageName) {
        // Scans every installed package's name in turn for an exact match; a null list counts as
        // not installed.
        List<PackageInfo> pinfo = context.getPackageManager()
                .getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

}

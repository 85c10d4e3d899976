/*
 * Keeps an undo/redo history of bitmaps as numbered PNG files in an undo folder under
 * App.mAppPath. One shared instance tracks the current step and how many steps are valid.
 */
package com.peltator.koutu.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltator.koutu.App;

import java.io.File;

public class ImageUndoManager {
	private int currentStep = -1;
	private int totalStep = 0;
	private String path;
	private static ImageUndoManager _instance;
	public static ImageUndoManager sharedManager(){
		if(_instance==null){
			_instance = new ImageUndoManager();
		}
		return _instance;
	}
	public void addStep(Bitmap b){
		currentStep ++;
		// Adding after an undo drops the redo tail: from step 2 of 3, undoing to 1 and then adding
		// gives current 2 and total 3, and 2.png is overwritten.
		totalStep = currentStep+1;
		String path = App.mAppPath+"undo/";
		if(!new File(path).exists()){
			new File(path).mkdirs();
		}
		String stepPath = path+currentStep+".png";
		if(new File(stepPath).exists()){
			new File(stepPath).delete();
		}
		FileHelper.writeImageToPath(b, stepPath);
	}
	public boolean canRedo(){
		return currentStep < totalStep-1;
	}
	public boolean canUndo(){
		// Step 0 is the first image added, and undo can't go back past it.
		return currentStep > 0;
	}
	public void clear(){
		totalStep = 0;
		currentStep = -1;
		path = App.mAppPath+"undo";
		FileHelper.deleteDir(new File(path));
	}
	public Bitmap redo(){
		if(canRedo()){
			currentStep++;
			path = App.mAppPath+"undo/";
			return BitmapFactory.decodeFile(path+currentStep+".png");
		}
		return null;
	}
	public Bitmap undo(){
		if(canUndo()){
			currentStep--;
			path = App.mAppPath+"undo/";
			return BitmapFactory.decodeFile(path+currentStep+".png");	
		}
		return null;
	}
}

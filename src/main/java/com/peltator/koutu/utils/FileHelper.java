/*
 * Writes bitmaps to files at quality 100 and deletes files or directory trees. Both writers report
 * an I/O error by printing the stack trace and returning false rather than throwing.
 */
package com.peltator.koutu.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {
	public static boolean writeImageToPath(Bitmap img,String path, Bitmap.CompressFormat format){
		File file = new File(path);
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			img.compress(format, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	public static boolean writeImageToPath(Bitmap img,String path){
		File file = new File(path);
		if(file.exists()){
			deleteFile(file);
		}
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			// The format is chosen by a case-insensitive search for "PNG" anywhere in the path, so
			// a path like "png/a.jpg" also yields PNG.
			if(file.getPath().toUpperCase().contains("PNG")){
				img.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			}else{
				img.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			}
			fileOutputStream.flush();
			fileOutputStream.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	public static boolean deleteFile(File file){
		if(file.exists()){
			file.delete();
		}
		// Returns true whether or not the file existed or the delete succeeded.
		return true;
	}
	public static boolean deleteDir(File dir) {
        // Children are removed depth-first, so each directory is empty when its own delete runs;
        // the first failure stops the walk and returns false.
        if (dir.isDirectory() && dir.list() != null) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}

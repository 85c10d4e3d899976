/*
 * Decodes image files into bitmaps and reshapes them in three ways: shrinking the encoded size by
 * stepping down JPEG quality, cropping a square and encoding it as JPEG bytes, or turning a photo
 * upright from its EXIF orientation tag. Each method is static and stands alone, and exifToDegrees
 * only serves getOrientationBitmap.
 */
package com.peltator.koutu.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class CameraOrientationHelper {

    public static Bitmap resizeImage(String path, int limit) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The first attempt is a lossless PNG; if its bytes already fit within limit, the loop is
        // skipped and the PNG is decoded back.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // 逐步降低 JPEG 质量，直到编码大小不超过 limit
        int options = 100;
        // Quality goes 100, 90, and so on down to 20: after encoding at 20, options becomes 10 and
        // the loop ends, so an image still above limit comes back at quality 20.
        while (baos.toByteArray().length > limit
                && options != 10) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options = options - 10;
        }
        return BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
    }
    
    public static byte[] bitmapCompress(Bitmap original,boolean isRecycle) {
        Bitmap bitmap;
        int d;
        try {
            // The side of the square is the shorter edge; an 800x600 bitmap gives d=600, and the
            // identical src and dst rectangles keep its top-left 600x600 area unscaled.
            d = original.getHeight() > original.getWidth()?original.getWidth():original.getHeight();
        } catch (Exception e) {
            d = original.getHeight() > original.getWidth()?original.getWidth():original.getHeight();
        }
        bitmap = Bitmap.createBitmap(d,d, Bitmap.Config.RGB_565);


        Canvas canvas = new Canvas(bitmap);
        Rect src = new Rect(0, 0, d, d);
        Rect dst = new Rect(0, 0, d, d);
        canvas.drawBitmap(original, src, dst, null);
        if(isRecycle){
            original.recycle();
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] fileBytes;
        // Recycling before toByteArray works because the JPEG bytes already sit in baos.
        bitmap.recycle();
        fileBytes = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {

        }
        return fileBytes;
    }
    
    public static Bitmap getOrientationBitmap(String path){
    	File photoFile = new File(path);
    	Bitmap bitmap = BitmapFactory.decodeFile(path);
    	try {
            ExifInterface exif = new ExifInterface(photoFile.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int angle = exifToDegrees(orientation);

            Matrix matrix = new Matrix();
            if (orientation != 0f) {
                matrix.preRotate(angle);
            }

            return Bitmap
                    .createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            Log.e("ContentValues", "Failed to get Exif data", e);
            return null;
        }
    }

    private static int exifToDegrees(int exifOrientation) {
        // Only the three plain rotations map to an angle; normal and mirrored orientations all
        // give 0.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }
}

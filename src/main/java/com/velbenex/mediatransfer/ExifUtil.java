/*
 * Turns a bitmap upright from its file's EXIF orientation tag using a Matrix. An unreadable tag or
 * a normal orientation returns the input unchanged.
 */
package com.velbenex.mediatransfer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ExifUtil {

	/**
	 * Gira o voltea el bitmap según la orientación EXIF del archivo; sin orientación devuelve el
	 * mismo bitmap.
	 */
	public static Bitmap rotateBitmap(String path, Bitmap bitmap) {
		int orientacion;
		try {
			orientacion = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		switch (orientacion) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix.setScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			matrix.setScale(1, -1);
			break;
		// Transpose and transverse are a quarter turn followed by a horizontal mirror; postScale
		// applies the mirror after the rotation.
		case ExifInterface.ORIENTATION_TRANSPOSE:
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			matrix.setRotate(-90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.setRotate(-90);
			break;
		default:
			return bitmap;
		}
		// Returns a new bitmap with filtering on; the input bitmap is left as it was.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}

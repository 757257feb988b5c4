/*
 * Corrects the orientation of a photo file from its EXIF tag, shrinks it to fit 800 pixels and
 * writes it back as JPEG. rotateBitmapByDegree gets the angle from getBitmapDegree and first reads
 * only the dimensions to pick a scale. It then decodes the full image and applies rotation and
 * scale in one createBitmap call.
 */
package com.elveria.jzfenxiao.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImgUtils {

	/**
	 * 旋转图片，使图片保持正确的方向，缩放后覆盖原文件。
	 * 
	 * @param pathString
	 *            图片路径
	 * @return Bitmap 旋转后的图片
	 */
	public static Bitmap rotateBitmapByDegree(String pathString) {
		return rotateBitmapByDegree(pathString, null);
	}

	/**
	 * 旋转图片，使图片保持正确的方向，缩放后保存。
	 * 
	 * @param pathString
	 *            图片路径
	 * @param newPath
	 *            保存路径，为空时覆盖原文件
	 * @return Bitmap 旋转后的图片
	 */
	public static Bitmap rotateBitmapByDegree(String pathString , String newPath) {

		int degree = getBitmapDegree(pathString);
		Bitmap returnBm = null;

		// 根据图片的方向，旋转图片
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);

		FileOutputStream fos = null;

		BitmapFactory.Options op = new BitmapFactory.Options();
		// inJustDecodeBounds如果设置为true,仅仅返回图片实际的宽和高,宽和高是赋值给opts.outWidth,
		// opts.outHeight;
		op.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(pathString, op);

		op.inJustDecodeBounds = false;
		op.inDither = true;
		op.inPreferredConfig = Bitmap.Config.RGB_565;

		float w = op.outWidth;// 拿到图片的宽和高
		float h = op.outHeight;

		float hh = 800f;// 最大高度
		float ww = 800f;// 最大宽度
		float be = 1;// be=1表示不缩放
		// Only the longer side is limited. For example, 1600x1200 gives be = 0.5 and an 800x600
		// result before rotation, while a square image of any size keeps be = 1.
		if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = ww / w;
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = hh / h;
		}
		if (be <= 0)
			be = 1;

		File file = new File(pathString);

		fos = null;
		try {
			FileInputStream fs = new FileInputStream(file);

			// Decoded at full resolution in RGB_565; no subsampling is requested, so only the
			// matrix shrinks the image.
			bitmap = BitmapFactory.decodeStream(fs, null, op);
			fs.close();

			matrix.postScale(be, be);
			returnBm = Bitmap.createBitmap(bitmap, 0, 0, (int) w, (int) h,
					matrix, true);

			// Output goes to newPath when it is non-empty, otherwise over the source file, as JPEG
			// at quality 100.
			String s = StringUtils.isObjectNotEmpty(newPath)?newPath:pathString; 
			
			fos = new FileOutputStream(s);
			if (returnBm != null)
				returnBm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e1) {
			}
		}

		// On failure, the unrotated decode (possibly null) is returned instead. createBitmap can
		// return its source unchanged, so the source is recycled only when a distinct bitmap was
		// made.
		if (returnBm == null) {
			returnBm = bitmap;
		}
		if (bitmap != returnBm) {
			bitmap.recycle();
		}

		return returnBm;
	}

	/**
	 * 读取图片的旋转的角度
	 * 
	 * @param path
	 *            图片绝对路径
	 * @return 图片的旋转角度
	 */
	private static int getBitmapDegree(String path) {
		int degree = 0;
		try {
			// 从指定路径下读取图片，并获取其EXIF信息
			ExifInterface exifInterface = new ExifInterface(path);
			// 获取图片的旋转信息
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Flipped or transposed orientations fall through and yield 0, as does a read error.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
}

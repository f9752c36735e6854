package com.telrotia.GelApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps objects and pictures in the app's private files, each under exactly its key, so callers
 * can test for one with getFileStreamPath(key).
 */
public final class InternalStorage {

	private InternalStorage() {}

	public static void writeObject(Context context, String key, Object object) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
		try {
			oos.writeObject(object);
		} finally {
			oos.close();
		}
	}

	public static Object readObject(Context context, String key) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(context.openFileInput(key));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	public static void deleteObject(Context context, String key) {
		context.deleteFile(key);
	}

	// Pictures are kept as PNG, which is lossless, so each step reads back the pixels the one
	// before it wrote.
	public static void writeBitmap(Context context, String key, Bitmap bitmap) throws IOException {
		FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			fos.close();
		}
	}

	public static Bitmap readBitmap(Context context, String key) throws IOException, ClassNotFoundException {
		FileInputStream fis = context.openFileInput(key);
		try {
			return BitmapFactory.decodeStream(fis);
		} finally {
			fis.close();
		}
	}
}

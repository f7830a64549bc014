/*
 * Stand-in for the device's media provider (a host service, not rebuilt), registered by a run
 * under "media" in place of Robolectric's fake. It answers the external images and video tables
 * from the files under external storage, picked by extension, with the columns _id (stable per
 * file), _data, bucket_display_name, _display_name, datetaken and duration (from
 * MediaMetadataRetriever, null when unknown). Each query loads the files into an in-memory table
 * and runs the caller's selection and sort on it; delete removes the matching files. A thumbnail
 * request (openTypedAssetFile, from ContentResolver.loadThumbnail) gets an image's own file, which
 * the framework decodes and reduces; a video has none, as on a phone that can't read its frame.
 */
package com.velbenex.mediatransfer.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
	private static final String[] IMAGENES = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
	private static final String[] VIDEOS = {"mp4", "3gp", "mkv", "webm", "mov", "avi"};

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE files (_id INTEGER, _data TEXT, bucket_display_name TEXT, _display_name TEXT, datetaken INTEGER, duration INTEGER)");
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		db.delete("files", null, null);
		boolean video = uri.getPathSegments().contains("video");
		recorre(Environment.getExternalStorageDirectory(), video ? VIDEOS : IMAGENES, video);
		Cursor c = db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
		c.getCount();	// llena el cursor antes de que otra consulta cambie la tabla
		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Cursor c = query(uri, new String[]{"_data"}, selection, selectionArgs, null);
		int borrados = 0;
		while (c.moveToNext()) {
			if (new File(c.getString(0)).delete())
				borrados++;
		}
		c.close();
		return borrados;
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		if (!uri.getPathSegments().contains("images"))
			throw new FileNotFoundException(uri.toString());
		Cursor c = query(uri, new String[]{"_data"}, "_id = ?", new String[]{uri.getLastPathSegment()}, null);
		String ruta = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (ruta == null)
			throw new FileNotFoundException(uri.toString());
		return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(ruta), ParcelFileDescriptor.MODE_READ_ONLY),
				0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	private void recorre(File carpeta, String[] extensiones, boolean video) {
		File[] archivos = carpeta.listFiles();
		if (archivos == null)
			return;
		for (File f : archivos) {
			if (f.getName().startsWith("."))
				continue;
			if (f.isDirectory()) {
				recorre(f, extensiones, video);
				continue;
			}
			String nombre = f.getName().toLowerCase();
			for (String ext : extensiones) {
				if (nombre.endsWith("." + ext)) {
					ContentValues v = new ContentValues();
					v.put("_id", f.getAbsolutePath().hashCode() & 0x7fffffff);
					v.put("_data", f.getAbsolutePath());
					v.put("bucket_display_name", carpeta.getName());
					v.put("_display_name", f.getName());
					v.put("datetaken", f.lastModified());
					if (video)
						v.put("duration", duracion(f));
					db.insert("files", null, v);
					break;
				}
			}
		}
	}

	private static Long duracion(File f) {
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		try {
			r.setDataSource(f.getAbsolutePath());
			String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return d == null ? null : Long.valueOf(d);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				r.release();
			} catch (Exception e) {
				// nada que liberar
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

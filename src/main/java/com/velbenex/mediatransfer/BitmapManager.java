/*
 * Loads gallery thumbnails for list rows on a shared two-thread pool and posts each result back
 * through a Handler on the main looper. fetchBitmap answers from an LRU cache keyed by path when
 * it can. Otherwise it queues a load that tries the MediaStore thumbnail, then (for images only) a
 * scaled decode by decodifica, then the photo or video placeholder. Placeholders are never cached,
 * so they are retried on the next call.
 */
package com.velbenex.mediatransfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Carga las miniaturas de la galería fuera del hilo principal y guarda las últimas por ruta.
 */
public class BitmapManager {
	private static final int TAM_MINI = 128;
	private final Map<String, Bitmap> cache;
	private static final ExecutorService pool = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public BitmapManager(final int count) {
		// With access order (third argument true), get() moves an entry to the end, so
		// removeEldestEntry drops the least recently used path once size exceeds count. It is
		// synchronized because pool threads put while the main thread gets.
		cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				return size() > count;
			}
		});
	}

	/**
	 * Pone la miniatura en holder.imageview: la de MediaStore, si no la imagen reducida, si no el
	 * marcador de foto o vídeo (holder.noBitmap). Una respuesta tardía no se pone si el holder ya
	 * muestra otro elemento (holder.id).
	 */
	public void fetchBitmap(final Context context, final String path, final ViewHolder holder) {
		Bitmap bmp = cache.get(path);
		if (bmp != null) {
			holder.noBitmap = false;
			holder.imageview.setImageBitmap(bmp);
			return;
		}
		holder.imageview.setImageBitmap(null);
		// id and tipo are copied now because the holder can be recycled for another row before the
		// load ends. The posted check compares this copy with the holder's current id.
		final int id = holder.id;
		final int tipo = holder.tipo;
		pool.execute(new Runnable() {
			public void run() {
				boolean sinBitmap = false;
				Bitmap bmp = tipo == 0
						? MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null)
						: MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null);
				if (bmp == null && tipo == 0) {
					bmp = decodifica(path);
				}
				if (bmp == null) {
					sinBitmap = true;
					bmp = BitmapFactory.decodeResource(context.getResources(), tipo == 0 ? R.drawable.no_photo : R.drawable.no_video);
				} else {
					cache.put(path, bmp);
				}
				final Bitmap resultado = bmp;
				final boolean vacio = sinBitmap;
				handler.post(new Runnable() {
					public void run() {
						if (holder.id == id) {
							holder.noBitmap = vacio;
							holder.imageview.setImageBitmap(resultado);
						}
					}
				});
			}
		});
	}

	private static Bitmap decodifica(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int escala = 1;
		// Doubles the sample size while both halved sides stay at least TAM_MINI. For 1000x800,
		// the scale goes to 2 (500x400), then 4 (250x200), and stops before 8 (125x100). If the
		// size could not be read, the scale stays 1 and decodeFile returns null.
		while (o.outWidth / (escala * 2) >= TAM_MINI && o.outHeight / (escala * 2) >= TAM_MINI) {
			escala *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = escala;
		Bitmap bmp = BitmapFactory.decodeFile(path, o2);
		return bmp == null ? null : ExifUtil.rotateBitmap(path, bmp);
	}
}

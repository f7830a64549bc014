package com.velbenex.mediatransfer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copias reducidas de imágenes, escritas en la carpeta dada.
 */
public class ImageResize {
	private final File carpeta;

	public ImageResize(File carpeta) {
		this.carpeta = carpeta;
	}

	/**
	 * Reduce la imagen para que su lado mayor no pase de maxSide, la pone derecha según su EXIF y
	 * la escribe en la carpeta.
	 *
	 * @param reutiliza true: la copia se nombra por origen y tamaño, y si ya existe una más nueva
	 *                  que el origen se devuelve sin rehacerla; false: se rehace con el nombre del
	 *                  origen.
	 * @return la copia, o null si la imagen no se puede leer
	 */
	public File resize(String path, float maxSide, boolean reutiliza) {
		if (path == null) {
			return null;
		}
		File origen = new File(path);
		String nombre = origen.getName();
		File destino = reutiliza
				? new File(carpeta, Integer.toHexString(path.hashCode()) + "_" + (int) maxSide + "_" + nombre)
				: new File(carpeta, nombre);
		if (reutiliza && destino.exists() && destino.lastModified() >= origen.lastModified()) {
			return destino;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			return null;
		}
		// submuestreo en potencias de 2 mientras siga sobrando, luego escala exacta
		int escala = 1;
		while (Math.max(o.outWidth, o.outHeight) / (escala * 2) >= maxSide) {
			escala *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = escala;
		Bitmap bmp = BitmapFactory.decodeFile(path, o2);
		if (bmp == null) {
			return null;
		}
		float factor = maxSide / Math.max(bmp.getWidth(), bmp.getHeight());
		if (factor < 1) {
			bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * factor)),
					Math.max(1, Math.round(bmp.getHeight() * factor)), true);
		}
		bmp = ExifUtil.rotateBitmap(path, bmp);
		Bitmap.CompressFormat formato = nombre.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		try {
			FileOutputStream out = new FileOutputStream(destino);
			try {
				bmp.compress(formato, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return destino;
	}
}

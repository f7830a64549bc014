/*
 * Packs a fixed list of file paths into one zip, each entry named by its bare file name, copying
 * in 8 KB chunks. Optional progress shows the item number and a percentage, then 100 after the
 * stream closes. Any IOException, including ZipOutputStream's rejection of a repeated entry name,
 * stops the loop and is only printed.
 */
package com.velbenex.mediatransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Escribe los archivos en un zip, cada uno con su nombre, informando del avance.
 */
public class CompressZip {
	private static final int BUFFER = 8192;
	private final String[] archivos;
	private final String rutaZip;
	private final progressView progress;

	public CompressZip(String[] archivos, String rutaZip, progressView progress) {
		this.archivos = archivos;
		this.rutaZip = rutaZip;
		this.progress = progress;
	}

	/**
	 * @param mediano true cuando las entradas son copias reducidas temporales: se borran al
	 *                entrar en el zip
	 */
	public void zip(boolean mediano) {
		byte[] data = new byte[BUFFER];
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(rutaZip));
			try {
				for (int i = 0; i < archivos.length; i++) {
					if (progress != null) {
						progress.setTextonum(i + 1, archivos.length);
						// Progress is taken before file i is copied. With 4 files it shows 0, 25,
						// 50 and 75, and the 100 comes after the close.
						progress.actualizaProgreso((int) ((float) i / archivos.length * 100.0f));
					}
					File archivo = new File(archivos[i]);
					out.putNextEntry(new ZipEntry(archivo.getName()));
					InputStream in = new FileInputStream(archivo);
					try {
						int count;
						while ((count = in.read(data, 0, BUFFER)) != -1) {
							out.write(data, 0, count);
						}
					} finally {
						in.close();
					}
					out.closeEntry();
					if (mediano) {
						// Deletion happens only after the entry has been fully written and closed.
						archivo.delete();
					}
				}
			} finally {
				out.close();
			}
			if (progress != null) {
				progress.actualizaProgreso(100);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

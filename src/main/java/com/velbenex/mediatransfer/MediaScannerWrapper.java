package com.velbenex.mediatransfer;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.util.List;

/**
 * Pide al escáner de medios de Android que añada los archivos a la galería.
 */
public class MediaScannerWrapper {
	private final Context context;
	private final List<String> rutas;

	public MediaScannerWrapper(Context context, List<String> rutas) {
		this.context = context;
		this.rutas = rutas;
	}

	public void scan() {
		MediaScannerConnection.scanFile(context, rutas.toArray(new String[rutas.size()]), null, null);
	}
}

package com.velbenex.mediatransfer;

/**
 * Un álbum: su nombre visible y la carpeta donde están sus archivos.
 */
public class LibraryElem {
	private final String nombre;
	private final String ruta;

	public LibraryElem(String nombre, String ruta) {
		this.nombre = nombre;
		this.ruta = ruta;
	}

	public String nombre() {
		return nombre;
	}

	public String ruta() {
		return ruta;
	}
}

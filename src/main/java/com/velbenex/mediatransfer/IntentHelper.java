package com.velbenex.mediatransfer;

import java.util.HashMap;
import java.util.Map;

/**
 * Pasa objetos a las actividades por clave. Leer no borra: la misma clave se lee varias veces.
 */
public class IntentHelper {
	private static final Map<String, Object> objetos = new HashMap<String, Object>();

	public static synchronized void addObjectForKey(Object object, String key) {
		objetos.put(key, object);
	}

	public static synchronized Object getObjectForKey(String key) {
		return objetos.get(key);
	}
}

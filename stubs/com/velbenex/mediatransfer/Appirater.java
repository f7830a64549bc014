/*
 * Stand-in for the Appirater rating prompt (outside code that no registry serves). It counts the
 * app's launches in preferences and, from the tenth one, offers once to rate the app through its
 * market link.
 */
package com.velbenex.mediatransfer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class Appirater {
	private static final int LANZAMIENTOS = 10;

	public static void appLaunched(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("appirater", Context.MODE_PRIVATE);
		int veces = prefs.getInt("launches", 0) + 1;
		boolean preguntado = prefs.getBoolean("asked", false);
		prefs.edit().putInt("launches", veces).putBoolean("asked", preguntado || veces >= LANZAMIENTOS).commit();
		if (preguntado || veces < LANZAMIENTOS)
			return;
		new AlertDialog.Builder(context)
				.setMessage("Do you enjoy " + context.getString(R.string.app_name) + "? Please rate it.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + context.getPackageName())));
						} catch (ActivityNotFoundException e) {
							// sin tienda en el teléfono no se abre nada
						}
					}
				})
				.setNegativeButton("No, thanks", null).show();
	}
}

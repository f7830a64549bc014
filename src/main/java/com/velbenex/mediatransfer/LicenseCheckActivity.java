package com.velbenex.mediatransfer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Base de la actividad principal: comprueba la licencia con Google Play. Si se rechaza, muestra
 * un aviso cuyo único botón cierra la aplicación.
 */
public class LicenseCheckActivity extends AppCompatActivity {

	private static final String BASE64_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

	private LicenseChecker checker;

	/**
	 * Lanza la comprobación; la respuesta llega después en el hilo principal.
	 */
	public void comprueba() {
		checker = new LicenseChecker(this, BASE64_PUBLIC_KEY);
		checker.checkAccess(new LicenseCheckerCallback() {
			public void allow(int reason) {
			}

			public void dontAllow(int reason) {
				if (isFinishing()) {
					return;
				}
				new AlertDialog.Builder(LicenseCheckActivity.this)
						.setTitle(getString(R.string.app_name))
						.setMessage(getString(R.string.NOTLICENSED))
						.setCancelable(false)
						.setNeutralButton(getString(R.string.CLOSE), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (checker != null) {
			checker.onDestroy();
		}
	}
}

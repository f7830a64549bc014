package com.velbenex.mediatransfer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Muestra el extra "link": una dirección con esquema tal cual, si no la página de assets con ese
 * nombre.
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpview);
		String link = getIntent().getStringExtra("link");
		if (Uri.parse(link).getScheme() == null) {
			link = "file:///android_asset/" + link;
		}
		WebView web = findViewById(R.id.webhelp);
		web.loadUrl(link);
	}
}

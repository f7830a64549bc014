package com.velbenex.mediatransfer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lista de álbumes. Al pulsar uno abre su cuadrícula (galleryActivity); lo que esta devuelve
 * sustituye a las selecciones. Done en la cuadrícula (RESULT_FIRST_USER) devuelve las selecciones
 * al momento; Back o Up (RESULT_OK) vuelven a esta lista.
 */
public class GalleryListActivity extends Activity {

	private ArrayList<String> selectedImg;
	private ArrayList<String> selectedVideos;
	private MediatransferActivity media;
	/**
	 * true al salir a propósito (a la cuadrícula o de vuelta), para que onStop no detenga los
	 * servicios.
	 */
	private boolean saliendo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallerylist);
		Bundle bundle = getIntent().getExtras();
		selectedImg = bundle.getStringArrayList("selectimg");
		selectedVideos = bundle.getStringArrayList("selectvideo");
		media = (MediatransferActivity) IntentHelper.getObjectForKey("media");

		ListView lista = findViewById(R.id.listalbum);
		lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, media.albumshow));
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle extras = new Bundle();
				extras.putString("uri", media.getAlbumlist().get(position).ruta());
				extras.putStringArrayList("selectimg", selectedImg);
				extras.putStringArrayList("selectvideo", selectedVideos);
				Intent intent = new Intent(GalleryListActivity.this, galleryActivity.class);
				intent.putExtras(extras);
				saliendo = true;
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && data.getExtras() != null) {
			selectedImg = data.getStringArrayListExtra("selectimg");
			selectedVideos = data.getStringArrayListExtra("selectvideo");
		}
		if (resultCode == RESULT_FIRST_USER) {
			devuelve(RESULT_FIRST_USER);
		}
	}

	/**
	 * Devuelve las selecciones a quien abrió la lista y la cierra.
	 */
	private void devuelve(int codigo) {
		Intent intent = new Intent();
		intent.putExtra("selectimg", selectedImg);
		intent.putExtra("selectvideo", selectedVideos);
		setResult(codigo, intent);
		saliendo = true;
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			devuelve(RESULT_OK);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Salir de la app desde aquí (no a la cuadrícula ni de vuelta) detiene los servicios.
	 */
	@Override
	protected void onStop() {
		if (!saliendo) {
			media.detieneServicios();
		}
		saliendo = false;
		super.onStop();
	}
}

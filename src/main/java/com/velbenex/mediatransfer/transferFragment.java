/*
 * Device screen fragment. It lists discovered services from media.transfer.servicios, keeps the
 * transfer quality in the "mediashare" preferences under "qwifi", and shows the selection count on
 * the gallery button. Tapping a device row sends the selected images followed by the selected
 * videos to that service index. updateLista and updateGallery return early until onCreateView has
 * run, and media must be set before the view is created.
 */
package com.velbenex.mediatransfer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Pantalla de dispositivos: los equipos encontrados, la calidad guardada como "qwifi" y el botón
 * de selección. Pulsar un equipo le envía lo seleccionado.
 */
public class transferFragment extends Fragment {

	public MediatransferActivity media;				// Actividad principal
	public int quality=0;
	ArrayAdapter<String> adapter;
	Button selgal;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.transferview, container, false);
		ListView lista = view.findViewById(R.id.listdevices);
		// The adapter gets its own copy of servicios, so later changes reach it only through
		// updateLista.
		adapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1,
				new ArrayList<String>(media.transfer.servicios));
		lista.setAdapter(adapter);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// la línea de "Buscando"/"Sin Wi-Fi" no es un equipo
				if (position >= media.transfer.listService.size())
					return;
				if (media.selectedImages.size() + media.selectedVideos.size() == 0) {
					Toast.makeText(getActivity(), getString(R.string.STEXTEMPTY), Toast.LENGTH_LONG).show();
					return;
				}
				List<String> files = new ArrayList<String>(media.selectedImages);
				files.addAll(media.selectedVideos);
				media.transfer.sendfiles(files, position, quality);
			}
		});

		selgal = view.findViewById(R.id.btselimages);
		selgal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				media.webview.loadGallery(v.getContext());
			}
		});
		updateGallery();

		// 0 original, 1 mediana, 2 alta, como "qweb" en la pantalla web
		final SharedPreferences settings = view.getContext().getSharedPreferences("mediashare", Context.MODE_PRIVATE);
		// The default is 0 (original) when nothing is stored yet.
		quality = settings.getInt("qwifi", 0);
		RadioGroup grupo = view.findViewById(R.id.rgroupwifi);
		grupo.check(quality == 1 ? R.id.rtqmed : quality == 2 ? R.id.rtqhigh : R.id.rtqor);
		grupo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				quality = checkedId == R.id.rtqmed ? 1 : checkedId == R.id.rtqhigh ? 2 : 0;
				// commit writes synchronously, so the choice is saved before the handler returns.
				settings.edit().putInt("qwifi", quality).commit();
			}
		});
		return view;
	}

	/**
	 * Se llama desde los hilos de JmDNS: la lista se copia y se muestra en el hilo principal.
	 */
	public void updateLista() {
		final Activity activity = getActivity();
		// getActivity is null while the fragment is detached, and adapter is null before
		// onCreateView.
		if (activity == null || adapter == null)
			return;
		// The copy is taken on the calling thread, so the UI thread never reads the shared list.
		final List<String> copia = new ArrayList<String>(media.transfer.servicios);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adapter.clear();
				adapter.addAll(copia);
			}
		});
	}

	public void updateGallery() {
		// selgal is null until onCreateView has run, so an earlier call does nothing.
		if (selgal == null)
			return;
		if (media.selectedImages.size() > 0 || media.selectedVideos.size() > 0)
			selgal.setText(MessageFormat.format(getResources().getString(R.string.STEXT), media.selectedImages.size(), media.selectedVideos.size()));
		else
			selgal.setText(getResources().getString(R.string.STEXTEMPTY));
	}
}

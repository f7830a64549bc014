/*
 * Builds a screen where the user picks an album, chooses files through a gallery activity, sets a
 * quality and sees a web address. The album choice and the selected files live on the activity in
 * media, which must be set before the view is created; the fragment itself keeps only the quality,
 * saved under the "qweb" preference, and the host name. Opening the gallery first asks for storage
 * permission if it is not granted. The gallery result replaces the activity's selection lists and
 * refreshes the button labels here and on tranview. setHostname stores the name and posts a
 * message whose handler rewrites the address text.
 */
package com.velbenex.mediatransfer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.List;

public class WebFragment extends Fragment {

	public MediatransferActivity media;				// Actividad principal
	public int quality=0;
	String webhost="";
	static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 99;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {

        final View  view  = inflater.inflate(R.layout.webshareview, container, false);
        Log.d("servicio", "crea webview");
        // The adapter wraps this list, and onItemSelected indexes media.getAlbumlist() by the same
        // position, so the two lists must stay in the same order.
        final List<String> albumlist = media.albumshow;
        
        Spinner dropdown = view.findViewById(R.id.spinwebalbum);
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(view.getContext(),android.R.layout.simple_spinner_item,albumlist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dropdown.setAdapter(adapter);
		dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				List<LibraryElem> album=media.getAlbumlist();
				media.setSelected(album.get(position));
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}});
        
        // Runs after the adapter is set so that setSelection has items to choose from; the
        // selection goes through onItemSelected to media.setSelected.
        selectdefaultAlbum(view);
		Button selgal=view.findViewById(R.id.bwselimages);
		// MessageFormat fills STEXT with the image count, then the video count.
		if (media.selectedImages.size()>0 || media.selectedVideos.size()>0){
			selgal.setText(MessageFormat.format(getResources().getString(R.string.STEXT),media.selectedImages.size(),media.selectedVideos.size()));
		}else{
			selgal.setText(getResources().getString(R.string.STEXTEMPTY));
		}
        selgal.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				int hasReadStoragePermission = ContextCompat.checkSelfPermission(getContext(),
						Manifest.permission.READ_EXTERNAL_STORAGE);
				// Without permission the gallery is not opened here; onRequestPermissionsResult
				// opens it if the request with code 99 is granted.
				if (hasReadStoragePermission != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
							MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
				}
				else
					loadGallery(view.getContext());
			}});
        
      //carga la calidad guardada en los settings
      		Context context = view.getContext();
      		SharedPreferences settings =context.getSharedPreferences("mediashare", Context.MODE_PRIVATE);
      		// Stored values are 0, 1 or 2; any other value falls to the default and checks rwqor.
      		quality=settings.getInt("qweb", 0);
      		RadioGroup gqualityweb=view.findViewById(R.id.rgroupweb);
      		switch(quality){
      		
      		case 1:
      			gqualityweb.check(R.id.rwqmed);
      			break;
      		case 2:
      			gqualityweb.check(R.id.rwqhigh);
      			break;
      		default:
      			gqualityweb.check(R.id.rwqor);
      			break;
      			
      		}
      		gqualityweb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

      			public void onCheckedChanged(RadioGroup group, int checkedId) {
      				boolean checked=((RadioButton)group.findViewById(checkedId)).isChecked();
      				// Reset to 0 first, so rwqor, or any id not matched below, saves 0; rwqmed
      				// saves 1 and rwqhigh saves 2.
      				quality=0;
      				if (checked){
      					switch(checkedId){
      					case R.id.rwqmed:
      						quality=1;
      						break;
      					case R.id.rwqhigh:
      						quality=2;
      						break;
      					}
      					SharedPreferences settings = getActivity().getSharedPreferences("mediashare", Context.MODE_PRIVATE);
      					SharedPreferences.Editor editor=settings.edit();
      					editor.putInt("qweb", quality);
      					// commit writes the preference synchronously.
      					editor.commit();	
      				}
      				
      			}});
      		if (webhost!=null){
        		TextView text=view.findViewById(R.id.twebdir);
        		if (media.haywifi)
        			text.setText("http://"+webhost+":8080");
        		else
        			text.setText(getText(R.string.LNOWIFI));
        	}
      		
        return view;
	}
	
	public void loadGallery(Context context){

		// The gallery only opens when external storage is mounted; otherwise the user sees the
		// sderror toast.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		
			Bundle extras = new Bundle();
			IntentHelper.addObjectForKey(media, "media");
			media.muestraActivity=true;
			if (media.selectedImages!=null){	// si hay imagenes seleccionadas devuelve el array via parcel
				extras.putStringArrayList("selectimg", media.selectedImages);
			}
			if (media.selectedVideos!=null){	// devuelve tambien los videos via parcel
				extras.putStringArrayList("selectvideo", media.selectedVideos);
			}
			Intent intent = new Intent(getActivity(), GalleryListActivity.class);
			intent.putExtras(extras);
			// Request code 1 matches the check in onActivityResult.
			startActivityForResult(intent, 1);
		}
		else {
			Toast.makeText(media, media.getString(R.string.sderror),Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				loadGallery(getContext());

				// initLibrary runs only after permission is granted, just after the gallery is
				// launched.
				media.initLibrary();
			}
		}

	}
	/**
	 * Selects the album whose name equals the app name, or else the first one; an empty list
	 * leaves the spinner unchanged.
	 */
	public void selectdefaultAlbum(View v){
		String appname=getResources().getString(R.string.app_name);
		Boolean found=false;
		final List<String> albumlist = media.albumshow;	
		
		Spinner dropdown = v.findViewById(R.id.spinwebalbum);
		for(int item=0;item<albumlist.size();++item){
			if (albumlist.get(item).equals(appname)){
				dropdown.setSelection(item);
				found=true;
				break;
			}
		}
		// No encontro el album de la aplicacion
		if (!found && albumlist.size()>0){
			
			dropdown.setSelection(0);
		}
	}
	public void updateGallery(){
		// Looks the button up in the activity's view tree, so it is null and nothing changes when
		// this fragment's view is not attached.
		Button selgal=getActivity().findViewById(R.id.bwselimages);
		if (selgal != null){
			if (media.selectedImages.size()>0 || media.selectedVideos.size()>0){
				selgal.setText(MessageFormat.format(getResources().getString(R.string.STEXT),media.selectedImages.size(),media.selectedVideos.size()));
			}else
				selgal.setText(getResources().getString(R.string.STEXTEMPTY));
		}
	}
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		// si vuelve de la galeria con archivos selecionados actualiza el texto del boton
		if (requestCode == 1){		// Sale de galeria
			if ((intent!=null)){
				Bundle extras = intent.getExtras();
				if (extras!=null){
					// The activity's lists are replaced by those the gallery returned; tranview is
					// then refreshed to show the same counts.
					media.selectedImages=extras.getStringArrayList("selectimg");
					media.selectedVideos=extras.getStringArrayList("selectvideo");
					String text=MessageFormat.format(getResources().getString(R.string.STEXT),media.selectedImages.size(),media.selectedVideos.size());
					Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
					Button selgal=getActivity().findViewById(R.id.bwselimages);
					if (media.selectedImages.size()>0 || media.selectedVideos.size()>0){
						selgal.setText(MessageFormat.format(getResources().getString(R.string.STEXT),media.selectedImages.size(),media.selectedVideos.size()));
					}else{
						selgal.setText(getResources().getString(R.string.STEXTEMPTY));
					}
					if (media.tranview!= null){
						media.tranview.updateGallery();
					}
				}
			}
		}
	}
	
	/**
	 * Only posts a message, so the TextView is changed by the handler on its own thread rather
	 * than by the caller.
	 */
	public void setHostname(String hostname){
		webhost=hostname;
		Message msg=new Message();
		Bundle objbun = new Bundle();
		objbun.putString("status", "SUCCESS");
		msg.obj=objbun;
		handler.sendMessage(msg);
	}
	
	/**
	 * Created with no Looper argument, so it handles messages on the looper of the thread that
	 * built the fragment; it skips the update when the fragment has no activity.
	 */
	private Handler handler=new Handler(){
		
		@Override
		public void handleMessage(Message msg){
			final Activity activity=getActivity();
			if (activity!=null){
				TextView text=activity.findViewById(R.id.twebdir);
			
				if (media.haywifi)
					text.setText("http://"+webhost+":8080");
				else
					text.setText(getText(R.string.LNOWIFI));
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		setUserVisibleHint(true);
	}
	
	  @Override
	  public void onResume() {
	    Log.e("DEBUG", "onResume of HomeFragment");
	    super.onResume();
	  }
	
	  @Override
	  public void onPause() {
	    Log.e("DEBUG", "OnPause of HomeFragment");
	    super.onPause();
	  }
}

package com.velbenex.mediatransfer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Products;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.ResponseCodes;
import org.solovyev.android.checkout.Sku;

public class MediatransferActivity extends LicenseCheckActivity {
	private Billing billing;
	private Checkout checkout;
	private ActivityCheckout check;
	private Inventory inventory;
	
	private Sku productsku;
	
	boolean askpermission = true;
	 
	private class InventoryLoadedListener implements Inventory.Listener {

        @Override
        public void onLoaded(Inventory.Products products) {
            final Inventory.Product product = products.get(ProductTypes.IN_APP);
            if (product.supported) {
            	for (Sku sku : product.getSkus()) {
            		// productsku ends as the last SKU listed, and it is only assigned here.
            		// compraPro therefore needs a completed inventory load.
            		productsku = sku;
                    
                    final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);

                    // check if purchase was done and token was not consumed yet
                    if (purchase != null && purchase.token != null) {
                    	// purchased is only ever set to true in this class. isPro reads nothing
                    	// else.
                    	purchased= true;
                    	if(support!=null) {
                    		support.cargaLista();
                    	}
                        
                    } 
                }	
            }
            
        }
    }
     
    private abstract class BaseRequestListener<R> implements RequestListener<R> {

        @Override
        public void onError(int response, Exception e) {
        
        }
    }

    private class PurchaseListener extends BaseRequestListener<Purchase> {

        @Override
        public void onSuccess(Purchase purchase) {
            onPurchased();
        }

        private void onPurchased() {
            // The reload completes later. cargaLista is also called right away, and again from the
            // listener once purchased is set.
            inventory.load().whenLoaded(new InventoryLoadedListener());
            new AlertDialog.Builder(MediatransferActivity.this).setTitle("")
			.setMessage(getString(R.string.THANKSPURCHASE))
			.setNeutralButton(getString(R.string.CLOSE), null)
			.show();
            if(support!=null) {
        		support.cargaLista();
        	}
        }

        @Override
        public void onError(int response, Exception e) {
            // An already-owned item is handled as a fresh purchase, so reloading the inventory
            // sets purchased.
            if (response == ResponseCodes.ITEM_ALREADY_OWNED) {
                onPurchased();
            } else {
                super.onError(response, e);
            }
        }
    }

	
	
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
	
	public ArrayList<String> selectedImages,selectedVideos;
	public File rutatmp;
	public WebFragment webview;
	public supportFrangment support;
	public transferFragment tranview;
	public List<LibraryElem> albumlist;
	httpServer server;
	public List<String> albumshow;
	public progressView progress;
	public boolean muestraActivity;
	public transfercontroller transfer;
	public String deviceid;
	private static final String LICENSE_KEY ="YOUR_GOOGLE_PLAY_LICENSE_KEY";
	private static final String PRODUCT_ID = "media.fullversion";
	
	private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 99;
	
	
    
	private boolean readyToPurchase = false;
	
	private LibraryElem selected=null;
	boolean creado;
	public int selectedtab;



	public class badTabListener implements ActionBar.TabListener {
		private Fragment fragment;
		private MediatransferActivity main;
	    private String tag;
	   
	    public badTabListener(Fragment fragment, MediatransferActivity main, String tag) {
	        this.fragment = fragment;
	        this.main = main;
	        this.tag=tag;
	    }

	    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	        Log.i("ActionBar",tab.getText() + " reseleccionada." );
	    }

	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	        Log.i("ActionBar", tab.getText() + " seleccionada.");
	        Fragment mifrag=main.getSupportFragmentManager().findFragmentByTag(tag);
	        // The fragment passed in is preferred. Otherwise a fragment recreated under the same
	        // tag is attached and cached for the next selection.
	        if (fragment != null){
	             ft.attach(fragment);   
	        } else if(mifrag!=null) {
	        	ft.attach(mifrag);
	        	fragment=mifrag;
	        }
	        main.selectedtab=tab.getPosition();
	    }

	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	        Log.i("ActionBar", tab.getText() + " deseleccionada.");
	        ft.hide(fragment);
	    }
	}
	
	public class MiTabListener implements ActionBar.TabListener {
	    private Fragment fragment;
	    private MediatransferActivity main;

	    /** Constructor used each time a new tab is created.
	      * @param fragment  The fragment shown by this tab
	      * @param main  The host Activity
	      */
	    public MiTabListener(Fragment fragment, MediatransferActivity main) {
	        this.fragment = fragment;
	        this.main = main;
	       
	    }

	    /* The following are each of the ActionBar.TabListener callbacks */

	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	        Log.i("ActionBar", tab.getText() + " seleccionada.");
	        main.selectedtab=tab.getPosition();
	        // Rebuilds the options menu so it matches the newly selected tab.
	        main.invalidateOptionsMenu();
	        // Check if the fragment is already added
	        if (!fragment.isAdded()){
	            // If not, add it to the activity
	        	
	            ft.add(R.id.contenedor, fragment);
	        }
	        ft.show(fragment);
	    }

	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	        // Do not remove the fragment from the activity, just hide it
	        Log.i("ActionBar", tab.getText() + " deseleccionada.");
	        ft.hide(fragment);
	    }

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			Log.i("ActionBar", tab.getText() + " reseleccionada.");
		}
	}

	public static class TabManager implements TabHost.OnTabChangeListener {
		
	    private final FragmentActivity mActivity;
	    private final TabHost mTabHost;
	    private final int mContainerId;
	    private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
	    TabInfo mLastTab;
	    
	    static final class TabInfo {
	        private final String tag;
	        private final Class<?> clss;
	        private final Bundle args;
	        private Fragment fragment;
	        
	        TabInfo(String _tag, Class<?> _class, Bundle _args) 
	        {
	            tag = _tag;
	            clss = _class;
	            args = _args;
	        }
	    }
	    
	    static class DummyTabFactory implements TabHost.TabContentFactory {
	        private final Context mContext;
	        
	        public DummyTabFactory(Context context) 
	        {
	            mContext = context;
	        }
	        
	        @Override
	        public View createTabContent(String tag)
	        {
	            // Real tab content lives in the fragment container, so each TabHost page is an
	            // empty zero-size view.
	            View v = new View(mContext);
	            v.setMinimumWidth(0);
	            v.setMinimumHeight(0);
	            return v;
	        }
	    }
	    
	    // Constructor
	    public TabManager(FragmentActivity activity,TabHost tabHost,int containerId) 
	    {
	        mActivity = activity;
	        mTabHost = tabHost;
	        mContainerId = containerId;
	        tabHost.setOnTabChangedListener(this);
	    }
	    
	    /**
	     * Add a tab.
	     */
	    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args)
	    {
	        tabSpec.setContent(new DummyTabFactory(mActivity));
	        String tag = tabSpec.getTag();
	        
	        TabInfo info = new TabInfo(tag, clss, args);
	        
	        // Check to see if we already have a fragment for this tab.
	        // If so, deactivate it, because our initial state is that a tab isn't shown.
	        info.fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
	        // A fragment restored from saved state is detached here, so onTabChanged can attach it
	        // instead of creating a duplicate.
	        if (info.fragment != null && !info.fragment.isDetached()) 
	        {
	            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
	            ft.detach(info.fragment);
	            ft.commit();
	        }
	        
	        mTabs.put(tag, info);
	        mTabHost.addTab(tabSpec);
	    }
	    
	    @Override
	    public void onTabChanged(String tabId)
	    {	
	        // A null newTab (unknown tabId) still hides the previous fragment and becomes
	        // mLastTab.
	        TabInfo newTab = mTabs.get(tabId);
	        if (mLastTab != newTab) {
	            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
	            
	            // If we already have a fragment for this tab, we don't need to create a new one.  Just re-use it.
	            // But, we still have to hide the fragment of the previous tab.
	            if(mLastTab != null) 
	            {
	                if (mLastTab.fragment != null)
	                {
	                    ft.hide(mLastTab.fragment);
	                   
	                }
	            }
	            
	            if(newTab != null) 
	            {
	                if(newTab.fragment == null)
	                {
	                    newTab.fragment = Fragment.instantiate(mActivity,newTab.clss.getName(), newTab.args);
	                    ft.add(mContainerId, newTab.fragment, newTab.tag);
	                }
	                else 
	                {
	                    ft.attach(newTab.fragment); 
	                }
	            }
	            
	            mLastTab = newTab;
	            ft.commit();
	            // Runs the commit immediately so the shown fragment is in place when the tab
	            // change returns.
	            mActivity.getSupportFragmentManager().executePendingTransactions();
	        }
	    }
	        
	}
	
	boolean configchange;
	
	boolean purchased;
	public boolean haywifi;
	
	

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		if (getResources().getBoolean(R.bool.portrait_only)){
	        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		comprueba();

		 albumshow = new ArrayList<String>();
         
		 
		 billing = new Billing(this, new Billing.DefaultConfiguration() {

	            @Override
	            public String getPublicKey() {
	                return LICENSE_KEY;
	            }
	        });
		 
		 checkout = Checkout.forApplication(billing, Products.create().add(ProductTypes.IN_APP, Arrays.asList(PRODUCT_ID)));
		 
		 check = Checkout.forActivity(this, checkout);
		 
		 // The checkout is started before the purchase flow and inventory are created from it. The
		 // loaded listener is registered before load() runs.
		 check.start();
		 check.createPurchaseFlow(new PurchaseListener());
		 inventory = check.loadInventory();
		 inventory.whenLoaded(new InventoryLoadedListener());
		
		 inventory.load();
		
         Appirater.appLaunched(this);
		
         //inicia el directorio donde escribiremos temporalmente archivos
         rutatmp=new File(String.format("%s/%s/.tmp/",Environment.getExternalStorageDirectory().getPath(),getResources().getString(R.string.app_name)));
		 if (rutatmp.exists()){
             rutatmp.delete();   
		 }
         rutatmp.mkdirs();
		 
		 muestraActivity=false;
		 //muestraactivity nos ayudará a mostrar la pantalla de progreso sin problemas.
		 selectedImages=new ArrayList<String>();
		 selectedVideos=new ArrayList<String>();
		 
		 
		 SharedPreferences prefs=getSharedPreferences("mediashare", Context.MODE_PRIVATE);//preferencias compartidas para guardar la configuración
		 int versionactual=prefs.getInt("version", 0);
		 // A stored version of 0 means first run. The seeded values are written once and never
		 // overwritten here.
		 if(versionactual==0){
			 SharedPreferences.Editor editor; 
	         editor = prefs.edit();
	         editor.putInt("version",10 );
	         editor.putInt("qweb",0 );
	         editor.putInt("qwifi",0);
	         editor.commit();
		 }
		 // The id is created once and kept in preferences, so it stays stable across launches.
		 deviceid=prefs.getString("deviceid", null);
		 if(deviceid==null){
			 deviceid=MediatransferActivity.random();
			 SharedPreferences.Editor editor; 
	         editor = prefs.edit();
	         editor.putString("deviceid",deviceid );
	         editor.commit();
		 }
		
		 checkWifiState();//compruebo si está conectado el wifi
		 
		 
		 transfer= new transfercontroller(this); //asigno el controlador de transferencias.
		 muestraActivity=false;//para evitar que se detenga el servicio.
         
         //COMPROBACION DE PERMISOS

	        if (ContextCompat.checkSelfPermission(getApplication(),
	                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

	                //Request the permission
	                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

	                // al recibir la respuesta se llama MÉTODO onRequestPermissionsResult()
	        } else {

	            // yaesta la lista de álbumes

	            initLibrary();

	        }
         



		 webview=new WebFragment();
		 webview.media=this;
		 Bundle bd=new Bundle();
		 bd.putString("TAG", "WEB");
		 webview.setArguments(bd);
		 tranview=new transferFragment();
		 tranview.media=this;
		 Bundle bdt=new Bundle();
		 bdt.putString("TAG", "DEV");
		 tranview.setArguments(bdt);
		 
		 support=new supportFrangment();
		
		 support.media=this;
		 Bundle bds=new Bundle();
		 bds.putString("TAG", "SUP");
		 support.setArguments(bds);
		 
		 this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // hands the answers to fragment requests (the Web tab's) on to that fragment
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    switch (requestCode) {
	        case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	                //INICIA LA LISTA

	                initLibrary();

	            }
	            return;
	        }
	    }
	}

	public void initLibrary(){
         String appName=getResources().getString(R.string.app_name);
         File appbase=new File(String.format("%s/%s/",Environment.getExternalStorageDirectory().getPath(),appName));
         if(!appbase.exists())
             appbase.mkdirs();
         // albumList replaces both albumlist and albumshow, so the app folder must be appended
         // after it.
         this.albumList();
         // The app folder is added only when MediaStore did not already report it and it is
         // writable.
         if (!this.albumshow.contains(appName)&&appbase.canWrite()){
             LibraryElem miLibreria=new LibraryElem(appName, appbase.getAbsolutePath());
             this.getAlbumlist().add(miLibreria);
             albumshow.add(appName);
         }
         // the Web tab, built on the old list while the permission was pending, is built again on
         // the new one, and its spinner chooses the album
         if (webview!=null && webview.getView()!=null)
             getSupportFragmentManager().beginTransaction().detach(webview).attach(webview).commit();
         // Clearing this lets onResume start the services.
         askpermission=false;

    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Marks the tab views for refresh; invalidateOptionsMenu leads to onCreateOptionsMenu,
	    // which re-sets them.
	    configchange=true;
	    invalidateOptionsMenu();
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	final ActionBar bar = getSupportActionBar();
    	
        // Tabs are built only once per activity instance. Later calls only refresh the custom
        // views after a configuration change.
        if(!creado){ //creo todo una sla vez
        	creado=true;
       
	        bar.setDisplayHomeAsUpEnabled(false);
	        bar.setDisplayShowTitleEnabled(false);
	        bar.setDisplayShowHomeEnabled(false);
	        bar.setDisplayUseLogoEnabled(false);
	        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	        final ActionBar.Tab tab1 = bar.newTab();
	        tab1.setCustomView(R.layout.tabbar_1);
	        final ActionBar.Tab tab2 = bar.newTab();
	        tab2.setCustomView(R.layout.tabbar_2);
	        final ActionBar.Tab tab3 = bar.newTab();
	        tab3.setCustomView(R.layout.tabbar_3);
	        tab1.setTabListener(new MiTabListener(webview, MediatransferActivity.this));
	        tab2.setTabListener(new MiTabListener(tranview, MediatransferActivity.this));
	        tab3.setTabListener(new MiTabListener(support, MediatransferActivity.this));
	        bar.addTab(tab1);
	        bar.addTab(tab2);
	        bar.addTab(tab3);
        
        } else if(configchange){
        	// configchange stays set until all three tabs exist, so the refresh is retried on a
        	// later call.
        	if(bar.getTabCount()>=3){
	        	configchange=false;
	        	bar.getTabAt(0).setCustomView(R.layout.tabbar_1);
	        	bar.getTabAt(1).setCustomView(R.layout.tabbar_2);
	        	bar.getTabAt(2).setCustomView(R.layout.tabbar_3);
        	}
        	
        }
		return true;
	}

	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
    
    /**
     * The purchase is sent only once billing is ready, using the flow created in onCreate.
     */
    public void compraPro (){
    	check.whenReady(new Checkout.ListenerAdapter() {
            @Override
            public void onReady(BillingRequests requests) {
                requests.purchase(productsku, null, check.getPurchaseFlow());
            }
        });
    }
    
    public void restorePurchases(){
    	inventory.load().whenLoaded(new InventoryLoadedListener());
    }
    
    /**
     * Returns the purchase flag set by the inventory listener.
     */
    public boolean isPro(){
    	if(purchased){
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Returns true when pro. Otherwise it shows the upgrade dialog and returns false; the Upgrade
     * button starts compraPro.
     */
    public boolean isPromsg(Context context){
    	if(!isPro()){
    		AlertDialog.Builder mensa=new AlertDialog.Builder(context);
    		//showing messagebox
    		mensa.setTitle("Error");
    		mensa.setMessage(getText(R.string.MSGPRO));
    		mensa.setPositiveButton(getText(R.string.UPGRADE), new DialogInterface.OnClickListener(){
    		                   public void onClick(DialogInterface dialog, int which) {
    		                         compraPro();
    		                         dialog.dismiss(); 
    		                         
    		                      }
    		                  });
    		mensa.setNegativeButton(getText(R.string.CANCEL), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int which){} });
    		mensa.show();
    		return false;
    	} else {
    		return true;
    	}
    }
    
public boolean showPromsg(Context context){
    	
    	
    	if(!isPro()){
    		AlertDialog.Builder mensa=new AlertDialog.Builder(context);
    		//showing messagebox
    		mensa.setTitle("");
    		mensa.setMessage(getText(R.string.MSGPROUP));
    		mensa.setPositiveButton(getText(R.string.UPGRADE), new DialogInterface.OnClickListener(){
    		                   public void onClick(DialogInterface dialog, int which) {
    		                         compraPro();
    		                         dialog.dismiss(); 
    		                         
    		                      }
    		                  });
    		mensa.setNegativeButton(getText(R.string.CANCEL), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int which){} });
    		mensa.show();
    		return false;
    	} else {
    		return true;
    	}
    }
    
    public boolean isProdelmsg(Context context){
    	if(!isPro()){
    		AlertDialog.Builder mensa=new AlertDialog.Builder(context);
    		//showing messagebox
    		mensa.setTitle("Error");
    		mensa.setMessage(getText(R.string.MSGPRODEL));
    		mensa.setPositiveButton(getText(R.string.UPGRADE), new DialogInterface.OnClickListener(){
    		                   public void onClick(DialogInterface dialog, int which) {
    		                         compraPro();
    		                         dialog.dismiss(); 
    		                         
    		                      }
    		                  });
    		mensa.setNegativeButton(getText(R.string.CANCEL), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int which){} });
    		mensa.show();
    		return false;
    	} else {
    		return true;
    	}
    }
    /**
	 * Inicializa los servicios de envio y recepción de información
	 */
	public void iniciaServicios(){
		Log.d("WEB", "ANTES");
	    checkWifiState();
	    Log.d("WEB", "DESPUES");//compruebo el wifi
	    // haywifi is refreshed just above, so this branch reflects the current connection.
	    if(haywifi){//si tengo wifi entonces inicio los servicios
	    	iniciaWeb();//inicio la el servidor WEB
	    	// The listener thread starts only while the controller reports it is not running.
	    	if (!transfer.iniciado){
				new Thread(new Runnable(){
					public void run(){
						listen();	
				    }
				}).start();//inicio la escucha de transferencias en un hilo aparte
		    }
	    } else {
	    	// Clears the hostname so no stale address is displayed without Wi-Fi.
	    	webview.setHostname("");
	    	AlertDialog.Builder mensa=new AlertDialog.Builder(this);
			//showing messagebox
			mensa.setTitle("Error");
			mensa.setMessage(getText(R.string.NOWIFI));
			mensa.setNeutralButton(getText(R.string.CLOSE), null);
			mensa.show();
	    }
		
	    
	}
	/**
	 * Detiene todos los servicios de envio y recepción
	 */
	public void detieneServicios(){
			
			// server is set to null so the next iniciaWeb call creates a new one.
			if(server!=null){
				server.stop();
				server=null;
			}
			if(transfer!=null){
					
				// The multicast lock is released before the transfer service stops.
				synchronized(this){
				if(lock!=null){
		            lock.release();
		            lock=null;
				}
				}
				transfer.detieneServicio();
			}
	}
	
	public void setSelected(LibraryElem elemento){
	     selected=elemento;
	}
	
	public void iniciaWeb(){
		// These are JVM-wide system properties. They are set before the server is created so its
		// sockets bind with IPv4 preference.
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");
		if(server==null){//si no está creado
			
			
			Handler handler=new Handler();
			// The free-version reminder runs 1500 ms later and only when no server exists yet, so
			// it counts at most one server start per stop.
			handler.postDelayed(new Runnable(){//preparo para que se muestre el mensaje si es la versión free
				public void run(){
					runOnUiThread(new Runnable(){
						public void run(){
							if(!isPro()){
								 SharedPreferences prefs=getSharedPreferences("mediashare", Context.MODE_PRIVATE);//preferencias compartidas para guardar la configuración
                                 int starts = prefs.getInt("starts", 0);
							     if(starts == 5){
							    	 starts = 0;
							    	 showPromsg(MediatransferActivity.this);//si son cinco usos entonces muestro el mensaje.
							     }
								 // The counter shows the upgrade message on the sixth call, then
								 // every fifth. For example: stored values 0 to 4 just step up to
								 // 1 to 5. At 5 the message is shown and the value resets to 0,
								 // then steps to 1. The next message comes after four more calls.
								 starts++;
							     SharedPreferences.Editor editor; 
								 editor = prefs.edit();
							     editor.putInt("starts",starts);						         
							     editor.commit();
							}
						}
					});
				}
			}, 1500);//detecta las veces que se usa la app...
			// If construction throws, server stays null, the user is told, and the next iniciaWeb
			// call tries again.
			try {
				server=new httpServer(this);//creo el servidor
			} catch (IOException e1) {
				e1.printStackTrace();
				new AlertDialog.Builder(this).setTitle("Error").setMessage(e1.getMessage())
						.setNeutralButton(getText(R.string.CLOSE), null).show();
			}
	        //start up the Web server
	        try {
	            Log.d("WEB","started Web server @ ");
	        } catch (Exception e) {
	            Log.d("WEB" ,"unexpected exception starting Web server: "+e);
	        }
		}
	}
	

    public LibraryElem getSelected(){
		 return this.selected;
	}
	WifiManager.MulticastLock lock;
	/**
     * Inicio la escucha previa inicialización del conector multicast.
     * 
     */
    public void listen(){
    	Log.d("servicio", "inicia escucha...");
    	// listen runs on a background thread, while detieneServicios releases the same lock from
    	// the UI thread: both take the lock field under the activity's monitor.
    	synchronized(this){
    	if(lock!=null){
    		lock.release();
    		lock=null;
    	}
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService( Context.WIFI_SERVICE );
        // Android filters incoming multicast packets on Wi-Fi unless a multicast lock is held. Any
        // earlier lock is released first so each acquire here has exactly one release.
        lock = wifiManager.createMulticastLock( "mylockthereturn");
        lock.setReferenceCounted( true );
        lock.acquire();
    	}
        // The controller needs its back-reference set before its services start.
        transfer.mediaTransfer=this;
        transfer.iniciaServicios();
}
    /**
	 * función para generar aleatoriamente un identificador por si se borra el de la base de datos de preferencias de la aplicación, evitando presentaciones o emparejamientos indeseados.
	 * 
	 * @return un String con el identificador generado. 
	 */
    public static String random() {
        Random generator = new Random();
        StringBuilder randomStringBuilder = new StringBuilder();
        // The length is 10 to 15 characters and each character is in the range 32 to 127. The id
        // is generated once in onCreate and persisted, so later calls do not change it.
        int randomLength = 10 + generator.nextInt(6);
        char tempChar;
        for (int i = 0; i < randomLength; i++){
        	tempChar = (char) (generator.nextInt(96) + 32);
        	randomStringBuilder.append(tempChar);
        }
        return randomStringBuilder.toString();
    }
	
	    /**
	     * camprueba el estado de la conexión wifi
	     */
	    public void checkWifiState(){
	    	//obtengo el wifimanager
	        WifiManager wifiManager = (WifiManager)this.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
	        int ip = wifiManager.getConnectionInfo().getIpAddress();//obtengo la ip
	        
	        //si el wifi está deshabilitado o no hay ip entonces no hay wifi
	        if ( wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
	        	haywifi=false;
	        } else {
				// An IP of 0 means no address has been assigned, so Wi-Fi counts only when it is
				// enabled and has an address.
				if(ip==0){
					haywifi=false;
				} else {
					haywifi=true;
				}
			}
	        
	       
	        
	    }
    
    /**
	 * Muesta la pantalla de progreso de las transferencias y configuración de las mismas.
	 * 
	 */

	    public void muestraProgresoTransfer(){
	    	// onUserLeaveHint skips stopping services while this is true. onStop sets it back to
	    	// false.
	    	muestraActivity=true;//asigno esto para evitar que se detenga el servicio al salir de la misma.
	    	// The controller and activity are passed through IntentHelper by key, not as intent
	    	// extras.
	    	IntentHelper.addObjectForKey(transfer, "transfer");
	    	IntentHelper.addObjectForKey(this, "media");
	    	startActivity(new Intent(this,progressView.class));//mando la activity
	    }
	    /**
		 * Muesta la pantalla de progreso si hay una conexión Web activa.
		 * 
		 */
		    public void muestraProgresoWeb(){
		    	muestraActivity=true;
		    	if(server!=null){
		    		IntentHelper.addObjectForKey(server, "httpserver");
			    	IntentHelper.addObjectForKey(this, "media");
			    	startActivity(new Intent(this,progressView.class));
		    	}
		    	
		    }

    /**
	 * Termina el proceso de envio o transferencia
	 */
    public void terminaProgreso(){
    	if(transfer!=null){
    		// Clearing both flags ends sending and receiving.
    		transfer.envia=false;
    		transfer.recibe=false;
    	}
    }
    

    /**
	 * Crea la lista de albumes y los asigna a la variable de clase 'albumlist', también crea la lista de los mismos y la asigna a 'albumshow'
	 */
	void albumList()
    {
		Log.i("CreaAlbum", "Empieza");
		// Images are scanned first and then videos, into one list. albumshow is rebuilt from that
		// list in the same order.
		setAlbumlist(new ArrayList<LibraryElem>());//inicio el album
        getalbumUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getalbumUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        albumshow = new ArrayList<String>();
        Iterator<LibraryElem> lista = getAlbumlist().iterator();
        String appname=getResources().getString(R.string.app_name);
        while(lista.hasNext()) {
        	LibraryElem elemento=lista.next();
        	albumshow.add(elemento.nombre());
        	// selected points at the album named like the app, if MediaStore reported one.
        	if(elemento.nombre().equals(appname)){
        		selected=elemento;
        	}
        }

        Log.i("CreaAlbum", "termina");
    }

	/**
	 * Esta función carga la lista de los albumes y las agrega a 'albumlist'
	 * 
	 * @param mediaUri 'Uri' con la ruta de las imagenes o de los videos.
	 */
	void getalbumUri(Uri mediaUri){
		Cursor cursor;
	    // The Images column constants are also used for the video URI. MediaStore uses the same
	    // column names in both tables.
	    String[] proyection = {MediaStore.Images.ImageColumns._ID,MediaStore.Images.Media.BUCKET_DISPLAY_NAME,MediaStore.Images.Media.DATA};
	    //se cargan el los campos _ID, BUCKET_DISPLAY_NAME y _DATA en el proyection
	    cursor=this.getContentResolver().query(mediaUri, proyection, null, null, null);
	    // A null cursor leaves the list unchanged for this URI.
	    if (cursor!=null && !cursor.isClosed()){//compruebo que el cursor no sea nulo
	    	if(cursor.moveToFirst()){//si se mueve al primer elemento.
	    		int nombredisplay=cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
	    		int datatype=cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	    		do{//recorro la lista por album
	    			boolean existe=false;
	    			String nombre=cursor.getString(nombredisplay);
	    			Iterator<LibraryElem> lista=getAlbumlist().iterator();
	    			while(lista.hasNext()){//verifico si ya existe
	    				// An album is identified only by its bucket name. The first file seen
	    				// fixes its folder, and images are scanned before videos, so an image
	    				// folder wins over a video folder with the same name.
	    				if(nombre.equals(lista.next().nombre())){
	    					existe=true;
	    					break;
	    				}
	    			}
	    			if(!existe){//si no se ha agregado entonces agrego el elemento a la lista de album.
	    				String ruta=cursor.getString(datatype);
	    				File archivo=new File(ruta);
	    				LibraryElem miLib=new LibraryElem(nombre,archivo.getParent());
	    				getAlbumlist().add(miLib);
	    				
	    			}

	    		} while (cursor.moveToNext());
	    	}
	    } else {
	    	Log.i("mediatransfer", "es nulo");
	    }
	    // The cursor is closed on every path after the scan.
	    if(cursor!=null && !cursor.isClosed()){
	    	cursor.close();
	    }
	}

	


	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so the checkout purchase flow receives the billing response.
        check.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onResume(){
		super.onResume();
		// Services start on every resume once the library is initialised. iniciaWeb and the
		// iniciado check keep repeated resumes from creating a second server or listener thread.
		if(!askpermission) {
            iniciaServicios();
        }
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		
		super.onPause();
	}
	
	@Override
	public void onUserLeaveHint(){
		super.onUserLeaveHint();
        //muestraActivity conserva el estado de saber si estoy en alguna pantalla de progeso o si se salio de la aplicación
		if(!muestraActivity){
	        detieneServicios();
        }
	}
	
	@Override
    protected void onStop() {
		Log.i("mediatransfer","STOP");
        super.onStop();
        // Reset so that the next time the user leaves the app, services are stopped.
        muestraActivity=false;
    }


	public List<LibraryElem> getAlbumlist() {
		return albumlist;
	}

	public void setAlbumlist(List<LibraryElem> albumlist) {
		this.albumlist = albumlist;
	}

}

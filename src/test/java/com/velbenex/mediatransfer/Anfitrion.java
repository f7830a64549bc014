package com.velbenex.mediatransfer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.velbenex.mediatransfer.host.MediaStoreProvider;
import com.velbenex.mediatransfer.host.PlayBillingService;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * La parte del anfitrión (el teléfono) para los tests y el arranque: Wi-Fi, almacenamiento,
 * proveedor de medios, facturación de Google Play y permiso de almacenamiento.
 */
public class Anfitrion {

	/** Lo que la app pidió a la facturación de Google Play. */
	public static final List<String> facturacion = new Vector<>();

	/** Prepara el teléfono: Wi-Fi con la dirección dada (null: sin Wi-Fi) y la DHCP dada. */
	public static void prepara(File almacen, String ipConexion, String ipDhcp) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Los gráficos nativos de Robolectric se preparan con su primer uso, y dos hilos que lo hacen
		// a la vez (las miniaturas de la galería o de la página) pueden abortar la JVM. En un teléfono
		// ya están listos antes de que arranque la app: aquí, con una decodificación en este hilo, por
		// un descriptor de archivo como las miniaturas.
		File prueba = File.createTempFile("prueba", ".png");
		Files.copy(app.getResources().openRawResource(R.drawable.no_photo), prueba.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try (FileInputStream in = new FileInputStream(prueba)) {
			BitmapFactory.decodeFileDescriptor(in.getFD());
		}
		prueba.delete();
		facturacion.clear();
		almacen.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(almacen.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", "InAppBillingService"), new PlayBillingService() {
					@Override
					public Bundle getBuyIntent(int v, String p, String sku, String t, String d) {
						facturacion.add("compra " + sku);
						return super.getBuyIntent(v, p, sku, t, d);
					}

					@Override
					public Bundle getPurchases(int v, String p, String t, String c) {
						facturacion.add("compras");
						return super.getPurchases(v, p, t, c);
					}
				});
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = ShadowWifiInfo.newInstance();
		if (ipConexion != null)
			shadowOf(wi).setInetAddress(InetAddress.getByName(ipConexion));
		shadowOf(wm).setConnectionInfo(wi);
		DhcpInfo d = new DhcpInfo();
		byte[] b = ((Inet4Address) InetAddress.getByName(ipDhcp)).getAddress();
		d.ipAddress = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
		shadowOf(wm).setDhcpInfo(d);
	}

	/** Concede el permiso de almacenamiento como lo haría el usuario. */
	public static void concedePermiso() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Contesta la última petición de permiso de la actividad como lo haría el sistema. */
	public static void responde(Activity a, boolean concede) {
		if (concede)
			concedePermiso();
		ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
		int[] resultados = new int[p.requestedPermissions.length];
		Arrays.fill(resultados, concede ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, p.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultados);
		ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchRequestPermissionsResult",
				ClassParameter.from(int.class, p.requestCode),
				ClassParameter.from(Intent.class, data));
	}

	public static ActivityController<MediatransferActivity> lanza() {
		ActivityController<MediatransferActivity> c = Robolectric.buildActivity(MediatransferActivity.class).setup();
		idle();
		return c;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Deja correr el hilo principal hasta que se cumpla la condición (30 s como mucho). */
	public static void espera(Callable<Boolean> condicion) throws Exception {
		for (int i = 0; i < 600 && !condicion.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		Assert.assertTrue(condicion.call());
	}

	/** Espera a que el hilo de escucha, si se lanzó, termine de arrancar y detiene los servicios. */
	public static void detiene(MediatransferActivity media) throws InterruptedException {
		for (int i = 0; i < 200 && media.server != null && !media.transfer.iniciado; i++)
			Thread.sleep(50);
		media.detieneServicios();
	}

	/** Si se mostró algún diálogo con ese mensaje. */
	public static boolean mostrado(int mensaje) {
		return mostrado(RuntimeEnvironment.getApplication().getString(mensaje));
	}

	public static boolean mostrado(String texto) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && texto.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return true;
		return false;
	}

	/** Una foto JPEG real de w x h en la carpeta. */
	public static File foto(File carpeta, String nombre, int w, int h) throws Exception {
		carpeta.mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(nombre.length() * 20, 120, 200));
		File f = new File(carpeta, nombre);
		OutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** Un archivo de bytes al azar (un vídeo para la app, que no lo decodifica). */
	public static File video(File carpeta, String nombre, int bytes) throws Exception {
		carpeta.mkdirs();
		byte[] b = new byte[bytes];
		new Random(bytes).nextBytes(b);
		File f = new File(carpeta, nombre);
		OutputStream out = new FileOutputStream(f);
		out.write(b);
		out.close();
		return f;
	}

	/** Respuesta HTTP: código y cuerpo. */
	public static class Respuesta {
		public int codigo;
		public byte[] cuerpo;
		public String texto() {
			return new String(cuerpo);
		}
	}

	public static Respuesta pide(String ruta, String metodo, String tipo, byte[] cuerpo) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + ruta).openConnection();
		c.setRequestMethod(metodo);
		c.setReadTimeout(20000);
		if (cuerpo != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", tipo);
			c.getOutputStream().write(cuerpo);
		}
		Respuesta r = new Respuesta();
		r.codigo = c.getResponseCode();
		InputStream in = r.codigo < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; in != null && (n = in.read(buf)) > 0; )
			b.write(buf, 0, n);
		r.cuerpo = b.toByteArray();
		return r;
	}

	/** Sube un archivo como la página, en un lote de cantidad archivos. */
	public static Respuesta sube(String nombre, byte[] datos, int cantidad) throws Exception {
		String b = "----limite";
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		c.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"Filename\"\r\n\r\n" + nombre + "\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"cantidad\"\r\n\r\n" + cantidad + "\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"upl\"; filename=\"" + nombre
				+ "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes());
		c.write(datos);
		c.write(("\r\n--" + b + "--\r\n").getBytes());
		return pide("/upload", "POST", "multipart/form-data; boundary=" + b, c.toByteArray());
	}

	public static Respuesta get(String ruta) throws Exception {
		return pide(ruta, "GET", null, null);
	}
}

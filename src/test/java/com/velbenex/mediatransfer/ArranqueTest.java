/*
 * Exercises how MediatransferActivity starts and how its services live and stop under Robolectric.
 * Each test passes a temporary storage root and two addresses to Anfitrion.prepara, then launches
 * the activity. The tests cover a normal start, the no-Wi-Fi branch, the storage permission
 * request, services stopping and restarting across leave and return, the reminder on the sixth web
 * start, and the progress screen. The launched activity is kept in a field so that the @After
 * method can stop its services even when an assertion fails.
 */
package com.velbenex.mediatransfer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * El arranque y el ciclo de vida de los servicios.
 */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {
	/**
	 * A fresh directory for each test serves as the storage root, so albums and uploads from one
	 * test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MediatransferActivity media;

	@After
	public void fin() throws Exception {
		// The field is still null when a test fails before launching; cleanup is skipped in that
		// case.
		if (media != null)
			Anfitrion.detiene(media);
	}

	/**
	 * Returns the message of the most recent alert dialog, or null when no dialog was shown, so
	 * the reminder loop can compare texts without its own null check.
	 */
	private String dialogo() {
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void arrancaConWifi() throws Exception {
		// One 40x30 photo in DCIM/Camera gives the album list a "Camera" entry to find.
		Anfitrion.foto(new File(tmp.getRoot(), "DCIM/Camera"), "a.jpg", 40, 30);
		Anfitrion.prepara(tmp.getRoot(), "127.0.0.1", "127.0.0.1");
		// The permission is granted before launch, so startup goes straight on to albums and
		// servers; the permission test below skips this call.
		Anfitrion.concedePermiso();
		media = Anfitrion.lanza().get();
		assertEquals(3, media.getSupportActionBar().getTabCount());
		// A license notice is shown on this start; its neutral button is pressed at the end of the
		// test.
		assertTrue(Anfitrion.mostrado(R.string.NOTLICENSED));
		assertEquals("http://127.0.0.1:8080", ((TextView) media.findViewById(R.id.twebdir)).getText().toString());
		// The web server answers the root path with 200 at the address the label shows.
		assertEquals(200, Anfitrion.get("/").codigo);
		SharedPreferences prefs = media.getSharedPreferences("mediashare", Context.MODE_PRIVATE);
		assertEquals(10, prefs.getInt("version", 0));
		assertEquals(media.deviceid, prefs.getString("deviceid", null));
		assertTrue(media.deviceid.length() >= 10);		// no se confunde con el de otro teléfono
		assertTrue(media.rutatmp.isDirectory());
		assertTrue(media.albumshow.contains("Camera"));
		assertEquals("Media Transfer", media.getSelected().nombre());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Anfitrion.idle();
		assertTrue(media.isFinishing());		// el único botón del aviso de licencia cierra la app
	}

	@Test
	public void sinWifiNoArrancaNada() throws Exception {
		// With a null first address the app takes the no-Wi-Fi branch: there is no server, the
		// transfer service is not started and the label shows LNOWIFI.
		Anfitrion.prepara(tmp.getRoot(), null, "127.0.0.1");
		Anfitrion.concedePermiso();
		media = Anfitrion.lanza().get();
		assertTrue(Anfitrion.mostrado(R.string.NOWIFI));
		assertNull(media.server);
		assertFalse(media.transfer.iniciado);
		assertEquals(media.getString(R.string.LNOWIFI), ((TextView) media.findViewById(R.id.twebdir)).getText().toString());
	}

	@Test
	public void pidePermisoYCargaAlbumesAlConcederlo() throws Exception {
		File foto = Anfitrion.foto(new File(tmp.getRoot(), "DCIM/Camera"), "a.jpg", 40, 30);
		Anfitrion.prepara(tmp.getRoot(), "127.0.0.1", "127.0.0.1");
		ActivityController<MediatransferActivity> c = Anfitrion.lanza();
		media = c.get();
		// Without an earlier grant, launch asks to read external storage and the server stays null
		// until the request is answered.
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(media).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(media.server);
		Anfitrion.responde(media, true);
		Anfitrion.idle();
		// The granted permission loads the Camera folder and the app's own "Media Transfer" album,
		// and the latter is selected by default.
		assertEquals(List.of("Camera", "Media Transfer"), media.albumshow);
		assertEquals(2, ((Spinner) media.findViewById(R.id.spinwebalbum)).getAdapter().getCount());
		assertEquals("Media Transfer", media.getSelected().nombre());
		// The server starts only on a resume after the grant, so a pause/resume cycle is needed
		// before it is non-null.
		c.pause().resume();
		assertNotNull(media.server);
		byte[] datos = Files.readAllBytes(foto.toPath());
		// An upload through the web server must land byte for byte in the selected album.
		assertTrue(Anfitrion.sube("subida.jpg", datos, 1).texto().contains("success"));
		assertArrayEquals(datos, Files.readAllBytes(new File(media.getSelected().ruta(), "subida.jpg").toPath()));
	}

	@Test
	public void salirDetieneElServidorYVolverLoArranca() throws Exception {
		Anfitrion.prepara(tmp.getRoot(), "127.0.0.1", "127.0.0.1");
		Anfitrion.concedePermiso();
		ActivityController<MediatransferActivity> c = Anfitrion.lanza();
		media = c.get();
		// Polls up to 100 times at 50 ms, about 5 s, for the transfer service to finish starting,
		// so that the stop path runs on a started service.
		for (int i = 0; i < 100 && !media.transfer.iniciado; i++)
			Thread.sleep(50);
		// Leaving the app after pause stops both services; the failed HTTP request below shows the
		// web server no longer answers.
		c.pause().userLeaving();
		assertNull(media.server);
		assertFalse(media.transfer.iniciado);
		try {
			Anfitrion.get("/");
			fail("el servidor sigue activo");
		} catch (IOException esperado) {
		}
		// Coming back through restart and resume must start the web server again.
		c.stop().restart().resume();
		assertEquals(200, Anfitrion.get("/").codigo);
	}

	@Test
	public void recordatorioProEnElSextoArranque() throws Exception {
		Anfitrion.prepara(tmp.getRoot(), "127.0.0.1", "127.0.0.1");
		media = Anfitrion.lanza().get();		// sin permiso: nada arranca solo
		String aviso = media.getString(R.string.MSGPROUP);
		// Each of the six rounds starts the web service, idles 2 s and stops it; only at i == 6 is
		// MSGPROUP the latest dialog, e.g. round 5 expects false and round 6 expects true.
		for (int i = 1; i <= 6; i++) {
			media.iniciaWeb();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals("arranque " + i, i == 6, aviso.equals(dialogo()));
			media.detieneServicios();
		}
	}

	@Test
	public void pantallaDeProgreso() throws Exception {
		Anfitrion.prepara(tmp.getRoot(), "127.0.0.1", "127.0.0.1");
		Anfitrion.concedePermiso();
		media = Anfitrion.lanza().get();
		// Setting recibe makes muestraProgresoTransfer start progressView; Robolectric does not
		// launch it, so the started intent is built into an activity by hand.
		media.transfer.recibe = true;
		media.muestraProgresoTransfer();
		ActivityController<progressView> c = Robolectric.buildActivity(progressView.class, shadowOf(media).getNextStartedActivity()).setup();
		progressView p = c.get();
		// The created progress screen is the one the transfer object holds, so transfer code can
		// update it.
		assertSame(p, media.transfer.progress);
		p.setTexto("hola");
		p.setTextonum(2, 5);
		p.actualizaProgreso(40);
		p.setImg(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// The setters may post work to the main thread, so the looper is idled before the views
		// are read.
		Anfitrion.idle();
		assertEquals("hola", ((TextView) p.findViewById(R.id.tprg)).getText().toString());
		assertEquals("2 of 5", ((TextView) p.findViewById(R.id.tprgnum)).getText().toString());
		assertEquals(40, ((ProgressBar) p.findViewById(R.id.pbarprg)).getProgress());
		assertNotNull(((ImageView) p.findViewById(R.id.iprgimgview)).getDrawable());
		// Back finishes the screen and clears recibe.
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(p.isFinishing());
		assertFalse(media.transfer.recibe);
		c.pause().stop().destroy();
		assertNotNull(media.server);		// Back no detiene los servicios

		media.transfer.recibe = true;
		media.muestraProgresoTransfer();
		// The second pass leaves the progress screen by pause and stop without Back.
		Robolectric.buildActivity(progressView.class, shadowOf(media).getNextStartedActivity()).setup().pause().stop();
		assertNull(media.server);		// salir de la pantalla sí
	}
}

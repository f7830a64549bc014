/*
 * Tests picking photos and videos, from the web tab's select button through the album list
 * (GalleryListActivity) and the album grid (galleryActivity) back to the main activity. Each
 * screen hands its selection to the one before it as an activity result. Robolectric does not
 * chain started activities, so each test reads the intent a screen started, builds that activity
 * itself and passes the result back with receiveResult. Setup puts five 64x48 photos and one video
 * with a 125000 ms duration in the Camera folder, so that album's grid has six cells.
 */
package com.velbenex.mediatransfer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Elegir fotos y vídeos: lista de álbumes, cuadrícula de un álbum y vuelta a las pestañas.
 */
@RunWith(RobolectricTestRunner.class)
public class GaleriaTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MediatransferActivity media;
	File camara;

	@Before
	public void prepara() throws Exception {
		// Every test shares this Camera folder, and the range test adds more photos to it.
		camara = new File(tmp.getRoot(), "DCIM/Camera");
		for (int i = 1; i <= 5; i++)
			Anfitrion.foto(camara, "IMG_" + i + ".jpg", 64, 48);
		File v = Anfitrion.video(camara, "VID_1.mp4", 1000);
		// The shadow retriever only reports metadata registered for a source; 125000 ms is 2 min 5
		// s, which the grid shows as "02:05".
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(v.getPath()),
				MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
		Anfitrion.prepara(tmp.getRoot(), "127.0.0.1", "127.0.0.1");
	}

	@After
	public void fin() throws Exception {
		Anfitrion.detiene(media);
	}

	/** Pulsa el botón de selección de la pestaña web y abre la lista de álbumes que pide. */
	private ShadowActivity.IntentForResult pulsaSeleccion() {
		// Returns the intent the button started for a result; while permission is missing this is
		// the permission request rather than the album list.
		media.findViewById(R.id.bwselimages).performClick();
		return shadowOf(media).getNextStartedActivityForResult();
	}

	@Test
	public void eligeEnLaCuadriculaYVuelveALasPestanas() throws Exception {
		Anfitrion.concedePermiso();
		media = Anfitrion.lanza().get();
		ShadowActivity.IntentForResult pedido = pulsaSeleccion();
		assertEquals(GalleryListActivity.class.getName(), pedido.intent.getComponent().getClassName());
		GalleryListActivity lista = Robolectric.buildActivity(GalleryListActivity.class, pedido.intent).setup().get();
		ListView albumes = lista.findViewById(R.id.listalbum);
		assertEquals(media.albumshow.size(), albumes.getAdapter().getCount());
		// The album is found by name because its list position follows the order of albumshow.
		int pos = media.albumshow.indexOf("Camera");
		albumes.performItemClick(null, pos, pos);
		ShadowActivity.IntentForResult alGrid = shadowOf(lista).getNextStartedActivityForResult();
		// Choosing an album starts the grid for a result, with the folder path in the "uri" extra.
		assertEquals(camara.getPath(), alGrid.intent.getStringExtra("uri"));

		galleryActivity grid = Robolectric.buildActivity(galleryActivity.class, alGrid.intent).setup().get();
		GridView rejilla = grid.findViewById(R.id.PhoneImageGrid);
		// Five photos plus one video make six cells.
		assertEquals(6, rejilla.getAdapter().getCount());
		// Cells are made through the adapter directly, with no layout pass; cell 5, the video,
		// shows its duration and video mark, while photo cell 0 hides the mark.
		View celdaVideo = rejilla.getAdapter().getView(5, null, rejilla);
		assertEquals("02:05", ((TextView) celdaVideo.findViewById(R.id.textDuration)).getText().toString());
		assertEquals(View.VISIBLE, celdaVideo.findViewById(R.id.videoview).getVisibility());
		assertEquals(View.INVISIBLE, rejilla.getAdapter().getView(0, null, rejilla).findViewById(R.id.videoview).getVisibility());

		View primera = rejilla.getAdapter().getView(0, null, rejilla);
		ImageView mini = ((ViewHolder) primera.getTag()).imageview;
		// Thumbnails load asynchronously; once set, the bitmap keeps the photo's full 64 px width.
		Anfitrion.espera(() -> mini.getDrawable() != null);
		assertEquals(64, ((BitmapDrawable) mini.getDrawable()).getBitmap().getWidth());
		// The first click selects the photo and the second deselects it, so no limit is reached
		// and no Pro message appears.
		primera.performClick();
		primera.performClick();		// pulsar otra vez la quita
		assertFalse(Anfitrion.mostrado(R.string.MSGPRO));
		// Clicking all six cells without Pro selects five photos; the video click hits the limit,
		// shows MSGPRO and adds nothing, so the counter reads 5 images, 0 videos.
		for (int i = 0; i < 6; i++)
			rejilla.getAdapter().getView(i, null, rejilla).performClick();
		assertTrue(Anfitrion.mostrado(R.string.MSGPRO));		// la sexta, sin Pro
		assertEquals("5 images, 0 videos selected", ((TextView) grid.findViewById(R.id.textgal)).getText().toString());
		// The clear menu item empties both lists.
		shadowOf(grid).clickMenuItem(R.id.action_clear);
		assertEquals("0 images, 0 videos selected", ((TextView) grid.findViewById(R.id.textgal)).getText().toString());
		// One photo and the video are picked, and Done finishes the grid with its result.
		rejilla.getAdapter().getView(1, null, rejilla).performClick();
		rejilla.getAdapter().getView(5, null, rejilla).performClick();
		shadowOf(grid).clickMenuItem(R.id.action_done);
		assertTrue(grid.isFinishing());

		// The grid result makes the list finish, and the list result then updates the main
		// activity's lists, select button text and toast.
		shadowOf(lista).receiveResult(alGrid.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
		assertTrue(lista.isFinishing());
		shadowOf(media).receiveResult(pedido.intent, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
		assertEquals(1, media.selectedImages.size());
		assertEquals(1, media.selectedVideos.size());
		assertEquals("1 images, 1 videos selected", ((Button) media.findViewById(R.id.bwselimages)).getText().toString());
		assertEquals("1 images, 1 videos selected", ShadowToast.getTextOfLatestToast());
		// Tab 1 shows the same count on its own button, so both tabs read the one selection.
		media.getSupportActionBar().selectTab(media.getSupportActionBar().getTabAt(1));
		Anfitrion.idle();
		assertEquals("1 images, 1 videos selected", ((Button) media.findViewById(R.id.btselimages)).getText().toString());
	}

	@Test
	public void rangoConProEnLaCuadriculaDesplazada() throws Exception {
		// Photos 6 to 80 bring the grid to 81 cells, enough to scroll far down.
		for (int i = 6; i <= 80; i++)
			Anfitrion.foto(camara, "IMG_" + i + ".jpg", 64, 48);
		Anfitrion.concedePermiso();
		media = Anfitrion.lanza().get();
		// Pro lifts the selection limit, so a range of five is not cut short.
		media.purchased = true;
		// The intent started here is discarded; the grid is launched from a hand-made intent with
		// the Camera path and empty selection lists.
		pulsaSeleccion();
		Intent alGrid = new Intent().putExtra("uri", camara.getPath())
				.putExtra("selectimg", new ArrayList<String>()).putExtra("selectvideo", new ArrayList<String>());
		galleryActivity grid = Robolectric.buildActivity(galleryActivity.class, alGrid).setup().get();
		GridView rejilla = grid.findViewById(R.id.PhoneImageGrid);
		// Thirty scrolls of 100 px, each followed by 100 ms of idle time.
		for (int i = 0; i < 30; i++) {		// hasta el final: las celdas de arriba se reciclan abajo
			rejilla.scrollListBy(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Waits until every visible cell has its thumbnail, so recycled cells show their new
		// images before any click.
		Anfitrion.espera(() -> {
			for (int k = 0; k < rejilla.getChildCount(); k++)
				if (((ViewHolder) rejilla.getChildAt(k).getTag()).imageview.getDrawable() == null)
					return false;
			return true;
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int primera = rejilla.getFirstVisiblePosition();
		assertTrue(primera > 40);
		// A click on child 1 followed by a long press on child 5 selects children 1 to 5, five
		// cells, counted from the first visible position.
		rejilla.getChildAt(1).performClick();
		// pulsación larga de verdad sobre la miniatura, cuatro más allá: marca el tramo entero
		View larga = ((ViewHolder) rejilla.getChildAt(5).getTag()).imageview;
		long t = SystemClock.uptimeMillis();
		// A real down event, 1 s of idle time and an up event at t + 1000 let the view's own
		// long-press detection fire.
		larga.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		larga.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
		Anfitrion.idle();
		assertEquals("5 images, 0 videos selected", ((TextView) grid.findViewById(R.id.textgal)).getText().toString());
		// Only children 1 to 5 show the selection mark; recycled cells outside the range must not
		// keep an old mark.
		for (int k = 0; k < rejilla.getChildCount(); k++)
			assertEquals("celda " + (primera + k), k >= 1 && k <= 5 ? View.VISIBLE : View.INVISIBLE,
					((ViewHolder) rejilla.getChildAt(k).getTag()).selectimg.getVisibility());
	}

	@Test
	public void volverDeLaCuadriculaSigueEnLaLista() throws Exception {
		Anfitrion.concedePermiso();
		media = Anfitrion.lanza().get();
		GalleryListActivity lista = Robolectric.buildActivity(GalleryListActivity.class, pulsaSeleccion().intent).setup().get();
		((ListView) lista.findViewById(R.id.listalbum)).performItemClick(null, 0, 0);
		Intent alGrid = shadowOf(lista).getNextStartedActivity();
		// A hand-made grid result holding one photo path.
		Intent vuelta = new Intent().putExtra("selectimg", new ArrayList<>(List.of("/x.jpg")))
				.putExtra("selectvideo", new ArrayList<String>());
		shadowOf(lista).receiveResult(alGrid, Activity.RESULT_OK, vuelta);
		// This result leaves the list open; a later Back finishes it and returns the selection it
		// received.
		assertFalse(lista.isFinishing());
		lista.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(lista.isFinishing());
		assertEquals(List.of("/x.jpg"), shadowOf(lista).getResultIntent().getStringArrayListExtra("selectimg"));
	}

	@Test
	public void elPermisoDeLaPestanaWebAbreLosAlbumes() throws Exception {
		// No permission is granted before this launch.
		media = Anfitrion.lanza().get();
		Anfitrion.responde(media, false);		// denegado al arrancar
		// Drains every intent started so far, so the next read shows only what the select button
		// starts.
		while (shadowOf(media).getNextStartedActivityForResult() != null)
			;
		// While permission is still missing, the button asks for it again instead of opening the
		// albums.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, pulsaSeleccion().intent.getAction());
		// Granting the permission at this point both opens the album list and loads the albums.
		Anfitrion.responde(media, true);
		ShadowActivity.IntentForResult pedido = shadowOf(media).getNextStartedActivityForResult();
		assertEquals(GalleryListActivity.class.getName(), pedido.intent.getComponent().getClassName());
		assertTrue(media.albumshow.contains("Camera"));
		Anfitrion.idle();
		assertEquals("Media Transfer", media.getSelected().nombre());		// la pestaña web ya lista los álbumes
	}
}

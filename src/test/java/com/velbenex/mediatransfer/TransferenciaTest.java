package com.velbenex.mediatransfer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Pestaña de dispositivos: descubrimiento por mDNS y envío de teléfono a teléfono (puerto 8000).
 */
@RunWith(RobolectricTestRunner.class)
public class TransferenciaTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MediatransferActivity media;

	@After
	public void fin() throws Exception {
		Anfitrion.detiene(media);
	}

	private void arranca(String ipConexion) throws Exception {
		Anfitrion.prepara(tmp.getRoot(), ipConexion, "127.0.0.1");
		Anfitrion.concedePermiso();
		media = Anfitrion.lanza().get();
		media.getSupportActionBar().selectTab(media.getSupportActionBar().getTabAt(1));
		Anfitrion.idle();
	}

	/** Pulsa el primer equipo de la lista y abre la pantalla de progreso que pide la app. */
	private progressView enviaAlPrimero() {
		ListView lista = media.findViewById(R.id.listdevices);
		// Clicking the first device starts progressView, which is built here by hand.
		lista.performItemClick(null, 0, 0);
		return Robolectric.buildActivity(progressView.class, shadowOf(media).getNextStartedActivity()).setup().get();
	}

	private static void atras(progressView p) {
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** La cabecera de a.jpg, de 1000 bytes, y sus 5 primeros bytes. */
	private static byte[] cabeceraYParte() {
		// Seven little-endian ints (28 bytes), the 5-byte name and 5 zero bytes make 38 bytes,
		// filling the buffer exactly; the header announces 1000 bytes, but only 5 follow.
		ByteBuffer cabecera = ByteBuffer.allocate(38).order(ByteOrder.LITTLE_ENDIAN);
		for (int n : new int[]{-11, 1, 1, 1000, 1000, 0, 5})
			cabecera.putInt(n);
		return cabecera.put("a.jpg".getBytes()).put(new byte[5]).array();
	}

	@Test
	public void enviaFotoYVideoASiMismo() throws Exception {
		File camara = new File(tmp.getRoot(), "DCIM/Camera");
		// A 1600x1200 photo leaves room for a lower-quality send to shrink it.
		File foto = Anfitrion.foto(camara, "IMG_1.jpg", 1600, 1200);
		File video = Anfitrion.video(camara, "VID_1.mp4", 200000);
		arranca("127.0.0.2");		// JmDNS en 127.0.0.1: su propio servicio es otro equipo
		// Waits until the own service is in both the list view and listService.
		Anfitrion.espera(() -> ((ListView) media.findViewById(R.id.listdevices)).getAdapter().getCount() == 1
				&& media.transfer.listService.size() == 1);
		((ListView) media.findViewById(R.id.listdevices)).performItemClick(null, 0, 0);
		// Sending with nothing selected only shows the STEXTEMPTY toast.
		assertEquals(media.getString(R.string.STEXTEMPTY), ShadowToast.getTextOfLatestToast());

		media.selectedImages.add(foto.getPath());
		media.selectedVideos.add(video.getPath());
		File album = new File(media.getSelected().ruta());
		enviaAlPrimero();
		// The app is both sender and receiver here, so both the receive-end toast and the send-end
		// toast must appear.
		Anfitrion.espera(() -> ShadowToast.showedToast(media.getString(R.string.ENDRECMSG))
				&& ShadowToast.showedToast(media.getString(R.string.TRANSFERCOMPLETE)));
		// Received files get lowercase names in the selected album, with unchanged bytes at the
		// default quality.
		assertArrayEquals(Files.readAllBytes(foto.toPath()), Files.readAllBytes(new File(album, "img_1.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(album, "vid_1.mp4").toPath()));

		((RadioGroup) media.findViewById(R.id.rgroupwifi)).check(R.id.rtqmed);
		// The medium-quality radio button stores qwifi as 1.
		assertEquals(1, media.getSharedPreferences("mediashare", Context.MODE_PRIVATE).getInt("qwifi", 0));
		// Clearing the toasts keeps the wait below from matching the first transfer.
		ShadowToast.reset();
		enviaAlPrimero();
		Anfitrion.espera(() -> ShadowToast.showedToast(media.getString(R.string.ENDRECMSG))
				&& ShadowToast.showedToast(media.getString(R.string.TRANSFERCOMPLETE)));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// The second copy gets a " 1" suffix instead of overwriting; a bounds-only decode shows
		// the photo went from 1600 to 960 px wide, while the video is unchanged.
		BitmapFactory.decodeFile(new File(album, "img_1 1.jpg").getPath(), o);
		assertEquals(960, o.outWidth);
		assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(album, "vid_1 1.mp4").toPath()));
	}

	@Test
	public void unArchivoQueYaNoEstaCortaElEnvio() throws Exception {
		File camara = new File(tmp.getRoot(), "DCIM/Camera");
		File foto = Anfitrion.foto(camara, "IMG_1.jpg", 160, 120);
		arranca("127.0.0.2");
		Anfitrion.espera(() -> media.transfer.listService.size() == 1);
		media.selectedImages.add(foto.getPath());
		// The video file is never created, so the send fails after the photo; both error messages
		// are expected, formatted with 1.
		media.selectedVideos.add(new File(camara, "borrado.mp4").getPath());		// borrado tras elegirlo
		enviaAlPrimero();
		Anfitrion.espera(() -> Anfitrion.mostrado(String.format(media.getString(R.string.TRANSFERERRORSEND), 1))
				&& Anfitrion.mostrado(String.format(media.getString(R.string.TRANSFERERROR), 1)));
	}

	@Test
	public void conElPuertoOcupadoVuelveAProbarAlVolver() throws Exception {
		ActivityController<MediatransferActivity> c;
		// Holding port 8000 during launch keeps the transfer service from starting; the wait ends
		// once jmdns exists and iniciando is cleared.
		try (ServerSocket ocupado = new ServerSocket(8000)) {
			Anfitrion.prepara(tmp.getRoot(), "127.0.0.1", "127.0.0.1");
			Anfitrion.concedePermiso();
			c = Anfitrion.lanza();
			media = c.get();
			Anfitrion.espera(() -> media.transfer.jmdns != null && !media.transfer.iniciando);
			assertFalse(media.transfer.iniciado);
		}
		// With the port freed, a pause/resume retries; the socket connect proves the app is
		// listening on 8000.
		c.pause().resume();
		Anfitrion.espera(() -> media.transfer.iniciado);
		new Socket("127.0.0.1", 8000).close();
	}

	@Test
	public void descubreYQuitaEquipos() throws Exception {
		arranca("127.0.0.1");		// el propio servicio se ignora
		JmDNS otro = JmDNS.create(InetAddress.getByName("127.0.0.3"), "otro");
		JmDNS ios = JmDNS.create(InetAddress.getByName("127.0.0.4"), "ios");
		try {
			// One device advertises the _mediashare type and is listed by its name; the
			// _mediashare7 one is listed as "iOS", whatever its own name.
			ServiceInfo a = ServiceInfo.create("_mediashare._tcp.local.", "Otro", 8000, "v11 and");
			ServiceInfo b = ServiceInfo.create("_mediashare7._tcp.local.", "Mi", 8000, "v=7");
			otro.registerService(a);
			ios.registerService(b);
			Anfitrion.espera(() -> media.transfer.servicios.containsAll(List.of("Otro", "iOS")) && media.transfer.servicios.size() == 2);
			Anfitrion.espera(() -> ((ListView) media.findViewById(R.id.listdevices)).getAdapter().getCount() == 2);
			otro.unregisterService(a);
			ios.unregisterService(b);
			// Once both services are removed, only the SEARCHING placeholder remains in servicios.
			Anfitrion.espera(() -> media.transfer.servicios.equals(List.of(media.getString(R.string.SEARCHING))));
		} finally {
			otro.close();
			ios.close();
		}
	}

	@Test
	public void unCorteAMitadDeArchivoAvisaDelError() throws Exception {
		arranca("127.0.0.1");
		Anfitrion.espera(() -> media.transfer.iniciado);
		// A raw socket acts as the sender; the header sets recibe, and closing after 5 of 1000
		// bytes must report the error with 0 and delete the partial a.jpg.
		try (Socket s = new Socket("127.0.0.1", 8000)) {
			s.getOutputStream().write(cabeceraYParte());
			Anfitrion.espera(() -> media.transfer.recibe);
		}
		Anfitrion.espera(() -> Anfitrion.mostrado(String.format(media.getString(R.string.TRANSFERERROR), 0)));
		assertFalse(media.transfer.recibe);
		assertFalse(new File(media.getSelected().ruta(), "a.jpg").exists());
	}

	@Test
	public void atrasAlRecibirCortaLaConexion() throws Exception {
		arranca("127.0.0.1");
		Anfitrion.espera(() -> media.transfer.iniciado);
		try (Socket s = new Socket("127.0.0.1", 8000)) {
			s.getOutputStream().write(cabeceraYParte());
			// Back is pressed only once the progress screen has been requested.
			Anfitrion.espera(() -> shadowOf(media).peekNextStartedActivity() != null);
			atras(Robolectric.buildActivity(progressView.class, shadowOf(media).getNextStartedActivity()).setup().get());
			// The read blocks up to 10 s; -1 means the app closed its end of the connection.
			s.setSoTimeout(10000);
			assertEquals(-1, s.getInputStream().read());		// la app cerró la conexión
		}
		Anfitrion.espera(() -> Anfitrion.mostrado(String.format(media.getString(R.string.TRANSFERERROR), 0)));
		assertFalse(new File(media.getSelected().ruta(), "a.jpg").exists());
	}

	@Test
	public void atrasAlEnviarTerminaElEnvio() throws Exception {
		// A 10,000,000-byte video cannot fit in socket buffers that nobody reads, so the send is
		// still running when Back is pressed.
		File video = Anfitrion.video(new File(tmp.getRoot(), "DCIM/Camera"), "VID_1.mp4", 10000000);
		arranca("127.0.0.1");
		JmDNS otro = JmDNS.create(InetAddress.getByName("127.0.0.3"), "otro");
		try (ServerSocket lento = new ServerSocket(32000, 1, InetAddress.getByName("127.0.0.3"))) {
			otro.registerService(ServiceInfo.create("_mediashare._tcp.local.", "Lento", 32000, "v11 and"));
			Anfitrion.espera(() -> media.transfer.listService.size() == 1);
			media.selectedVideos.add(video.getPath());
			progressView p = enviaAlPrimero();
			try (Socket s = lento.accept()) {		// no lee: el archivo no cabe en lo que el sistema guarda
				// Waiting for the first bytes ensures Back lands during the send, which must then
				// report the send error with 0.
				Anfitrion.espera(() -> s.getInputStream().available() > 0);
				atras(p);
				Anfitrion.espera(() -> Anfitrion.mostrado(String.format(media.getString(R.string.TRANSFERERRORSEND), 0)));
			}
		} finally {
			otro.close();
		}
	}
}

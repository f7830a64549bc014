/*
 * Exercises the web page that the running app serves, over real HTTP through Anfitrion. The setup
 * puts two photos (2000×1500 and 300×200) and one 50000-byte video in a temporary DCIM/Camera
 * folder and starts the activity. It then fills the activity's selection with all three files
 * directly, so every test fetches pages, thumbnails, zips, uploads or deletions of that same
 * selection. album is the folder of the album currently picked on the activity, where uploads
 * land. The teardown puts the JVM-wide default locale back to English and stops the activity, so a
 * locale change in one test does not carry into the next.
 */
package com.velbenex.mediatransfer;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * La página web del puerto 8080, sobre el servidor que arranca la app.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MediatransferActivity media;
	File foto, video, album;

	@Before
	public void arranca() throws Exception {
		File camara = new File(tmp.getRoot(), "DCIM/Camera");
		foto = Anfitrion.foto(camara, "IMG_1.jpg", 2000, 1500);
		Anfitrion.foto(camara, "IMG_2.jpg", 300, 200);
		video = Anfitrion.video(camara, "VID_1.mp4", 50000);
		Anfitrion.prepara(tmp.getRoot(), "127.0.0.1", "127.0.0.1");
		Anfitrion.concedePermiso();
		media = Anfitrion.lanza().get();
		// The selection lists are filled directly, without the UI; these paths are what the index
		// lists and what the zips and the delete request act on.
		media.selectedImages.add(foto.getPath());
		media.selectedImages.add(new File(camara, "IMG_2.jpg").getPath());
		media.selectedVideos.add(video.getPath());
		album = new File(media.getSelected().ruta());
	}

	@After
	public void fin() throws Exception {
		Locale.setDefault(Locale.ENGLISH);
		Anfitrion.detiene(media);
	}

	@Test
	public void indiceListaLaSeleccionPorIdioma() throws Exception {
		// Each file appears under its album name, Camera, after a size prefix: /images_small for
		// thumbnails and /images_big for the originals.
		String pagina = Anfitrion.get("/").texto();
		assertTrue(pagina.contains("<img src=\"/images_small/Camera/IMG_1.jpg\""));
		assertTrue(pagina.contains("<img src=\"/images_small/Camera/IMG_2.jpg\""));
		assertTrue(pagina.contains("var videos = ['/images_big/Camera/VID_1.mp4'];"));
		assertTrue(pagina.contains("confirmalite()"));
		assertFalse(pagina.contains("%%"));
		Locale.setDefault(new Locale("es"));
		// The page is rebuilt on every request, so changing the default locale shows up in the
		// lang attribute of the next fetch.
		assertTrue(Anfitrion.get("/").texto().contains("<html lang=\"es\">"));
	}

	@Test
	public void miniaturaMedianaYCompleta() throws Exception {
		Bitmap mini = decodifica(Anfitrion.get("/images_small/Camera/IMG_1.jpg").cuerpo);
		assertEquals(4 / 3f, mini.getWidth() / (float) mini.getHeight(), 0.05f);		// la foto reducida, no el marcador
		// The 2000-pixel-wide original must come back reduced, and the centre pixel below must
		// match the expected colour within 8 per channel.
		assertTrue(mini.getWidth() < 200);
		int color = mini.getPixel(mini.getWidth() / 2, mini.getHeight() / 2);
		assertEquals(180, Color.red(color), 8);
		assertEquals(200, Color.blue(color), 8);
		// The media provider gives videos no thumbnail, so the request for one must still answer
		// with a 96×96 marker image.
		Bitmap marcador = decodifica(Anfitrion.get("/images_small/Camera/VID_1.mp4").cuerpo);
		assertEquals(96, marcador.getWidth());
		assertEquals(96, marcador.getHeight());
		// Medium size is 960 wide with the aspect kept: 1500 × 960 / 2000 = 720 high.
		Bitmap mediana = decodifica(Anfitrion.get("/images/Camera/IMG_1.jpg").cuerpo);
		assertEquals(960, mediana.getWidth());
		assertEquals(720, mediana.getHeight());
		// /images_big sends the stored file byte for byte, for videos as well as photos.
		assertArrayEquals(Files.readAllBytes(foto.toPath()), Anfitrion.get("/images_big/Camera/IMG_1.jpg").cuerpo);
		assertArrayEquals(Files.readAllBytes(video.toPath()), Anfitrion.get("/images_big/Camera/VID_1.mp4").cuerpo);
	}

	@Test
	public void zipsConLaSeleccion() throws Exception {
		List<String> nombres = new ArrayList<>();
		// The full zip must hold only the selected photos, in selection order and named without
		// their folder; the first entry must equal the original file.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Anfitrion.get("/photos.zip").cuerpo));
		ByteArrayOutputStream primera = new ByteArrayOutputStream();
		for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
			nombres.add(e.getName());
			if (nombres.size() == 1)
				zip.transferTo(primera);
		}
		assertEquals(List.of("IMG_1.jpg", "IMG_2.jpg"), nombres);
		assertArrayEquals(Files.readAllBytes(foto.toPath()), primera.toByteArray());

		// The medium zip reduces each photo the way /images does, so the 2000-wide photo comes out
		// 960 wide.
		zip = new ZipInputStream(new ByteArrayInputStream(Anfitrion.get("/photos-med.zip").cuerpo));
		assertEquals("IMG_1.jpg", zip.getNextEntry().getName());
		assertEquals(960, decodifica(zip.readAllBytes()).getWidth());
		assertEquals("IMG_2.jpg", zip.getNextEntry().getName());
	}

	@Test
	public void subidaAlAlbumElegido() throws Exception {
		byte[] datos = Files.readAllBytes(foto.toPath());
		// Uploading the same name twice keeps both files: the second gets a space and a counter
		// before the extension, giving IMG_1 1.jpg.
		assertTrue(Anfitrion.sube("IMG_1.jpg", datos, 2).texto().contains("success"));
		assertTrue(Anfitrion.sube("IMG_1.jpg", datos, 2).texto().contains("success"));
		assertArrayEquals(datos, Files.readAllBytes(new File(album, "IMG_1.jpg").toPath()));
		assertArrayEquals(datos, Files.readAllBytes(new File(album, "IMG_1 1.jpg").toPath()));
		// A name with no extension gets the counter at its end instead, giving notas 1.
		assertTrue(Anfitrion.sube("notas", datos, 1).texto().contains("success"));		// sin extensión
		assertTrue(Anfitrion.sube("notas", datos, 1).texto().contains("success"));
		assertTrue(new File(album, "notas 1").exists());

		((RadioGroup) media.findViewById(R.id.rgroupweb)).check(R.id.rwqmed);
		assertEquals(1, media.getSharedPreferences("mediashare", Context.MODE_PRIVATE).getInt("qweb", 0));
		Anfitrion.sube("grande.jpg", datos, 1);
		Bitmap b = BitmapFactory.decodeFile(new File(album, "grande.jpg").getPath());
		assertEquals(960, b.getWidth());
	}

	@Test
	public void subidaAUnAlbumDeOtroVolumenAvisaDelError() throws Exception {
		// un álbum en otra tarjeta (otro sistema de archivos): el archivo subido no se puede mover allí
		Path sd = Files.createTempDirectory(Paths.get("/dev/shm"), "sd");
		Path enlace = new File(tmp.getRoot(), "SD").toPath();
		try {
			Anfitrion.foto(sd.toFile(), "a.jpg", 40, 30);
			Files.createSymbolicLink(enlace, sd);
			// The library is rescanned so that SD appears in albumshow; idle lets the work posted
			// to the main thread run before the spinner is set.
			media.initLibrary();
			Anfitrion.idle();
			((Spinner) media.findViewById(R.id.spinwebalbum)).setSelection(media.albumshow.indexOf("SD"));
			Anfitrion.idle();
			assertEquals("SD", media.getSelected().nombre());
			assertTrue(Anfitrion.sube("clip.mp4", new byte[100], 1).texto().contains("error"));
			// A failed upload must leave no file behind in the target album.
			assertFalse(new File(sd.toFile(), "clip.mp4").exists());
		} finally {
			// The cleanup removes the link and the fixture photo first, because Files.delete fails
			// on a folder that is not empty.
			Files.deleteIfExists(enlace);
			Files.deleteIfExists(sd.resolve("a.jpg"));
			Files.delete(sd);
		}
	}

	@Test
	public void borrarSoloSiEsPro() throws Exception {
		// Without a purchase, the request still answers OK but deletes nothing.
		assertEquals("OK", Anfitrion.get("/delete-select").texto());
		assertTrue(foto.exists());
		media.purchased = true;
		Anfitrion.get("/delete-select");
		// Once purchased, every selected file is deleted, the video as well, and the selection
		// lists are emptied.
		assertFalse(foto.exists());
		assertFalse(video.exists());
		assertTrue(media.selectedImages.isEmpty());
	}

	@Test
	public void assetsY404() throws Exception {
		assertTrue(Anfitrion.get("/about.html").texto().contains("Media Transfer"));
		assertEquals(404, Anfitrion.get("/no/existe.html").codigo);
	}

	private static Bitmap decodifica(byte[] b) {
		// BitmapFactory returns null for bytes it can't decode, so a response that is not an image
		// fails the test with a NullPointerException at the first getWidth call.
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}
}

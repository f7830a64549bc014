/*
 * Drives the support tab (tab 2) after a normal start, through its ListView. The tests check the
 * titles and section headers, what each entry starts, and that the purchase entries leave the app
 * unpaid when no purchase completes. titulos flattens the adapter items into strings and marks
 * sections with "# ". pulsa clicks an entry by its title and returns the intent the activity
 * started.
 */
package com.velbenex.mediatransfer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.velbenex.mediatransfer.item.EntryItem;
import com.velbenex.mediatransfer.item.Item;
import com.velbenex.mediatransfer.item.SectionItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pestaña de soporte: ayuda, acerca de, Pro por la facturación de Google Play y el resto.
 */
@RunWith(RobolectricTestRunner.class)
public class SoporteTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MediatransferActivity media;
	ListView lista;

	@Before
	public void arranca() throws Exception {
		Anfitrion.prepara(tmp.getRoot(), "127.0.0.1", "127.0.0.1");
		Anfitrion.concedePermiso();
		media = Anfitrion.lanza().get();
		media.getSupportActionBar().selectTab(media.getSupportActionBar().getTabAt(2));
		Anfitrion.idle();
		// The list comes from the support fragment only after the tab is selected and the looper
		// has run.
		lista = media.support.getListView();
	}

	@After
	public void fin() throws Exception {
		Anfitrion.detiene(media);
	}

	private List<String> titulos() {
		List<String> t = new ArrayList<>();
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			Item item = (Item) lista.getAdapter().getItem(i);
			// The "# " prefix keeps a header such as "# About" apart from an entry with the same
			// title.
			t.add(item.isSection() ? "# " + ((SectionItem) item).title : ((EntryItem) item).title);
		}
		return t;
	}

	/** Pulsa la entrada con ese título y devuelve lo que la app abre. */
	private Intent pulsa(int titulo) {
		// lastIndexOf picks the last entry whose title matches.
		int pos = titulos().lastIndexOf(media.getString(titulo));
		lista.performItemClick(lista.getAdapter().getView(pos, null, lista), pos, pos);
		// Returns null when nothing was started, as with a header or when no activity can handle
		// the intent.
		return shadowOf(media).getNextStartedActivity();
	}

	private String abreAyuda(int titulo) {
		Intent i = pulsa(titulo);
		assertEquals(HelpActivity.class.getName(), i.getComponent().getClassName());
		HelpActivity ayuda = Robolectric.buildActivity(HelpActivity.class, i).setup().get();
		// The help screen's WebView shows which page each entry opens through its last loaded URL.
		return shadowOf((WebView) ayuda.findViewById(R.id.webhelp)).getLastLoadedUrl();
	}

	@Test
	public void entradasYSusPantallas() throws Exception {
		assertEquals(List.of("# Help", "Sending between phones", "Using the web page", "Wi-Fi needed",
				"# Pro version", "Upgrade to Pro", "Restore purchases",
				"# About", "Send feedback", "Rate this app", "Tell a friend", "More apps", "About"), titulos());
		// Position 0 is the Help header, which the adapter reports as disabled.
		assertFalse(lista.getAdapter().isEnabled(0));
		lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);		// una cabecera no hace nada
		assertNull(shadowOf(media).getNextStartedActivity());

		assertEquals("file:///android_asset/helpcomm.html", abreAyuda(R.string.helpcomm));
		assertEquals("file:///android_asset/helpweb.html", abreAyuda(R.string.helpweb));
		assertEquals("file:///android_asset/helpwifi.html", abreAyuda(R.string.helpwifi));
		assertEquals("file:///android_asset/about.html", abreAyuda(R.string.ABOUT));
		assertEquals("https://appmaker.example/apps", abreAyuda(R.string.MOREAPP));

		Intent correo = pulsa(R.string.FEEDBACK);
		assertEquals(Intent.ACTION_SEND, correo.getAction());
		assertArrayEquals(new String[]{"support@appmaker.example"}, correo.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("market://details?id=com.velbenex.mediatransfer", pulsa(R.string.RATEAPP).getDataString());
		Intent amigo = pulsa(R.string.TELLFRIEND);
		assertEquals("text/html", amigo.getType());
		assertTrue(amigo.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("com.velbenex.mediatransfer"));
		// checkActivities(true) makes starts fail for intents no installed activity handles, so
		// the rate entry then starts nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);		// un teléfono sin tienda
		assertNull(pulsa(R.string.RATEAPP));
	}

	@Test
	public void mejorarYRestaurarQuedanSinPagar() throws Exception {
		// Waits until the recorded billing activity includes the inventory load from startup.
		Anfitrion.espera(() -> Anfitrion.facturacion.contains("compras"));		// inventario cargado al arrancar
		pulsa(R.string.UPGRADEPRO);
		Anfitrion.espera(() -> Anfitrion.facturacion.contains("compra media.fullversion"));
		pulsa(R.string.RESTORE);		// recarga el inventario (checkout lo guarda en caché)
		// Twenty-five rounds of a 20 ms sleep and an idle, about half a second, give billing
		// callbacks time to reach the main thread.
		for (int i = 0; i < 25; i++) {
			Thread.sleep(20);
			Anfitrion.idle();
		}
		assertFalse(media.isPro());
		// Rebuilding the list still offers the upgrade entry, since the app is not Pro.
		media.support.cargaLista();
		assertTrue(titulos().contains("Upgrade to Pro"));
	}
}

package com.velbenex.mediatransfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Arranca la app bajo Robolectric: mvn test -Dtest=StartApp [-Dstart.ip=127.0.0.1]
 * [-Dstart.storage=almacen] [-Dstart.seconds=600]. Hace la parte del teléfono y lanza cada
 * actividad que la app abre; imprime la dirección web y lo que cambia.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		String ip = System.getProperty("start.ip", "127.0.0.1");
		File almacen = new File(System.getProperty("start.storage", "almacen")).getAbsoluteFile();
		long fin = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("start.seconds", "600"));
		Anfitrion.prepara(almacen, ip, ip);
		Anfitrion.concedePermiso();
		// un teléfono abre la pantalla de progreso en menos de los 200 ms que httpServer le da:
		// se carga una vez antes (sin nada que mostrar, se cierra sola)
		Robolectric.buildActivity(progressView.class).create();
		ActivityController<MediatransferActivity> main = Anfitrion.lanza();
		MediatransferActivity media = main.get();
		System.out.println("storage: " + almacen);
		List<ActivityController<? extends Activity>> abiertas = new ArrayList<>();
		String antes = "";
		while (System.currentTimeMillis() < fin && !media.isFinishing()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				System.out.println("started: " + i);
				if (i.getComponent() != null)
					abiertas.add(Robolectric.buildActivity(
							Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup());
			}
			for (ActivityController<? extends Activity> c : new ArrayList<>(abiertas)) {
				if (c.get().isFinishing()) {
					c.pause().stop().destroy();
					abiertas.remove(c);
				}
			}
			TextView dir = media.findViewById(R.id.twebdir);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			String ahora = "web: " + (dir == null ? "" : dir.getText()) + "\ndevices: " + media.transfer.servicios
					+ "\nalbum: " + (media.getSelected() == null ? "" : Arrays.toString(new File(media.getSelected().ruta()).list()))
					+ "\ntoast: " + ShadowToast.getTextOfLatestToast()
					+ "\ndialog: " + (d == null ? "" : shadowOf(d).getMessage());
			if (!ahora.equals(antes))
				System.out.println(ahora);
			antes = ahora;
		}
		main.userLeaving();
		Anfitrion.detiene(media);
		main.pause().stop().destroy();
	}
}

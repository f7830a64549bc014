/*
 * Fills a list fragment with help, upgrade and about entries built from string resources, and acts
 * on taps. A tap is matched to its action by comparing the entry's title with the same resources.
 * Actions include opening HelpActivity with a link, composing feedback or share messages, opening
 * the store page, and starting a pro purchase or restore. The media field must be set before the
 * view is created, because cargaLista calls media.isPro(), and the pro section appears only when
 * that returns false.
 */
package com.velbenex.mediatransfer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velbenex.mediatransfer.item.EntryAdapter;
import com.velbenex.mediatransfer.item.EntryItem;
import com.velbenex.mediatransfer.item.Item;
import com.velbenex.mediatransfer.item.SectionItem;

import java.util.ArrayList;
import java.util.Locale;

public class supportFrangment extends ListFragment {


    public MediatransferActivity media;
    /**
     * The adapter is built from this list, so a ListView position indexes it directly, section
     * headers included.
     */
    ArrayList<Item> items = new ArrayList<Item>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.supportview, container, false);

        cargaLista();


        return view;
    }

    public void cargaLista() {
        items.clear();
        items.add(new SectionItem(getString(R.string.HELP)));
        items.add(new EntryItem(getString(R.string.helpcomm)));
        items.add(new EntryItem(getString(R.string.helpweb)));
        items.add(new EntryItem(getString(R.string.helpwifi)));
        if (!media.isPro()) {
            items.add(new SectionItem(getString(R.string.PROVER)));
            items.add(new EntryItem(getString(R.string.UPGRADEPRO)));
            items.add(new EntryItem(getString(R.string.RESTORE)));
        }
        items.add(new SectionItem(getString(R.string.ABOUT)));

        items.add(new EntryItem(getString(R.string.FEEDBACK)));
        items.add(new EntryItem(getString(R.string.RATEAPP)));
        items.add(new EntryItem(getString(R.string.TELLFRIEND)));
        items.add(new EntryItem(getString(R.string.MOREAPP)));
        items.add(new EntryItem(getString(R.string.ABOUT)));


        EntryAdapter adapter = new EntryAdapter(getActivity(), items);

        setListAdapter(adapter);
    }

    /**
     * Registers media under "media" for HelpActivity to read, sets media.muestraActivity, and
     * passes the page in the "link" extra.
     */
    private void cargaAyuda(String link) {
        Bundle extras = new Bundle();
        extras.putString("link", link);
        IntentHelper.addObjectForKey(media, "media");
        media.muestraActivity = true;
        Intent intent = new Intent(getActivity(),
                HelpActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Section headers are skipped here. This matters because the ABOUT header and the ABOUT
        // entry share one string, so only the entry reaches the about branch.
        if (!items.get(position).isSection()) {
            EntryItem item = (EntryItem) items.get(position);
            Intent intent;
            if (item.title.equals(getString(R.string.helpcomm))) {
                cargaAyuda(getString(R.string.helpcommlink));

            } else if (item.title.equals(getString(R.string.helpweb))) {
                cargaAyuda(getString(R.string.helpweblink));

            } else if (item.title.equals(getString(R.string.helpwifi))) {
                cargaAyuda(getString(R.string.helpwifilink));

            } else if (item.title.equals(getString(R.string.FEEDBACK))) {
                // The subject is chosen by whether the device language is "es". The body is blank
                // lines followed by the Android release and the app version name; the version
                // stays empty if the package lookup fails.
                intent = new Intent(Intent.ACTION_SEND);
                String[] to = {"support@appmaker.example"};
                intent.putExtra(Intent.EXTRA_EMAIL, to);
                String lang = Locale.getDefault().getLanguage();
                String projectName = "";
                if (lang.equals("es"))
                    projectName = "Transfiere Fotos y Video F\u00e1cil Android";
                else
                    projectName = "Easy media Transfer Android";
                intent.putExtra(Intent.EXTRA_SUBJECT, projectName);
                intent.setType("plain/text");
                String versionName = "";
                try {
                    PackageManager manager = getActivity().getPackageManager();
                    PackageInfo info = manager.getPackageInfo(
                            getActivity().getPackageName(), 0);
                    versionName = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String mensaje = String
                        .format("\n\n\n\n-------------------------------\nAndroid: %s\nAPP Version: %s\n-------------------------------\n",
                                Build.VERSION.RELEASE, versionName);
                intent.putExtra(Intent.EXTRA_TEXT, mensaje);

                startActivity(intent);
            } else if (item.title.equals(getString(R.string.RATEAPP))) {
                // The market: URI resolves only when an app on the device handles it; without one
                // nothing opens.
                Uri uri = Uri.parse("market://details?id="
                        + getActivity().getApplicationContext()
                        .getPackageName());
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
                } catch (ActivityNotFoundException e) {
                    Log.e("support", "no market app: " + e.getMessage());
                }
            } else if (item.title.equals(getString(R.string.TELLFRIEND))) {
                String lang = Locale.getDefault().getLanguage();
                // TXTMAILFRIEND is formatted with the package name, prefixed with the app name,
                // and sent as HTML through Html.fromHtml.
                intent = new Intent(Intent.ACTION_SEND);
                String projectName = "";
                if (lang.equals("es"))
                    projectName = "Prueba Transfiere Fotos y Video F\u00e1cil para Android";
                else
                    projectName = "Try Easy media Transfer for Android";
                intent.putExtra(Intent.EXTRA_SUBJECT, projectName);

                intent.setType("text/html");
                String texto = String.format(getString(R.string.TXTMAILFRIEND),
                        getActivity().getPackageName());
                texto = String.format("%s %s", getString(R.string.app_name), texto);
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(texto));

                startActivity(intent);
            } else if (item.title.equals(getString(R.string.MOREAPP))) {
                // Follows the same steps as cargaAyuda, using the OTHERAPPLINK string as the link.
                Bundle extras = new Bundle();
                String link = getString(R.string.OTHERAPPLINK);

                extras.putString("link", link);
                IntentHelper.addObjectForKey(media, "media");
                media.muestraActivity = true;
                intent = new Intent(getActivity(),
                        HelpActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
            } else if (item.title.equals(getString(R.string.ABOUT))) {
                // The about page is passed as the link value "about.html".
                cargaAyuda("about.html");
            } else if (item.title.equals(getString(R.string.UPGRADEPRO))) {
                media.compraPro();
            } else if (item.title.equals(getString(R.string.RESTORE))) {
                media.restorePurchases();
            }
        }
        // The default handling still runs after any action above.
        super.onListItemClick(l, v, position, id);
    }
}

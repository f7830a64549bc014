/*
 * Shows the progress of a transfer: a bar, a caption, an "n of m" counter and a thumbnail. It
 * looks up a transfercontroller or an httpServer through IntentHelper and sets itself as that
 * object's progress field. The transfer code calls actualizaProgreso, setTextonum, setImg and
 * setTexto from any thread; each stores its value in a field and posts a short string key, and the
 * handler applies it to the views on the main thread. onStop stops the transfer and the services
 * unless Back or cierraProgreso set terminado first, and it always detaches itself from both
 * sources.
 */
package com.velbenex.mediatransfer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class progressView extends Activity {

    public MediatransferActivity media;
    public transfercontroller transfer;
    public httpServer httpserver;
    Bitmap img;
    int progreso = 0;
    String texto;
    int tipo;
    String tnum;
    boolean terminado = false;
    /**
     * Created without a Looper argument, so it runs on the thread that builds the activity. It
     * reads the shared field when the message is handled, so a newer value set before then is the
     * one shown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String sname = (String) msg.obj;

            if (sname.equals("p")) {
                ProgressBar pbar = findViewById(R.id.pbarprg);
                pbar.setProgress(progreso);
            } else if (sname.equals("t")) {
                TextView itemProgress = findViewById(R.id.tprg);
                itemProgress.setText(texto);
            } else if (sname.equals("tn")) {
                TextView itemProgress = findViewById(R.id.tprgnum);
                itemProgress.setText(tnum);
            } else if (sname.equals("img")) {
                ImageView imagen = findViewById(R.id.iprgimgview);
                imagen.setImageBitmap(img);
            } else if (sname.equals("itipo")) {
                ImageView imagen = findViewById(R.id.iprgtipo);
                imagen.setImageBitmap(img);
            } else {
                super.handleMessage(msg);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progressview);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        transfer = (transfercontroller) IntentHelper.getObjectForKey("transfer");
        media = (MediatransferActivity) IntentHelper.getObjectForKey("media");
        httpserver = (httpServer) IntentHelper.getObjectForKey("httpserver");

        ImageView imagen = findViewById(R.id.iprgimgview);

        imagen.setImageBitmap(null);

        TextView itemProgress = findViewById(R.id.tprgnum);
        itemProgress.setText("");

        itemProgress = findViewById(R.id.tprg);
        itemProgress.setText(getResources().getString(R.string.STARTTRANSFER));


        // Only a transfer that is sending or receiving reports here. Sending is started on a new
        // thread so the work stays off the main thread. With no usable source, the screen closes
        // at once.
        if (transfer != null && (transfer.envia || transfer.recibe)) {
            transfer.progress = this;
            if (transfer.envia)
                new Thread(new Runnable() {
                    public void run() {
                        transfer.iniciaEnvio();
                    }
                }).start();
        } else if (httpserver != null) {
            httpserver.progress = this;
        } else {
            finish();
        }


    }

    /**
     * When terminado is false, the stop was not caused by Back or cierraProgreso, so the transfer
     * and the services are stopped too. The progress references are then cleared, so the sources
     * stop calling into this activity.
     */
    public void onStop() {
        if (!terminado) {
            if (transfer != null) transfer.stoptransfer();
            if (media != null) media.detieneServicios();
            finish();
        }
        terminado = false;
        if (transfer != null) transfer.progress = null;
        if (httpserver != null) httpserver.progress = null;
        super.onStop();
    }

    public void actualizaProgreso(int prog) {
        progreso = prog;
        Message msg = Message.obtain();
        msg.obj = "p";
        handler.sendMessage(msg);
    }

    public void setTextonum(int actual, int total) {
        // For example, 3 and 10 give "3 <OF text> 10".
        tnum = String.format("%d %s %d", actual, getResources().getString(R.string.OF), total);
        Message message = Message.obtain();
        message.obj = "tn";
        handler.sendMessage(message);
    }

    public void setImg(Bitmap bitmap) {
        img = bitmap;
        Message msg = Message.obtain();
        msg.obj = "img";
        handler.sendMessage(msg);
    }

    public void setTexto(String texto) {
        this.texto = texto;
        Message msg = Message.obtain();
        msg.obj = "t";
        handler.sendMessage(msg);
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                // Back stops the transfer itself but sets terminado, so the onStop that follows
                // finish leaves the services running.
                terminado = true;
                if (transfer != null) {
                    transfer.stoptransfer();
                    transfer.envia = false;
                    transfer.recibe = false;
                }
                finish();
                return true;
        }

        return super.onKeyDown(keycode, e);
    }


    /**
     * May be called from a worker thread. The flags are set at once, but finish is posted to the
     * UI thread.
     */
    public void cierraProgreso() {
        terminado = true;
        if (transfer != null) {
            transfer.envia = false;
            transfer.recibe = false;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });


    }


}

/*
 * Runs an HTTP server over the media the activity has selected. serve routes each request by its
 * URI to a handler. Handlers stream web assets, thumbnails, medium, full or original files and ZIP
 * archives, build the HTML index from the selection, save a POSTed upload, or delete the
 * selection. Most handlers resolve a request path by taking the first entry of the activity's
 * selectedImages or selectedVideos whose path ends with it, then query MediaStore for that path's
 * row. The progress field is shared with the activity: upload and creaZip ask the UI thread to
 * show progress, wait briefly, update the view if it is set, then close it and set the field back
 * to null. Uploads collect in upload and currentupload until the count sent by the client is
 * reached; the batch is then scanned and reset.
 */
package com.velbenex.mediatransfer;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * NanoHTTPD subclass whose single entry point is serve; the handlers below return null when
 * nothing can be served.
 */
public class httpServer extends NanoHTTPD {
    /**
     * Activity that owns the selection lists, the gallery views, the selected album, the content
     * resolver and the temp directory.
     */
    MediatransferActivity media;
    /**
     * Temp directory, created by the constructor if missing; medium renditions and the ZIP archive
     * are written here.
     */
    File rutaTmp;
    /**
     * Number of files received in the current upload batch; reset to 0 when an upload starts with
     * no progress view, and compared with the client's cantidad to detect the batch end.
     */
    int currentupload = 0;

    /**
     * This class never assigns a view here, it only clears it; every use is guarded because the
     * view may still be missing after the short wait that follows muestraProgresoWeb.
     */
    public progressView progress;

    /**
     * Absolute paths of the files saved in the current batch; handed to MediaScannerWrapper at the
     * batch end, then replaced by a fresh list.
     */
    List<String> upload = new ArrayList<String>();

    /**
     * Gives the activity's rutatmp to NanoHTTPD both as a File and as its absolute path, then
     * creates that directory if it does not exist yet.
     */
    public httpServer(MediatransferActivity _media) throws IOException {

        super(8080, _media.rutatmp, _media.rutatmp.getAbsolutePath());
        media = _media;
        rutaTmp = _media.rutatmp;
        if (!rutaTmp.exists()) {
            rutaTmp.mkdirs();
        }
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms,
                          Properties files) {
        System.out.println(method + " '" + uri + "' " + parms.get("cantidad"));

        // The three image routes match by prefix and the other fixed routes match exactly. Any
        // other URI goes to upload when the method is POST, whatever its path. Otherwise it is
        // looked up as an asset, so a GET of "/js/app.js" opens asset "js/app.js".
        if (uri.startsWith("/images_small/")) {
            // thumbnail
            return getImageSmall(uri, MediaStore.Images.Thumbnails.MICRO_KIND);
        } else if (uri.startsWith("/images/")) {
            // Mediano
            return getMediumImage(uri);
        } else if (uri.startsWith("/images_big/")) {
            // Big
            return getImageFull(uri);
        } else if (uri.equals("/photos.zip")) {
            return creaZip(false);
        } else if (uri.equals("/photos-med.zip")) {
            return creaZip(true);
        } else if (uri.equals("/show-upgrade")) {
            // The dialog is UI work, so it is posted to the main looper; posting returns at once,
            // and the client gets OK before the dialog appears.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    media.isProdelmsg(media);

                }
            });
            return new Response("200 OK", "text/html", "OK");
        } else if (uri.equals("/delete-select")) {
            // Non-pro users get the same OK reply, but nothing is deleted.
            if (media.isPro()) {
                deleteSelect();
            }
            return new Response("200 OK", "text/html", "OK");
        } else if (uri.equals("/")) {
            return muestraIndex();
        } else {
            if (method.equals("POST")) {
                return upload(parms, files);

            } else {
                return getFile(uri);
            }
        }
    }

    /**
     * Deletes each selected image, then each selected video, from MediaStore by an exact match on
     * the DATA column. A failure on one item is logged and the loop moves on. Both selection lists
     * are then cleared whatever the outcome, and the two gallery views are refreshed on the main
     * thread.
     */
    private void deleteSelect() {

        for (int i = 0; i < media.selectedImages.size(); i++) {
            String str = media.selectedImages.get(i);
            try {

                // delete returns the number of rows removed; 0 means no row had exactly this path.
                int eliminadas = media.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{
                                str
                        });
                if (eliminadas > 0) {
                    Log.d("media", "delete" + str);
                } else {
                    Log.d("media", "delete error" + str);
                }
            } catch (Exception e) {
                Log.e("message: ", e.getMessage());
            }
        }

        for (int i = 0; i < media.selectedVideos.size(); i++) {
            String str = media.selectedVideos.get(i);
            try {

                int eliminadas = media.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{
                                str
                        });
                if (eliminadas > 0) {
                    Log.d("media", "delete" + str);
                } else {
                    Log.d("media", "delete error" + str);
                }
            } catch (Exception e) {
                Log.e("message: ", e.getMessage());
            }
        }
        // Cleared even for items whose delete found no row, so those items leave the selection as
        // well.
        media.selectedImages.clear();
        media.selectedVideos.clear();

        // Gallery refreshes touch views, so they are posted to the main looper instead of running
        // on the server thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                media.tranview.updateGallery();
                media.webview.updateGallery();
            }
        });
    }

    /**
     * Serves a file bundled in the app's assets, so web pages can load their scripts, styles and
     * images. The MIME type comes from the text after the last dot. With no dot, lastIndexOf gives
     * -1 and the whole lowercased URI is used as the extension. A missing asset is logged and
     * gives null.
     */
    private Response getFile(String uri) {
// Not found
        Response resp = null;
        try {

            // A one-character URI would leave an empty asset name, so nothing is opened and null
            // is returned.
            if (uri.length() > 1) {
                InputStream mbuffer = media.getAssets().open(uri.substring(1, uri.length()));

                String filtro = uri.substring(uri.lastIndexOf('.') + 1, uri.length()).toLowerCase();
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filtro);

                resp = new Response("200 OK", mime, mbuffer);

            }

        } catch (IOException e) {
            Log.e("message: ", e.getMessage());

        }
        return resp;
    }

    /**
     * Saves one file of a multipart POST into the selected album. NanoHTTPD stores the "upl" part
     * in a temp file whose path arrives in files. The name the client sent is cut to its last path
     * element. Images are resized when the web view's quality is set; other files are moved as
     * they are. A name that already exists gets a " 1", " 2", ... suffix. The progress view, when
     * present, shows the file's preview. When currentupload reaches cantidad, the batch is scanned
     * and closed.
     */
    private Response upload(Properties parms, Properties files) {


// no File uploaded
        String fichero = files.getProperty("upl");
        // A request with no "upl" part gets a null response and does not count toward the batch.
        if (fichero == null) {
            Log.i("WEB", "ERROR NULL files");

            return null;
        }

        File file = new File(fichero);

        // With no cantidad sent it stays 0, and currentupload is at least 1 by the time they are
        // compared, so the batch-end block never runs.
        int cantidad = 0;

        if (parms.get("cantidad") != null) {
            cantidad = Integer.parseInt(parms.get("cantidad").toString());
        }
        // No progress view means this is the first file of a batch. The counter restarts, and the
        // UI thread is asked to show progress. The 200 ms sleep gives the view time to appear
        // before this thread reads the field again.
        if (progress == null) {
            currentupload = 0;
            media.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    media.muestraProgresoWeb();
                }
            });
            try {
                Thread.sleep(200);
                Log.i("WEB", "Muestra progreso: " + currentupload);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Incremented after the possible reset, so the first file of a batch counts as 1.
        currentupload++;

        if (progress != null) {

            // Each file restarts the bar at 0; it is set to 100 once the file is saved.
            progress.actualizaProgreso(0);
            progress.setTexto(progress.getResources().getString(R.string.RECELEMS));

        } else {
            Log.i("WEB", "progress es null: " + currentupload);

        }


        // getName keeps only the last element, so a sent "dir/a.jpg" is stored as "a.jpg" directly
        // in the album.
        String filename = new File(parms.getProperty("Filename")).getName();
        boolean redimensionar = false;
        String rutasd = media.getSelected().ruta();
        File newfile = new File(media.getSelected().ruta(), filename);

        String filtro = "";
        // An extension is taken only when a dot exists and is not the last character: "IMG.JPG"
        // gives "jpg", while "IMG." and "IMG" give "".
        if (filename.lastIndexOf('.') > -1 && filename.lastIndexOf('.') + 1 < filename.length()) {
            filtro = filename.substring(filename.lastIndexOf('.') + 1, filename.length()).toLowerCase();
        }
        // A quality of 0 keeps images as sent. 1 passes 960 to resize, and any other value passes
        // 1280. Only jpg, jpeg and png are resized; gif and bmp are never resized.
        int quality = media.webview.quality;
        if (filtro.equals("jpg") || filtro.equals("png") || filtro.equals("jpeg")) {
            if (quality != 0) {
                redimensionar = true;
            }
        }

        if (redimensionar) {

            // The temp upload is renamed to carry the extension, after any leftover file with that
            // name is deleted. The resize then reads it from that path.
            String ficherodestino = file.getAbsolutePath() + "." + filtro;
            File filedestino = new File(ficherodestino);
            filedestino.delete();

            file.renameTo(filedestino);
            if (!filedestino.exists()) Log.d("WEB", "ERROR NO EXISTE");

            // Output goes to the album directory; the resized file is then renamed to the final,
            // collision-free name.
            ImageResize resize = new ImageResize(new File(media.getSelected().ruta()));

            File reducida;
            if (quality == 1) {
                reducida = resize.resize(filedestino.getAbsolutePath(), 960, false);
            } else {
                reducida = resize.resize(filedestino.getAbsolutePath(), 1280, false);
            }
            if (reducida != null) {

                // For an existing "a.jpg" this tries "a 1.jpg", "a 2.jpg", and so on until a name
                // is free. The extension is lowercased, so an upload named "A.JPG" whose name is
                // taken becomes "A 1.jpg".
                if (newfile.exists()) {
                    String fileNameOnly = "";
                    String name = newfile.getName();
                    if (newfile.getName() != null) {
                        fileNameOnly = newfile.getName();
                    }
                    if (filtro.length() > 0) {
                        fileNameOnly = name.substring(0, name.lastIndexOf("."));
                    }
                    int indice = 1;
                    while (newfile.exists()) {
                        newfile = new File(rutasd, fileNameOnly + " " + indice + "." + filtro.toLowerCase());
                        indice++;
                    }

                }

                reducida.renameTo(newfile);

            } else {
                Log.d("WEB", "ERROR FILE");
                // An error still returns status 200, with a JSON body sent as text/html, after the
                // file was already counted in currentupload.
                return new Response("200 OK", "text/html", "{\"status\":\"error\"}");
            }

        } else {
            // Same suffix search as the resize branch; here the stem keeps the whole name when
            // there is no extension, so "readme" becomes "readme 1".
            if (newfile.exists()) {
                String fileNameOnly = "";
                String name = newfile.getName();
                if (newfile.getName() != null) {
                    fileNameOnly = newfile.getName();
                }
                if (filtro.length() > 0) {
                    fileNameOnly = name.substring(0, name.lastIndexOf("."));
                }
                int indice = 1;
                while (newfile.exists()) {
                    // a name with no extension gets no trailing dot
                    newfile = new File(rutasd, fileNameOnly + " " + indice + (filtro.length() > 0 ? "." + filtro.toLowerCase() : ""));
                    indice++;
                }

            }

            // The rename fails when the album is on another volume; the upload is then not there.
            if (!file.renameTo(newfile)) {
                Log.d("WEB", "ERROR FILE");
                return new Response("200 OK", "text/html", "{\"status\":\"error\"}");
            }
        }
        // Only paths that were actually saved are queued for the media scan at the batch end.
        upload.add(newfile.getAbsolutePath());
        if (progress != null) {
            progress.actualizaProgreso(100);
        }
        if (progress != null) {
            // The preview is shown only for image extensions; any other file clears the previous
            // preview.
            if (filtro.equals("jpg") | filtro.equals("png") | filtro.equals("jpeg") | filtro.equals("gif") | filtro.equals("bmp")) {

                // Decoded at reduced size, then turned to match the file's EXIF orientation. A
                // failed decode passes null to setImg.
                Bitmap bitmap = decodeFile(newfile);
                if (bitmap == null) {
                    Log.i("WEB", "bitmap es null");
                } else {
                    bitmap = ExifUtil.rotateBitmap(newfile.getPath(), bitmap);
                }
                if (progress != null) {
                    progress.setImg(bitmap);
                }

            } else {
                progress.setImg(null);
            }
        }

        // Batch end. All saved paths are scanned in one pass, and the list is replaced. If a view
        // is shown, it stays up for 500 ms, then closes, and a toast is posted to the UI thread.
        // Nulling progress makes the next upload start a new batch.
        if (cantidad == currentupload) {
            new MediaScannerWrapper(media, upload).scan();
            upload = new ArrayList<String>();
            Log.i("WEB", "Termina progreso: " + currentupload);
            if (progress != null) {

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (progress != null) {

                    progress.cierraProgreso();
                    Log.i("WEB", "Cierra progreso");
                }
                final String seltext = media.getString(R.string.ENDRECMSG);

                media.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(media, seltext, Toast.LENGTH_LONG).show();
                    }
                });
            }


            progress = null;

        }
        // The success reply uses application/json, unlike the error replies above.
        return new Response("200 OK", "application/json", "{\"status\":\"success\"}");
    }

    /**
     * Decodes an image in two passes: first only its size, then a copy reduced by a power-of-two
     * sample size. The target width is the display width, or 1000 when that is 0 or less, or 1100
     * or more. The scale doubles while both halved dimensions still reach the target. Example: a
     * 4000x3000 image on a 720-wide display gives scale 2, then 4 (1000 and 750 still reach 720),
     * then stops (500 is below 720), so the decoded bitmap is 1000x750. An IOException gives null.
     */
    private Bitmap decodeFile(File file) {
        try {
// decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream in = new FileInputStream(file);
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            android.view.Display display = media.getWindowManager().getDefaultDisplay();
            int width = display.getWidth();

            if (width <= 0 || width >= 1100) {
                width = 1000;
            }

            int scale = 1;
            while (o.outWidth / scale / 2 >= width
                    && o.outHeight / scale / 2 >= width)
                scale *= 2;

// decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null,
                    o2);
            in.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }


    /**
     * Builds a JPEG thumbnail for a selected image or video. The extension after "images_small/"
     * picks the image or the video table. The first selected path ending with the requested text
     * is looked up by DATA to get its _ID, and the platform thumbnail of the given kind is fetched
     * for that ID. A bundled placeholder scaled to 96x96 stands in when there is none. With no
     * matching row, the response is null.
     */
    private Response getImageSmall(String uri, int type) {
// Not found
        Response resp = null;

        String fileuri = uri.substring(uri.lastIndexOf("images_small/") + "images_small/".length(),
                uri.length());

        String filtro = fileuri.substring(fileuri.lastIndexOf('.') + 1, fileuri.length()).toLowerCase();
        boolean imageis = true;

        String[] filePathColumns = {
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns._ID
        };

        // Any extension outside jpg, jpeg, png, gif and bmp is treated as a video.
        if (!filtro.equals("jpg") && !filtro.equals("jpeg") && !filtro.equals("png")
                && !filtro.equals("gif") && !filtro.equals("bmp")) {
            imageis = false;
        }

        Cursor fotosCursor = null;
        String fotosSelecionada = null;
        if (imageis) {
            for (int i = 0; i < media.selectedImages.size(); i++) {
                if (media.selectedImages.get(i).endsWith(fileuri)) {
                    fotosSelecionada = media.selectedImages.get(i);
                    break;
                }
            }
            // When no selected entry matched, String.valueOf turns the null into the text "null",
            // and that text becomes the LIKE pattern.
            fotosCursor = media.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    filePathColumns, MediaStore.MediaColumns.DATA + " LIKE ?",
                    new String[]{String.valueOf(fotosSelecionada)}, null);
        } else {
            for (int i = 0; i < media.selectedVideos.size(); i++) {
                if (media.selectedVideos.get(i).endsWith(fileuri)) {
                    fotosSelecionada = media.selectedVideos.get(i);
                    break;
                }
            }
            fotosCursor = media.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, filePathColumns,
                    MediaStore.MediaColumns.DATA + " LIKE ?",
                    new String[]{String.valueOf(fotosSelecionada)}, null);
        }
        // Only the first row is used when several paths match.
        final int columnindex = fotosCursor.getColumnIndex(MediaStore.MediaColumns._ID);
        if (fotosCursor.getCount() > 0) {
            fotosCursor.moveToPosition(0);
            int id = fotosCursor.getInt(columnindex);
            Bitmap miniatura;
            // true while the placeholder stands in: only a real thumbnail is turned by its EXIF
            boolean sinMiniatura = true;
            if (imageis) {
                miniatura = MediaStore.Images.Thumbnails.getThumbnail(media.getContentResolver(), id, type, null);
                if (miniatura == null) {
                    miniatura = BitmapFactory.decodeResource(media.getResources(), R.drawable.no_photo);

                    miniatura = Bitmap.createScaledBitmap(miniatura, 96, 96, false);

                } else {
                    sinMiniatura = false;
                }
            } else {
                miniatura = MediaStore.Video.Thumbnails.getThumbnail(media.getContentResolver(), id, type, null);
                if (miniatura == null) {
                    miniatura = BitmapFactory.decodeResource(media.getResources(), R.drawable.no_video);
                    miniatura = Bitmap.createScaledBitmap(miniatura, 96, 96, false);
                } else {
                    sinMiniatura = false;
                }
            }

            if (miniatura != null) {
                ByteArrayOutputStream curFile = new ByteArrayOutputStream();
                BufferedOutputStream bos = new BufferedOutputStream(curFile);

                if (!sinMiniatura) {
                    miniatura = ExifUtil.rotateBitmap(
                            fotosSelecionada, miniatura);
                }
                // Compressed at quality 80 into memory, so no temp file is written for thumbnails.
                miniatura.compress(Bitmap.CompressFormat.JPEG, 80, bos);

                ByteArrayInputStream bais = new ByteArrayInputStream(curFile.toByteArray());

                // the thumbnail is always a JPEG, whatever the file it comes from
                resp = new Response("200 OK", "image/jpeg", bais);
            }
        }
        if (fotosCursor != null && !fotosCursor.isClosed()) {
            fotosCursor.close();
        }

        return resp;
    }

    /**
     * Serves a medium copy of a selected image; only selectedImages is searched. The match is
     * resized with 960 and true into the temp directory, and that copy is streamed. Its MIME type
     * comes from the requested extension. A null result from resize gives a null response.
     */
    Response getMediumImage(String uri) {
        Response resp = null;

        String fileuri = uri.substring(uri.lastIndexOf("images/") + "images/".length(),
                uri.length());

        int i = 0;
        String str = null;
        for (i = 0; i < media.selectedImages.size(); i++) {
            if (media.selectedImages.get(i).endsWith(fileuri)) {
                str = media.selectedImages.get(i);
                break;
            }
        }

        ImageResize resize = new ImageResize(rutaTmp);

        File reducida = resize.resize(str, 960, true);

        if (reducida == null) {
            return null;
        }
        try {
            FileInputStream entrada = new FileInputStream(reducida);


            String filtro = fileuri.substring(fileuri.lastIndexOf('.') + 1, fileuri.length()).toLowerCase();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filtro);
            resp = new Response("200 OK", mime, entrada);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return resp;
    }


    /**
     * Streams a selected image, or failing that a selected video, unchanged from its original
     * path. Images get a MIME type from the extension; videos are always sent as octet-stream. A
     * path that matches nothing, or cannot be opened, gives null.
     */
    private Response getImageFull(String uri) {
// Not found
        Response resp = null;

        // The route is "/images_big/", which has no "images_small/", so lastIndexOf gives -1. -1 +
        // 13 = 12, the length of "/images_big/", so "/images_big/Camera/a.jpg" yields
        // "Camera/a.jpg".
        String fileuri = uri.substring(uri.lastIndexOf("images_small/") + "images_small/".length(),
                uri.length());

        int i = 0;
        String str = null;
        for (i = 0; i < this.media.selectedImages.size(); i++) {
            if (this.media.selectedImages.get(i).endsWith(fileuri)) {
                str = this.media.selectedImages.get(i);
                break;
            }
        }
        boolean video = false;
        if (str == null) {
            for (i = 0; i < this.media.selectedVideos.size(); i++) {
                String videoPath = this.media.selectedVideos.get(i);
                if (videoPath.endsWith(fileuri)) {
                    str = videoPath;
                    video = true;
                    break;
                }
            }
        }
        if (str != null) {
            InputStream mbuffer = null;
            try {
                mbuffer = new FileInputStream(str);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (mbuffer != null) {
                if (!video) {
                    String filtro = fileuri.substring(fileuri.lastIndexOf('.') + 1, fileuri.length()).toLowerCase();

                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filtro);
                    resp = new Response("200 OK", mime, mbuffer);
                } else {
                    resp = new Response("200 OK", "application/octet-stream", mbuffer);
                }
            }
        }
        return resp;
    }


    /**
     * Builds the index page. The HTML asset is chosen by the default locale's language (es, de, fr
     * or it), else the default page. It is read whole, and its placeholders are replaced: the
     * device name, the image list items, the video list items, the video link list for a script,
     * and the delete link. When nothing is selected, the list placeholders get a "no photo" and a
     * "no video" item, and the delete link is removed. Any IOException gives a null response.
     */
    private Response muestraIndex() {
        InputStream mbuffer = null;
        try {
            String language = Locale.getDefault().getLanguage();
            if (language.equals("es")) {
                mbuffer = media.getAssets().open("index_es.html");

            } else if (language.equals("de")) {
                mbuffer = media.getAssets().open("index_de.html");

            } else if (language.equals("fr")) {
                mbuffer = media.getAssets().open("index_fr.html");

            } else if (language.equals("it")) {
                mbuffer = media.getAssets().open("index_it.html");

            } else {
                mbuffer = media.getAssets().open("index.html");
            }

            byte[] buffer = new byte[mbuffer.available()];
            mbuffer.read(buffer);

            String root = new String(buffer);

            mbuffer.close();
            mbuffer = null;

            root = root.replace("%%deviceName%%", Build.DEVICE);
            String listadoImagenes = "";
            if (media.selectedImages.size() > 0) {
                String str = media.selectedImages.get(0);
                // getImagestr returns "" for a path with no MediaStore row, so such images are
                // left out of the list.
                listadoImagenes = getImagestr(str);
                //selectedImages
                for (int i = 1; i < media.selectedImages.size(); i++) {
                    str = media.selectedImages.get(i);
                    listadoImagenes = listadoImagenes + getImagestr(str);
                }
            } else {
                listadoImagenes = "<li>" + media.getResources().getString(R.string.WEBNOPHOTO) + "</li>";
            }
            String listadoVideo = "";
            String listaurlVideo = "";
            if (media.selectedVideos.size() > 0) {
                String str = media.selectedVideos.get(0);

                listadoVideo = getVideostr(str);
                for (int i = 1; i < media.selectedVideos.size(); i++) {
                    str = media.selectedVideos.get(i);
                    listadoVideo = listadoVideo + getVideostr(str);
                }

                for (int i = 0; i < media.selectedVideos.size(); i++) {
                    str = media.selectedVideos.get(i);
                    // Each link is quoted and followed by a comma; two videos give
                    // "'/images_big/DCIM/a.mp4','/images_big/DCIM/b.mp4',", and the last comma is
                    // cut below.
                    listaurlVideo = listaurlVideo + "'" + getVideolink(str) + "',";
                }
            } else {
                listadoVideo = "<li>" + media.getResources().getString(R.string.WEBNOVIDEO) + "</li>";
            }
            root = root.replace("%%listadoImagen%%", listadoImagenes);
            root = root.replace("%%listadoVideo%%", listadoVideo);
            // drop the trailing comma of the link list
            if (listaurlVideo.length() > 0) {
                listaurlVideo = listaurlVideo.substring(0, listaurlVideo.length() - 1);
            }
            root = root.replace("%%listadolinksVideo%%", listaurlVideo);
            if (media.selectedImages.size() <= 0 && media.selectedVideos.size() <= 0) {
                root = root.replace("%%deletephotos%%", "");
            } else {

                // Pro users get a link that calls confirma() in the page, others one that calls
                // confirmalite(); both functions come from the HTML asset.
                if (media.isPro()) {
                    root = root.replace("%%deletephotos%%", "- <a href='#' onclick='confirma()' style='color:red'>" + media.getResources().getString(R.string.DELPHOTOS) + "</a>");
                } else {

                    root = root.replace("%%deletephotos%%", "- <a href='#' onclick='confirmalite()' style='color:red'>" + media.getResources().getString(R.string.DELPHOTOS) + "</a>");
                }
            }
            return new Response("200 OK", "text/html", root);
        } catch (IOException e) {

            return null;
        }

    }

    /**
     * Builds one list item for an image. The MediaStore row is found by DATA, and its path is cut
     * to its last two segments: "/storage/emulated/0/DCIM/Camera/a.jpg" becomes "Camera/a.jpg".
     * The routes match that key with endsWith. DATE_TAKEN is rebuilt as a Date down to the minute
     * and shown in the device's date format. With no row, "" is returned.
     */
    private String getImagestr(String str) {

        String[] filePathColumns = {
                MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN
        };
        Cursor fotosCursor = media.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                filePathColumns, MediaStore.MediaColumns.DATA + " LIKE ?",
                new String[]{String.valueOf(str)}, null);
        final int columnindex = fotosCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        final int coldate = fotosCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
        if (fotosCursor.getCount() > 0) {
            fotosCursor.moveToPosition(0);
            String path = fotosCursor.getString(columnindex);

            String[] splitst = path.split("/");
            path = splitst[splitst.length - 2] + "/" + splitst[splitst.length - 1];
            Long timedate = fotosCursor.getLong(coldate);
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(timedate);
            // The Date constructor takes the year minus 1900 and drops the seconds.
            Date d = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

            String strdatefecha = DateFormat.getDateFormat(media).format(d);
            fotosCursor.moveToPosition(0);
            // Placeholders 0, 3, 4 and 6 all receive the same short path; 1 and 2 give the title's
            // date label and date, and 5 and 7 give the link labels.
            String re = MessageFormat
                    .format("<li><a href=\"/images/{0}\" rel=\"lightbox[album]\" title=\"{1}: {2}\"><img src=\"/images_small/{3}\" alt=\"image\" /></a><br /><a href=\"/images_big/{4}\" target=\"_blank\">{5}</a> <a href=\"/images/{6}\" target=\"_blank\">{7}</a></li>",
                            path, media.getResources().getString(R.string.TXTDATE), strdatefecha, path, path,
                            media.getResources().getString(R.string.FULLIMAGE),
                            path,
                            media.getResources().getString(R.string.MEDIUMIMAGE));
            fotosCursor.close();
            fotosCursor = null;
            return re;
        }
        fotosCursor.close();
        return "";
    }

    /**
     * Builds one list item for a video. The thumbnail links to the full file, followed by the
     * date, the duration and the size. The size comes from File.length on the selected path, while
     * the duration and date come from the MediaStore row. With no row, "" is returned.
     */
    private String getVideostr(String str) {

        String[] filePathColumns = {
                MediaStore.MediaColumns.DATA, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION
        };
        File file = new File(str);
        long cantidadSize = file.length();

        Cursor fotosCursor = media.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, filePathColumns,
                MediaStore.MediaColumns.DATA + " LIKE ?", new String[]{String.valueOf(str)}, null);

        final int columnindex = fotosCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        final int columnaduration = fotosCursor.getColumnIndex(MediaStore.Video.Media.DURATION);
        final int coldate = fotosCursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);

        if (fotosCursor.getCount() > 0) {
            fotosCursor.moveToPosition(0);
            String path = fotosCursor.getString(columnindex);
            String[] splitst = path.split("/");
            path = splitst[splitst.length - 2] + "/" + splitst[splitst.length - 1];

            Long duracion = fotosCursor.getLong(columnaduration);
            // DURATION is in milliseconds: 125000 becomes 125 s, so minutes 2, seconds 5, shown as
            // "2:05".
            duracion = (duracion / 1000);

            int minutes = (int) (duracion / 60.0f);
            int segundos = (int) (duracion % 60.0f);
            String duration = String.format("%d:%02d", minutes, segundos);

            long timestamp = fotosCursor.getLong(coldate);

            Date date = new Date(timestamp);
            String strdatefecha = DateFormat.getDateFormat(media).format(date);

            String fecha = MessageFormat.format("{0}<br>{1}: {2} {3}: {4}", strdatefecha, media
                    .getResources().getString(R.string.VWEBDUR), duration, media.getResources()
                    .getString(R.string.VWEBSIZE), stringFromFileSize(cantidadSize));

            String re = MessageFormat
                    .format("<li><a href=\"/images_big/{0}\"><img src=\"/images_small/{1}\" alt=\"Video\" /></a><br />{2}</li>",
                            path, path, fecha);
            fotosCursor.close();
            fotosCursor = null;

            return re;
        }
        fotosCursor.close();
        return "";
    }

    /**
     * Returns "/images_big/" plus the last two path segments of the matching row, or null when no
     * row matches.
     */
    private String getVideolink(String str) {

        String[] filePathColumns = {
                MediaStore.MediaColumns.DATA
        };
        Cursor fotosCursor = media.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, filePathColumns,
                MediaStore.MediaColumns.DATA + " LIKE ?", new String[]{String.valueOf(str)}, null);

        final int columnindex = fotosCursor.getColumnIndex(MediaStore.MediaColumns.DATA);

        if (fotosCursor.getCount() > 0) {
            fotosCursor.moveToPosition(0);
            String path = fotosCursor.getString(columnindex);
            String[] splitst = path.split("/");
            path = splitst[splitst.length - 2] + "/" + splitst[splitst.length - 1];

            fotosCursor.close();
            fotosCursor = null;

            return "/images_big/" + path;

        }
        fotosCursor.close();
        return null;

    }


    /**
     * Formats a byte count with one decimal place, using the default locale. The cut-offs are
     * 1023, not 1024, so 1023 bytes gives "1.0 KB". 1536 bytes gives "1.5 KB", and 5242880 gives
     * "5.0 MB".
     */
    private String stringFromFileSize(long bytes) {
        if (bytes < 1023) {
            return String.format("%d bytes", bytes);
        }

        float k = bytes / 1024.0f;
        if (k < 1023.0f) {
            return String.format("%1.1f KB", k);
        }
        float m = k / 1024.0f;
        if (m < 1023.0f) {
            return String.format("%1.1f MB", m);
        }
        float g = m / 1024.0f;
        return String.format("%1.1f GB", g);
    }

    /**
     * Creates a ZIP of the selected images (videos are not included) and streams it. With mediano,
     * each image is first resized with 960 and false; otherwise the originals are zipped. Progress
     * is shown the same way as for uploads, then closed after a 500 ms pause, and the field is
     * cleared.
     */
    public Response creaZip(boolean mediano) {
        String[] files = new String[this.media.selectedImages.size()];
        Response resp = null;

        ImageResize resize = new ImageResize(rutaTmp);

        media.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                media.muestraProgresoWeb();
            }
        });

        try {
            Thread.sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        if (progress != null) {
            progress.setTexto(progress.getResources().getString(R.string.SAVINGZIP));
        }
        if (mediano) {
            for (int i = 0; i < this.media.selectedImages.size(); i++) {

                if (progress != null) {
                    progress.setTextonum(i + 1, this.media.selectedImages.size());
                }
                // Percent done before this item: the 3rd of 4 images has i = 2, which gives 50, so
                // the bar never reaches 100 in this loop.
                int porcentaje = (int) ((float) i / this.media.selectedImages.size() * 100.0f);

                if (progress != null) {
                    progress.actualizaProgreso(porcentaje);
                }

                File reducida = resize.resize(this.media.selectedImages.get(i), 960, false);
                files[i] = reducida.getAbsolutePath();
            }
        } else {
            for (int i = 0; i < this.media.selectedImages.size(); i++) {

                if (progress != null) {
                    progress.setTextonum(i + 1, this.media.selectedImages.size());
                }
                int porcentaje = (int) ((float) i / this.media.selectedImages.size() * 100.0f);

                if (progress != null) {
                    progress.actualizaProgreso(porcentaje);
                }
                files[i] = this.media.selectedImages.get(i);
            }
        }

        if (progress != null) {
            progress.setTexto(progress.getResources().getString(R.string.ZIPPING));
        }
        // Both variants write to the same temp file name; the leading slash still resolves inside
        // rutaTmp.
        File zip = new File(rutaTmp, "/photos-med.zip");

        // CompressZip receives the progress view, which it can update while zipping.
        CompressZip comp = new CompressZip(files, zip.getAbsolutePath(), progress);
        comp.zip(mediano);

        try {
            InputStream entrada = new FileInputStream(zip);
            resp = new Response("200 OK", "application/octet-stream", entrada);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        System.out.println("TERMINA");
        if (progress != null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            progress.cierraProgreso();
        }

        progress = null;

        return resp;
    }
}

/*
 * Shows a grid of the images and videos whose stored path lies under the folder given in the "uri"
 * extra, and lets the user toggle which ones are selected. onCreate copies both MediaStore query
 * results into parallel arrays indexed by grid position, with images first and videos after them,
 * and then closes the cursors. ImageAdapter binds rows from those arrays and writes each row's
 * position into its view ids, so the click handlers can find the position again. selectImage and
 * selectLongImage keep the flag array and the two path lists in step, and loadTexto refreshes the
 * counter text. The saliendo flag marks a deliberate exit, so onStop calls
 * media.detieneServicios() only when the activity stops for some other reason.
 */
package com.velbenex.mediatransfer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class galleryActivity extends AppCompatActivity {

    /**
     * Paths of selected images, taken from the "selectimg" extra and handed back on exit. onCreate
     * calls loadTexto, which reads size() of both lists, so the caller must supply both extras.
     */
    private ArrayList<String> selectedImg;
    private ArrayList<String> selectedVideos;
    /**
     * listaid, arrPath, tipo, duration and thumbnailsselection are parallel arrays indexed by grid
     * position; listaid holds the MediaStore _ID of each item.
     */
    private int[] listaid;
    private String[] arrPath;
    /**
     * 0 marks an image and 1 marks a video; getView and the selection methods use it to choose
     * which path list to update.
     */
    private int[] tipo;
    /**
     * A "mm:ss" string for each video, and empty for images and for videos with no stored
     * duration.
     */
    private String[] duration;
    private boolean[] thumbnailsselection;
    /**
     * Number of images plus videos; it is also the adapter's item count and the length of every
     * parallel array.
     */
    private int count;
    private MediatransferActivity media;
    /**
     * Set just before a deliberate finish so the following onStop leaves the services running;
     * onStop clears it again.
     */
    private boolean saliendo;
    private BitmapManager bitmapman;
    private ImageAdapter imageAdapter;
    /**
     * Holds one holder per position. It is prefilled with empty holders so set(position, ...) in
     * getView never goes out of range. An entry is replaced each time a row view is bound, so a
     * recycled holder may still stand under an older position too.
     */
    private ArrayList<ViewHolder> vholder;
    /**
     * Position of the latest tap on an unselected item, and the start of a long-press range. It is
     * -1 until such a tap happens.
     */
    private int lastselect = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.galleryview);
        // When the portrait_only resource is true, the screen is locked to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        saliendo = false;
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        String[] projectionvideo = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION};
        // The LIKE pattern uri + "/%" matches every DATA path that starts with the folder,
        // including files in its subfolders, because % also matches '/'.
        Bundle bundle = this.getIntent().getExtras();
        selectedImg = bundle.getStringArrayList("selectimg");
        selectedVideos = bundle.getStringArrayList("selectvideo");
        loadTexto();
        // The launching code must have registered the calling activity under "media". Its content
        // resolver runs both queries, and later it answers isPromsg and stops the services.
        media = (MediatransferActivity) IntentHelper.getObjectForKey("media");
        Cursor imagecursor = media.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.DATA + " like ?", new String[]{bundle.getString("uri") + "/%"}, MediaStore.Images.Media._ID);
        Cursor videocursor = media.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projectionvideo,
                MediaStore.Video.Media.DATA + " like ?", new String[]{bundle.getString("uri") + "/%"}, MediaStore.Video.Media._ID);

        // both projections start with DATA and _ID, so these indexes serve the video cursor too
        int image_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
        int image_column_id = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);

        // Both queries are ordered by _ID. For example, 3 images and 2 videos give count 5, with
        // images at positions 0–2 and videos at 3–4.
        count = imagecursor.getCount() + videocursor.getCount();
        bitmapman = new BitmapManager(count);
        arrPath = new String[count];
        thumbnailsselection = new boolean[count];

        int i = 0;

        vholder = new ArrayList<>(count);

        while (i < count) {
            vholder.add(new ViewHolder());
            i++;
        }

        listaid = new int[count];
        tipo = new int[count];
        duration = new String[count];

        for (i = 0; i < imagecursor.getCount(); i++) {
            imagecursor.moveToPosition(i);
            listaid[i] = imagecursor.getInt(image_column_id);
            tipo[i] = 0;
            duration[i] = "";
            arrPath[i] = imagecursor.getString(image_column_index);
            // A selection carried in from the caller is restored by matching the full path.
            if (selectedImg != null && selectedImg.contains(arrPath[i])) thumbnailsselection[i] = true;
        }
        // Videos are stored after the last image, so each video index is shifted by the image
        // count.
        int pos = imagecursor.getCount();
        for (i = 0; i < videocursor.getCount(); i++) {
            videocursor.moveToPosition(i);
            listaid[i + pos] = videocursor.getInt(image_column_id);
            tipo[i + pos] = 1;
            // DURATION is read by name because only the video projection has this third column.
            String dstr = videocursor.getString(videocursor.getColumnIndex(MediaStore.Video.Media.DURATION));
            Log.d("SelectedImages", "dur:" + dstr);
            // Worked example: 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, so "02:05".
            // Minutes do not wrap at an hour, so 3725000 ms gives "62:05". A non-numeric value
            // makes Long.parseLong throw.
            if (dstr != null) {
                long milisegundos = Long.parseLong(dstr);
                duration[i + pos] = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milisegundos), TimeUnit.MILLISECONDS.toSeconds(milisegundos) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milisegundos)));
            } else duration[i + pos] = "";
            arrPath[i + pos] = videocursor.getString(image_column_index);
            if (selectedVideos != null && selectedVideos.contains(arrPath[i + pos])) thumbnailsselection[i + pos] = true;
        }


        // The adapter is attached only after every array is filled, because getView reads them.
        GridView imagegrid = this.findViewById(R.id.PhoneImageGrid);
        imageAdapter = new ImageAdapter();
        imagegrid.setAdapter(imageAdapter);
        // Closing the cursors here is possible because the adapter reads only the copied arrays.
        if (imagecursor != null && !imagecursor.isClosed()) imagecursor.close();
        if (videocursor != null && !videocursor.isClosed()) videocursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gallery_elem, menu);
        // The Up arrow is enabled only on API 11 and above; it arrives below as android.R.id.home.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items


        switch (item.getItemId()) {
            // Done returns RESULT_FIRST_USER, while Up and Back return RESULT_OK. This lets the
            // caller tell them apart, and all three carry the lists.
            case R.id.action_done:

                Intent resultIntent = new Intent();
                Bundle extras1 = new Bundle();

                // A null list is left out of the extras rather than sent as null.
                if (selectedImg != null) extras1.putStringArrayList("selectimg", selectedImg);
                if (selectedVideos != null) extras1.putStringArrayList("selectvideo", selectedVideos);

                resultIntent.putExtras(extras1);
                setResult(RESULT_FIRST_USER, resultIntent);
                // saliendo must be set before finish so that the onStop that follows keeps the
                // services running.
                saliendo = true;
                finish();
                return true;
            // Clears both lists in place, swaps in a fresh all-false flag array, and rebinds the
            // visible rows so their check marks hide. lastselect keeps its value.
            case R.id.action_clear:
                selectedImg.clear();
                selectedVideos.clear();
                loadTexto();
                thumbnailsselection = new boolean[count];
                imageAdapter.notifyDataSetChanged();

                return true;
            case android.R.id.home:
                // app icon in action bar clicked
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                if (selectedImg != null) extras.putStringArrayList("selectimg", selectedImg);
                if (selectedVideos != null) extras.putStringArrayList("selectvideo", selectedVideos);
                intent.putExtras(extras);
                saliendo = true;
                setResult(RESULT_OK, intent);
                finish();
                return true;


        }

        // Any other item gets the default handling.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStop() {
        Log.d("SelectedImages", "STOP");
        // A stop not preceded by Done, Up or Back stops the shared services. The flag is then
        // cleared, so each stop is judged on its own.
        if (!saliendo) {
            media.detieneServicios();
            Log.d("SelectedImages", "Detiene");
        }
        saliendo = false;

        super.onStop();
    }

    @Override
    protected void onResume() {
        Log.d("SelectedImages", "RESUME");
        super.onResume();
    }

    /**
     * Fills the counter with the STEXT pattern through MessageFormat: the image count is argument
     * {0} and the video count is {1}.
     */
    public void loadTexto() {

        TextView t = findViewById(R.id.textgal);
        t.setText(MessageFormat.format(getResources().getString(R.string.STEXT), selectedImg.size(), selectedVideos.size()));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true skips the default Back handling, so the activity finishes with the result
        // set here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("SelectedImages", "BACK");
            Intent resultIntent = new Intent();
            Bundle extras1 = new Bundle();

            if (selectedImg != null) extras1.putStringArrayList("selectimg", selectedImg);
            if (selectedVideos != null) extras1.putStringArrayList("selectvideo", selectedVideos);

            resultIntent.putExtras(extras1);
            setResult(RESULT_OK, resultIntent);
            saliendo = true;
            finish();
            return true;
        }

        // Other keys get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds grid rows from the activity's parallel arrays. getItem and getItemId just return the
     * position, because all item data is read from the arrays by position.
     */
    public class ImageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        ImageAdapter() {
            mInflater = (LayoutInflater) galleryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {

            return count;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * Reuses the ViewHolder stored in the tag of a recycled view. selectImage later reads that
         * tag from the row it is given, so the layout view, which is also the parent of the image
         * and the check mark, must be the inflated root.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                // The view is inflated without a parent and returned to the GridView, which
                // attaches it.
                vi = mInflater.inflate(R.layout.galleryitem, null);
                holder.layout = vi.findViewById(R.id.layout);

                holder.imageview = vi.findViewById(R.id.thumbImage);
                holder.selectimg = vi.findViewById(R.id.selectview);
                holder.videoimg = vi.findViewById(R.id.videoview);
                holder.textdur = vi.findViewById(R.id.textDuration);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }
            // The holder is recorded under the position it is bound to now.
            vholder.set(position, holder);

            // The ids are overwritten with the position so the click handlers can read it back.
            // Once replaced, R.id.layout can no longer be looked up, which is why the views are
            // kept in the holder.
            holder.layout.setId(position);
            holder.imageview.setId(position);
            holder.selectimg.setId(position);


            // Visibility is set again on every bind, because a recycled view may still show
            // another item's state.
            if (thumbnailsselection[position]) {

                holder.selectimg.setVisibility(View.VISIBLE);
            } else {
                holder.selectimg.setVisibility(View.INVISIBLE);
            }
            if (tipo[position] == 0) {
                holder.tipo = 0;
                holder.videoimg.setVisibility(View.INVISIBLE);
                holder.textdur.setVisibility(View.INVISIBLE);
            } else {
                holder.tipo = 1;
                holder.videoimg.setVisibility(View.VISIBLE);
                holder.textdur.setVisibility(View.VISIBLE);
                holder.textdur.setText(duration[position]);
            }

            // The listeners capture no position. They read it from the clicked row's id at click
            // time, so they stay correct after the view is recycled.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage(v);
                }
            });

            holder.selectimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View currentRow = (View) v.getParent();
                    selectImage(currentRow);
                }
            });

            holder.imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View currentRow = (View) v.getParent();
                    selectImage(currentRow);
                }
            });

            holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    selectLongImage(v);

                    // Returning true consumes the long press, so the click listener does not run
                    // on release and toggle the item back.
                    return true;
                }
            });
            holder.selectimg.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    View currentRow = (View) v.getParent();
                    selectLongImage(currentRow);

                    return true;
                }
            });

            holder.imageview.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    View currentRow = (View) v.getParent();
                    selectLongImage(currentRow);

                    return true;
                }
            });
            // Before the holder goes to fetchBitmap, its id is set to this item's MediaStore id,
            // and the item's path is passed along with it.
            holder.id = listaid[position];
            String path = arrPath[position];
            bitmapman.fetchBitmap(galleryActivity.this.getApplicationContext(), path, holder);


            return vi;
        }

        /**
         * Toggles one item. Deselecting removes the path from its list. Selecting first records
         * lastselect, then refuses once 5 items are selected unless media.isPromsg returns true.
         * For example, with 3 images and 2 videos chosen, a sixth tap changes nothing visible but
         * still moves lastselect.
         */
        void selectImage(View row) {
            ViewHolder holder;
            holder = (ViewHolder) row.getTag();

            int position = row.getId();
            if (thumbnailsselection[position]) {
                holder.selectimg.setVisibility(View.INVISIBLE);
                thumbnailsselection[position] = false;
                // remove(Object) takes out the first entry equal to the path.
                if (tipo[position] == 0) selectedImg.remove(arrPath[position]);
                else selectedVideos.remove(arrPath[position]);
            } else {
                lastselect = position;
                if (selectedImg.size() + selectedVideos.size() >= 5
                        && !media.isPromsg(row.getContext()))
                    return;
                holder.selectimg.setVisibility(View.VISIBLE);
                thumbnailsselection[position] = true;
                if (tipo[position] == 0) selectedImg.add(arrPath[position]);
                else selectedVideos.add(arrPath[position]);
            }
            loadTexto();
        }

        /**
         * Works only when media.isPromsg returns true. For example, with lastselect 4, a long
         * press at 9 selects positions 4 through 9 and skips the ones already selected. A press at
         * or before lastselect selects nothing and only refreshes the text, and lastselect is not
         * moved.
         */
        void selectLongImage(View row) {
            if (!media.isPromsg(row.getContext())) return;
            int cposition = row.getId();

            // select every item from the last selected one up to the long-pressed one
            if (lastselect > -1 && cposition > lastselect) {
                ViewHolder auxHolder;
                for (int i = lastselect; i <= cposition; i++) {
                    if (!thumbnailsselection[i]) {
                        thumbnailsselection[i] = true;
                        auxHolder = vholder.get(i);
                        // A position whose row was never bound still holds an empty placeholder,
                        // and a recycled holder may show another position now. Such rows show the
                        // flag when they are next bound.
                        if (auxHolder.selectimg != null && auxHolder.layout.getId() == i)
                            auxHolder.selectimg.setVisibility(View.VISIBLE);
                        if (tipo[i] == 0) {
                            // The contains checks keep a path from being listed twice when the
                            // flag and the list have drifted apart.
                            if (!selectedImg.contains(arrPath[i])) selectedImg.add(arrPath[i]);
                        } else if (!selectedVideos.contains(arrPath[i]))
                            selectedVideos.add(arrPath[i]);
                    }
                }
            }
            loadTexto();
        }

    }
}

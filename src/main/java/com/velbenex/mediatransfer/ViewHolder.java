/*
 * Holds one item's layout, image views, duration text, type, id and bitmap flag as plain fields.
 */
package com.velbenex.mediatransfer;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolder {
	RelativeLayout layout;
	ImageView imageview;
	ImageView selectimg;
	ImageView videoimg;
	TextView textdur;
	int tipo;
	int id;
	boolean noBitmap;
}

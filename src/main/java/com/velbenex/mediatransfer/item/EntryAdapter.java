/*
 * Adapts a mixed list of Item objects to a ListView, with two row layouts chosen by isSection.
 * Section rows are reported as disabled so they cannot be clicked, and entry rows show their
 * title.
 */
package com.velbenex.mediatransfer.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velbenex.mediatransfer.R;

import java.util.ArrayList;

/**
 * Una fila por elemento: las secciones como cabeceras desactivadas, las entradas con su título.
 */
public class EntryAdapter extends ArrayAdapter<Item> {

	private final LayoutInflater inflater;

	public EntryAdapter(Context context, ArrayList<Item> items) {
		super(context, 0, items);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let the ListView keep separate recycle pools, so a convertView passed to
		// getView already has the layout that matches its item.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// 0 is the section layout and 1 the entry layout; getView relies on this pairing when it
		// reuses convertView without checking it.
		return getItem(position).isSection() ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		return !getItem(position).isSection();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = getItem(position);
		View v = convertView;
		if (item.isSection()) {
			if (v == null)
				v = inflater.inflate(R.layout.list_item_section, parent, false);
			((TextView) v.findViewById(R.id.list_item_section_text)).setText(((SectionItem) item).title);
		} else {
			if (v == null)
				v = inflater.inflate(R.layout.list_item_entry, parent, false);
			((TextView) v.findViewById(R.id.list_item_entry_title)).setText(((EntryItem) item).title);
		}
		return v;
	}
}

package com.velbenex.mediatransfer.item;

/**
 * Entrada pulsable de la lista, con su título.
 */
public class EntryItem implements Item {

	public final String title;

	public EntryItem(String title) {
		this.title = title;
	}

	@Override
	public boolean isSection() {
		return false;
	}
}

package com.velbenex.mediatransfer.item;

/**
 * Cabecera de sección de la lista; no se puede pulsar.
 */
public class SectionItem implements Item {

	public final String title;

	public SectionItem(String title) {
		this.title = title;
	}

	@Override
	public boolean isSection() {
		return true;
	}
}

/*
 * Contract with one method reporting whether an implementing object is a section.
 */
package com.velbenex.mediatransfer.item;

public interface Item {
    public boolean isSection();
}

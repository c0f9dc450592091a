/*
 * Holds one fixed line of text for a list row.
 */
package com.valrorel.event;

/**
 * One row of ItemListAdapter; text is what the row shows.
 */
public class ListItem {

    public final String text;

    public ListItem(String text) {
        this.text = text;
    }
}

package org.dradenex.coloring.book.util;

import java.io.Serializable;

/**
 * Serializable holder with no logic.
 */
public class ItemInfo implements Serializable{
	public String title;
	public String description;
	public String thumbUrl;
	public String url;
}

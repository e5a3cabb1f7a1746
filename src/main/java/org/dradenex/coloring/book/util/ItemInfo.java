/*
 * Serializable Gson record: JSON keys name, descript and imageUrl fill title, description and url;
 * packageName maps by its own name.
 */
package org.dradenex.coloring.book.util;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ItemInfo implements Serializable{
	@SerializedName("name")
	public String title;
	@SerializedName("descript")
	public String description;
	public String packageName;
	@SerializedName("imageUrl")
	public String url;
}

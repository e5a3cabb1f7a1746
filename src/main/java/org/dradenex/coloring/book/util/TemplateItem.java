/*
 * Describes one coloring page: its template file within a library category and, once saved, its
 * work id and image. Display and template URLs are built from LibraryManager's category data, and
 * the saved work image takes precedence when present. Equality and hashing use name, category and
 * workId.
 */
package org.dradenex.coloring.book.util;

import android.content.Context;
import android.text.TextUtils;

import org.dradenex.coloring.book.coloring2.ColoringBook;
import org.dradenex.coloring.book.coloring2.PageTemplate;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.work.SavedWork;

import java.io.File;
import java.io.Serializable;

public class TemplateItem implements Serializable {
	public String name;
	public String fileName;
	public String category;

	public String workImagePath;
	public String templatePath;
	public String workId;
	public String thumbUrl;

	public String getFilePath() {
		return workImagePath;
	}

	public String getDisplayUrl() {
		if (TextUtils.isEmpty(workImagePath)) {
			return getTemplateUrl();
		} else {
			return "file://" + workImagePath;
		}
	}

	public String getTemplateUrl() {
		LibraryManager manager = LibraryManager.getInstance();
		String prefix;
		if (manager.findCategoryById(category).external) {
			prefix = "file://" + SavedWork.baseDir + File.separator + "templates/";
		} else {
			prefix = "file:///android_asset/library/";
		}
		return prefix + manager.findCategoryById(category).id + "/" + fileName;
	}

	public String getSavedPath() {
		if (TextUtils.isEmpty(workId)) {
			// Null without a workId; otherwise SavedWork decides the path.
			return null;
		} else {
			return SavedWork.sharePathOf(this);
		}
	}

	public ColoringBook createLoader(Context context) {
		PageTemplate pageTemplate = new PageTemplate(this);
		return new ColoringBook(pageTemplate, this, context);
	}

	/**
	 * Copies all fields but thumbUrl, which keeps its own value.
	 */
	public void copyFrom(TemplateItem item) {
		this.name = item.name;
		this.fileName = item.fileName;
		this.category = item.category;
		workId = item.workId;
		workImagePath = item.workImagePath;
		templatePath = item.templatePath;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TemplateItem that = (TemplateItem) o;

		// name and category must be non-null here and in hashCode; a null workId equals only
		// another null.
		if (!name.equals(that.name)) return false;
		if (!category.equals(that.category)) return false;
		return !(workId != null ? !workId.equals(that.workId) : that.workId != null);
	}

	@Override
	public int hashCode() {
		int result = name.hashCode();
		result = 31 * result + category.hashCode();
		result = 31 * result + (workId != null ? workId.hashCode() : 0);
		return result;
	}
}

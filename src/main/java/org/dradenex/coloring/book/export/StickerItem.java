/*
 * Serializable record of one sticker: its path, title, timestamp, icon and full URLs, id, and
 * favorite and locked flags.
 */
package org.dradenex.coloring.book.export;

import java.io.Serializable;

public class StickerItem implements Serializable {
    
    public String   path;
    
    public String   title;
    
    public long     timestamp;
    
    public boolean  favorite;

    public String   iconUrl;

    public String   url;

    public long     id;

    public boolean  locked;
}

/*
 * Holds one parsed navigation entry (id, title, content URL, icon URL, visibility flags and
 * optional loader data), built by a NavigationItemLoader and stored in NavigationManifest's item
 * list. Being Serializable, it writes every non-transient field, additionalData included.
 */
package com.albedor.android.girders.plus.mbridge.navigation.model;

import android.graphics.Bitmap;

import java.io.Serializable;

public class NavigationItem implements Serializable {

    private static final long serialVersionUID = 5072904019667943316L;

    private String id;
    /**
     * The false initializer is always overwritten by the only constructor.
     */
    private boolean headerVisible = false;
    private String title;
    private String content;
    private String icon;
    /**
     * Transient, so the decoded icon is not serialized and reads back as null after
     * deserialization; callers refill it through setIconBitmapCache.
     */
    private transient Bitmap iconBitmapCache;
    /**
     * Filled after construction by the loader from the element's className field.
     */
    private String className;
    private boolean progressViewVisible;
    /**
     * Whatever loadAdditionalData returned, null for the default loader.
     */
    private Serializable additionalData;
    private String drawableIcon;

    public NavigationItem(String id, boolean headerVisible, String title, String content,
            String icon, boolean progressViewVisible, Serializable additionalData) {
        this.id = id;
        this.headerVisible = headerVisible;
        this.title = title;
        this.content = content;
        this.icon = icon;
        this.progressViewVisible = progressViewVisible;
        this.additionalData = additionalData;
    }

    public String getId() {
        return id;
    }

    public boolean isHeaderVisible() {
        return headerVisible;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Bitmap getIconBitmapCache() {
        return iconBitmapCache;
    }

    public void setIconBitmapCache(Bitmap iconBitmapCache) {
        this.iconBitmapCache = iconBitmapCache;
    }

    public boolean isProgressViewVisible() {
        return progressViewVisible;
    }

    public Serializable getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Serializable additionalData) {
        this.additionalData = additionalData;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getDrawableIcon() {
        return drawableIcon;
    }

    public void setDrawableIcon(String drawableIcon) {
        this.drawableIcon = drawableIcon;
    }
}

/*
 * Layout choices for the navigation menu: plain list or grid.
 */
package com.albedor.android.girders.plus.mbridge.navigation.model;

public enum NavigationViewType {
    LIST, GRID
}

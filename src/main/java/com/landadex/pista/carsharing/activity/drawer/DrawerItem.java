package com.landadex.pista.carsharing.activity.drawer;

/**
 * Drawer row data holding a title and an icon resource id; the empty constructor leaves them null
 * and 0.
 */
public class DrawerItem {
	
	private String title;

	private int iconResId;
	
	public DrawerItem() {
		
	}
	
	public DrawerItem(String title, int iconResId) {
		super();
		this.title = title;
		this.iconResId = iconResId;
	}

	public String getTitle() {
		return title;
	}

	public int getIconResId() {
		return iconResId;
	}

}

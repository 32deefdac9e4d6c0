/*
 * Holds one fixed home screen entry: the constructor sets the three values once and the getters
 * only read them back, with the icon held as an int.
 */
package com.alrezo.view;

/**
 * One entry of the home screen list: a title, a line of description and an icon.
 */
public class HomeScreenMenuItem {

	private String title;
	private String description;
	private int iconResource;

	public HomeScreenMenuItem(String title, String description, int iconResource) {
		this.title = title;
		this.description = description;
		this.iconResource = iconResource;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getIconResource() {
		return iconResource;
	}
}

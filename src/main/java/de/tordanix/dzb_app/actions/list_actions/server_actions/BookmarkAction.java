/*
 * Base for server actions that carry the media type id, order id and data folder of a bookmark
 * operation, reached through the getters. It gives an empty work title and empty success and error
 * messages, so subclasses that need text must override them.
 */
package de.tordanix.dzb_app.actions.list_actions.server_actions;

import de.tordanix.dzb_app.actions.list_actions.ServerAction;

import java.io.File;
import java.io.Serializable;

public abstract class BookmarkAction extends ServerAction implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int mediaTypeId;
	private int orderId;
	private File dataFolder;

	/**
	 * An empty string is passed as the work title, so getWorkTitle returns "" for every bookmark
	 * action.
	 */
	public BookmarkAction(String name, String query, int mediaTypeId, int orderId, File dataFolder) {
		super(name, query, "");
		this.mediaTypeId = mediaTypeId;
		this.orderId = orderId;
		this.dataFolder = dataFolder;
	}

	public int getMediaTypeId() {
		return mediaTypeId;
	}

	public int getOrderId() {
		return orderId;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	@Override
	public String getSuccessMessage() {
		return "";
	}

	@Override
	public String getErrorMessage() {
		return "";
	}
}

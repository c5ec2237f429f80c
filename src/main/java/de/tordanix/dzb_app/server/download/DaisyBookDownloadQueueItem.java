/*
 * Holds one queued book download as a serializable pair of absolute data folder path and work
 * title. Hashing and equality use only the path, so two items for the same folder with different
 * titles count as the same download.
 */
package de.tordanix.dzb_app.server.download;

import java.io.File;
import java.io.Serializable;

public class DaisyBookDownloadQueueItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The data folder, stored as its absolute path. */
	private String dataFolderPath;
	private String workTitle;

	/**
	 * dataFolder must not be null, because its absolute path is read right away.
	 */
	public DaisyBookDownloadQueueItem(File dataFolder, String workTitle) {
		this.dataFolderPath = dataFolder.getAbsolutePath();
		this.workTitle = workTitle;
	}

	public File getDataFolder() { return new File(dataFolderPath); }

	public String getWorkTitle() { return workTitle; }

	@Override
	public String toString() { return workTitle; }

	@Override
	public int hashCode() {
		int prime = 31;
		int hash = 1;
		hash = prime * hash + dataFolderPath.hashCode();
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof DaisyBookDownloadQueueItem)) return false;
		DaisyBookDownloadQueueItem other = (DaisyBookDownloadQueueItem) obj;
		return dataFolderPath.equals(other.getDataFolder().getAbsolutePath());
	}
}

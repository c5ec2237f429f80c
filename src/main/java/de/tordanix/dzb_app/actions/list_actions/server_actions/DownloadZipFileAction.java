/*
 * Builds a server action that fetches a work's zip file and records what the caller should do once
 * the download succeeds. The three factories differ only in label and follow-up value; all build
 * the same query from media type, catalog number and order number.
 */
package de.tordanix.dzb_app.actions.list_actions.server_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;

public class DownloadZipFileAction extends ServerAction implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * The follow-up the caller reads through getWhatToDoIfSuccessful after the download finishes;
	 * this class only stores it.
	 */
	public enum DoIfSuccessful {
		OPEN_BRAILLE_BOOK_READER, SAVE_OR_SHARE_BRAILLE, SAVE_OR_SHARE_EBOOK
	}
	
	private Work work;
	private int orderNr;
	private DoIfSuccessful doIfSuccessful;
	
	/**
	 * Uses the lend-and-read label, unlike the two save-or-share factories.
	 */
	public static DownloadZipFileAction andOpenBrailleBookReader(Work work, int orderNr) {
		return new DownloadZipFileAction(ApplicationInstance.getContext().getResources().getString(R.string.actionLendAndRead), work, orderNr,
				DoIfSuccessful.OPEN_BRAILLE_BOOK_READER);
	}
	
	/**
	 * Braille and e-book saving share one label and differ only in the stored follow-up value.
	 */
	public static DownloadZipFileAction andSaveOrShareBraille(Work work, int orderNr) {
		return new DownloadZipFileAction(ApplicationInstance.getContext().getResources().getString(
				R.string.actionLendAndStartDownload), work, orderNr, DoIfSuccessful.SAVE_OR_SHARE_BRAILLE);
	}
	
	public static DownloadZipFileAction andSaveOrShareEbook(Work work, int orderNr) {
		return new DownloadZipFileAction(ApplicationInstance.getContext().getResources().getString(
				R.string.actionLendAndStartDownload), work, orderNr, DoIfSuccessful.SAVE_OR_SHARE_EBOOK);
	}

	private DownloadZipFileAction(String name, Work work, int orderNr, DoIfSuccessful doIfSuccessful) {
		// The URL depends on media type, catalog number and order number, so a null work fails
		// here before any field is set.
		super(name, DzbQuery.getZipFileUrl(work.getMediaType(), work.getCatalogNr(), orderNr), work.getTitle());
		this.work = work;
		this.orderNr = orderNr;
		this.doIfSuccessful = doIfSuccessful;
	}

	public Work getWork() {
		return work;
	}

	public int getOrderNr() {
		return orderNr;
	}

	public DoIfSuccessful getWhatToDoIfSuccessful() {
		return doIfSuccessful;
	}

	@Override
	public String getSuccessMessage() {
		// Both messages share one format string: work title first, then the success or failure
		// word.
		return String.format(ApplicationInstance.getContext().getResources().getString(R.string.messageDownloadFileActionFinished),
				super.getWorkTitle(),
				ApplicationInstance.getContext().getResources().getString(R.string.actionWasSuccessful));
	}

	@Override
	public String getErrorMessage() {
		return String.format(ApplicationInstance.getContext().getResources().getString(R.string.messageDownloadFileActionFinished),
				super.getWorkTitle(),
				ApplicationInstance.getContext().getResources().getString(R.string.actionFailed));
	}
}

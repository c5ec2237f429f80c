/*
 * Builds a server action that lends a work under an order profile and records whether a download
 * or playback should start after it succeeds. All factories go through prepare, which builds the
 * lend query from the profile and the work's catalog number; they differ only in label and
 * follow-up. Callers ask getStartDownload and getStartPlayback instead of reading the follow-up
 * value directly.
 */
package de.tordanix.dzb_app.actions.list_actions.server_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;

public class LendAction extends ServerAction implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Private follow-up choice; outside code sees it only through the two boolean getters.
	 */
	private enum Afterwards {
		NOTHING, START_DOWNLOAD, START_PLAYBACK, START_DOWNLOAD_AND_PLAYBACK
	}
	
	private Work work;
	private Afterwards afterwards;
	
	public static LendAction create(OrderProfile orderProfile, Work work) {
		return prepare(ApplicationInstance.getResourceString(R.string.actionLend), orderProfile, work, Afterwards.NOTHING);
	}
	
	/**
	 * A Braille work gets the read label and any other media type the play label; both start
	 * playback afterwards.
	 */
	public static LendAction createAndStartPlaybackIfSuccessful(OrderProfile orderProfile, Work work) {
		return prepare(work.getMediaType() == MediaType.BRAILLE ?
				ApplicationInstance.getResourceString(R.string.actionLendAndRead) :
					ApplicationInstance.getResourceString(R.string.actionLendAndPlay),
				orderProfile, work, Afterwards.START_PLAYBACK);
	}
	
	public static LendAction createAndStartDownloadIfSuccessful(OrderProfile orderProfile, Work work) {
		return prepare(ApplicationInstance.getResourceString(R.string.actionLendAndStartDownload),
				orderProfile, work, Afterwards.START_DOWNLOAD);
	}
	
	/**
	 * Resuming and starting a download store the same follow-up value, so only the label tells
	 * them apart.
	 */
	public static LendAction createAndResumeDownloadIfSuccessful(OrderProfile orderProfile, Work work) {
		return prepare(ApplicationInstance.getResourceString(R.string.actionLendAndResumeDownload),
				orderProfile, work, Afterwards.START_DOWNLOAD);
	}
	
	/**
	 * Single point where the lend query is built, so every factory needs a non-null work to read
	 * its catalog number.
	 */
	private static LendAction prepare(String name, OrderProfile orderProfile, Work work, Afterwards afterwards) {
		return new LendAction(name, DzbQuery.lend(orderProfile, work.getCatalogNr()), work, afterwards);
	}
	
	private LendAction(String name, String query, Work work, Afterwards afterwards) {
		super(name, query, work.getTitle());
		this.work = work;
		this.afterwards = afterwards;
	}

	public Work getWork() {
		return work;
	}

	/**
	 * True for the two values that include a download; for example, a START_PLAYBACK action
	 * returns false here.
	 */
	public boolean getStartDownload() {
		switch (afterwards) {
		case START_DOWNLOAD:
		case START_DOWNLOAD_AND_PLAYBACK:
			return true;
		default:
			return false;
		}
	}

	/**
	 * True for the two values that include playback; NOTHING and START_DOWNLOAD return false.
	 */
	public boolean getStartPlayback() {
		switch (afterwards) {
		case START_DOWNLOAD_AND_PLAYBACK:
		case START_PLAYBACK:
			return true;
		default:
			return false;
		}
	}

	@Override
	public String getSuccessMessage() {
		// The work title and the outcome word fill the shared lend format string.
		return String.format(ApplicationInstance.getContext().getResources().getString(R.string.messageLendActionFinished),
				super.getWorkTitle(), 
				ApplicationInstance.getContext().getResources().getString(R.string.actionWasSuccessful));
	}

	@Override
	public String getErrorMessage() {
		return String.format(ApplicationInstance.getContext().getResources().getString(R.string.messageLendActionFinished),
				super.getWorkTitle(),
				ApplicationInstance.getContext().getResources().getString(R.string.actionFailed));
	}

}

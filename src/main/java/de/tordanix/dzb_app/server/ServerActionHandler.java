/*
 * Runs server requests in the background, one queued action at a time, and reports each outcome. A
 * caller wraps a serializable ServerAction in an intent, and onHandleWork branches on its runtime
 * type. Login and password actions update the stored credentials. Bookmark actions reconcile
 * reading positions and user bookmarks between local JSON files and the server. Zip downloads are
 * fetched into the cache dir and then opened, shared or announced. Every other action refreshes
 * the order profiles and may prune stale download orders or prepare a newly lent work. Any
 * non-null action ends with a local broadcast carrying the action and a return code.
 */
package de.tordanix.dzb_app.server;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.tordanix.daisy_player_library.android.player.DTPlayer;
import de.tordanix.daisy_player_library.core.data.Bookmark;
import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.MessageToastAction;
import de.tordanix.dzb_app.actions.list_actions.OpenViewerAction;
import de.tordanix.dzb_app.actions.list_actions.SaveOrShareDownloadedFileAction;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.CancelLendAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.ChangePasswordAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.DownloadZipFileAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.LendAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.LoginAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.ResetPasswordAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.ServerStatusAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.bookmark_actions.CompareReadingPositionsAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.bookmark_actions.SynchronizeBookmarksAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.login_actions.LoginWithPasswordAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.login_actions.LoginWithUserDataAction;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.order.orders.BrailleDownloadOrder;
import de.tordanix.dzb_app.data.order.orders.DaisyDownloadOrder;
import de.tordanix.dzb_app.data.order.orders.DownloadOrder;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.server.download.DaisyBookDownloadQueueItem;
import de.tordanix.dzb_app.server.download.DaisyBookDownloadWorker;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.server.util.ServerCommunicationException;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;
import de.tordanix.dzb_app.util.SettingsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * This intent service executes ServerActions by sending an appropriate server request with (REST)
 * parameters and handling the response.
 */
public class ServerActionHandler extends JobIntentService {
    /**
     * enqueueWork and serverActionRequestInProgress both use this one id, so every action lands in
     * the same JobIntentService queue and the pending-job check recognises it.
     */
    private final static int JOB_ID = 2438;  // just any non-zero value
    /**
     * Intent action of the local broadcast sent at the end of onHandleWork; receivers register for
     * it through LocalBroadcastManager.
     */
    public final static String SERVER_ACTION_FINISHED = "serverActionFinished";

    /**
     * Same key on the incoming work intent and the outgoing result broadcast, so a receiver gets
     * back the action that produced the result.
     */
    public final static String EXTRA_SERVER_ACTION  = "serverAction";
    /**
     * Holds a ServerUtilities.RC_* value; RC_OK unless an error path or one of the catch blocks in
     * onHandleWork replaced it.
     */
    public final static String EXTRA_RETURN_CODE    = "returnCode";

    /**
     * Queues up a request for server action execution.
     * @param serverAction server action The ServerAction instance
     */
    public static void enqueueServerAction(ServerAction serverAction) {
        Context context = ApplicationInstance.getContext();
        // The "enqueued" toast only appears when earlier work is still pending and the action
        // carries a non-empty work title; untitled actions are queued silently.
        if (serverActionRequestInProgress() && !TextUtils.isEmpty(serverAction.getWorkTitle())) {
            MessageToastAction.create(ApplicationInstance.getResourceString(R.string.actionEnqueued))
                .execute();
        }
        Intent intent = new Intent();
        // Stored as a Serializable extra and read back with getSerializableExtra, so every
        // ServerAction subclass and its fields must serialize.
        intent.putExtra(EXTRA_SERVER_ACTION, serverAction);
        // JobIntentService processes enqueued work one item at a time in onHandleWork, so actions
        // never run concurrently with each other.
        ServerActionHandler.enqueueWork(context, ServerActionHandler.class, JOB_ID, intent);
    }

    /**
     * (Helper getter)
     * @return True, if the ServerActionHandler is currently working on or has another request for
     * server action execution queued up
     */
    public static boolean serverActionRequestInProgress() {
        // Asks the platform JobScheduler for this app's pending jobs and looks for one with
        // JOB_ID.
        JobScheduler scheduler = (JobScheduler)  ApplicationInstance.getContext()
                    .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Returns true on the first match; an empty list or no matching id gives false.
        for (JobInfo job: scheduler.getAllPendingJobs()) {
            if (job.getId() == JOB_ID) {
                return true;
            }
        }
        return false;
    }

    public static void cancelAllServerActionRequests() {
        JobScheduler scheduler = (JobScheduler)  ApplicationInstance.getContext()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // JobScheduler.cancelAll cancels every job of this app, not only those with JOB_ID.
        scheduler.cancelAll();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Starts as RC_OK; only the lend branch's error paths and the two catch blocks at the end
        // change it.
        int serverReturnCode = ServerUtilities.RC_OK;
        ApplicationInstance appInstance = (ApplicationInstance) ApplicationInstance.getContext();
        SettingsManager settingsManager = SettingsManager.getInstance();

        ServerAction serverAction = (ServerAction) intent.getSerializableExtra(EXTRA_SERVER_ACTION);
        // A missing action returns before the broadcast, so no listener is told about this work
        // item.
        if (serverAction == null) {
            return;
        }

        try {
            if (serverAction instanceof LoginAction) {
                // tryToLogin signals failure by throwing, so the credentials below are stored only
                // after a successful login; the user id is read from the app's login session after
                // the call.
                ServerUtilities.tryToLogin(((LoginAction) serverAction).getRestParams());
                if (serverAction instanceof LoginWithPasswordAction) {
                    LoginWithPasswordAction loginAction = (LoginWithPasswordAction) serverAction;
                    settingsManager.setLoginPasswordSettings(
                            loginAction.getEmailAddress(),
                            loginAction.getHashedPassword(),
                            appInstance.getLoginSession().getUserId());
                }
                else if (serverAction instanceof LoginWithUserDataAction) {
                    LoginWithUserDataAction loginAction = (LoginWithUserDataAction) serverAction;
                    settingsManager.setLoginUserDataSettings(loginAction.getFirstName(),
                            loginAction.getLastName(), loginAction.getUserNr(),
                            loginAction.getBirthday());
                }
            }
            else if (serverAction instanceof ChangePasswordAction) {
                ChangePasswordAction changePasswordAction = (ChangePasswordAction) serverAction;
                // The new hashed password is saved only if queryServer returned without throwing;
                // the email address and user id are carried over from the stored settings.
                ServerUtilities.queryServer(changePasswordAction.getRestParams());
                settingsManager.setLoginPasswordSettings(
                        settingsManager.getLoginPasswordSettings().getEmailAddress(),
                        changePasswordAction.getHashedNewPassword(),
                        settingsManager.getLoginPasswordSettings().getUserId() );
            }
            else if (serverAction instanceof ResetPasswordAction) {
                ServerUtilities.queryServer(serverAction.getRestParams());
                // Stored credentials are cleared only after the reset request succeeded.
                settingsManager.resetLoginCredentials();
            }
            else if (serverAction instanceof SynchronizeBookmarksAction) {
                // Three steps run in this order: push the saved current reading position, push
                // pending user bookmark creations and removals, then fetch the server's bookmark
                // list and overwrite the local file with it. Fetching last lets the local file
                // reflect the server state after both pushes. Any queryServer failure throws out
                // of the whole branch, so later steps and the UI update are skipped.
                SynchronizeBookmarksAction syncAction = (SynchronizeBookmarksAction)serverAction;
                File savedBookmark = new File(syncAction.getDataFolder(),
                        "current_bookmark.json");
                JSONArray userBookmarks = null;

                // Only runs when the action asks for a reading position update and a saved
                // bookmark file exists; a file that can't be read or parsed counts as absent.
                if (savedBookmark.exists() && syncAction.getUpdateReadingPosition()) {
                    JSONObject jsonSaveBookmark = null;
                    try {
                        jsonSaveBookmark = DPLCoreHelper
                                .readJsonObjectFromTextFile(savedBookmark);
                    } catch (IOException | JSONException e) {
                        // In this case we simply ignore the existence of a current bookmark file
                    }
                    if (jsonSaveBookmark != null) { // update remote reading position from current saved bookmark
                        ServerUtilities.queryServer(DzbQuery.updateReadingPosition(
                                syncAction.getMediaTypeId(),
                                syncAction.getOrderId(),
                                jsonSaveBookmark));
                    }
                }

                try { // send user-created bookmarks to server if previous request was successful
                    // A missing or unparsable bookmarks file leaves userBookmarks null and skips
                    // the upload loop entirely.
                    userBookmarks = DPLCoreHelper.readJsonArrayFromTextFile(
                            new File(syncAction.getDataFolder(),
                                    "user_created_bookmarks.json"));
                } catch (IOException | JSONException e) {/* ignore any exceptions */}
                if (userBookmarks != null) {
                    for (int i = 0; i < userBookmarks.length(); ++i) {
                        JSONObject userBookmark;
                        try {
                            // A single unreadable array entry is skipped without stopping the rest
                            // of the uploads.
                            userBookmark = userBookmarks.getJSONObject(i);
                        }
                        catch (JSONException e) {
                            continue; // ignore error and continue with next bookmark
                        }
                        if (userBookmark != null) {
                            // optBoolean yields false for a missing key, so entries with neither
                            // flag are left alone; an entry with both flags is only created, never
                            // removed.
                            if (userBookmark.optBoolean("toBeCreated")) {
                                ServerUtilities.queryServer(DzbQuery.addBookmark(
                                        syncAction.getMediaTypeId(), syncAction.getOrderId(),
                                        userBookmark));
                            }
                            else if (userBookmark.optBoolean("toBeRemoved")) {
                                ServerUtilities.queryServer(DzbQuery.removeBookmark(
                                        syncAction.getMediaTypeId(), syncAction.getOrderId(),
                                        userBookmark));
                            }
                        }
                    }
                }

                { // check for existing or non-existing user-created remote bookmarks
                    // The GET query's response decides the local file: a non-null "bookmark" array
                    // replaces the file, while a missing or null one deletes it, so bookmarks
                    // removed on the server disappear locally too.
                    JSONObject jsonResponse = ServerUtilities.queryServer(syncAction.getRestParams());
                    File file = new File(syncAction.getDataFolder(),
                            "user_created_bookmarks.json");
                    if (!jsonResponse.isNull("bookmark")) {
                        DPLCoreHelper.writeJsonArrayToTextFile(file,
                                jsonResponse.getJSONArray("bookmark"));
                    }
                    else if (file.exists()) {
                        file.delete();
                    }
                }

                // request players ui updates for all reading position references within view
                Intent requestUiUpdates = new Intent(this, DTPlayer.class);
                // Asks the DTPlayer service to refresh its views; this is reached only when every
                // preceding request in the branch succeeded.
                requestUiUpdates.setAction("action.requestuiupdate");
                startService(requestUiUpdates);
            }
            else if (serverAction instanceof CompareReadingPositionsAction) {
                // Decides whether the server's reading position should replace the player's local
                // one, and if so saves it and tells the player to jump there.
                CompareReadingPositionsAction syncAction =
                        (CompareReadingPositionsAction)serverAction;
                JSONObject localReadingPosition = null;
                // Serialized JSON that fails to parse leaves localReadingPosition null, which
                // later lets any timestamped remote position win.
                String localReadingPositionSerialized = syncAction.getLocalReadingPositionSerialized();
                if (localReadingPositionSerialized != null) {
                    try {
                        localReadingPosition = new JSONObject(
                                syncAction.getLocalReadingPositionSerialized());
                    } catch (JSONException e) {/* ignore exception and continue with localReadingPosition = null */}
                }

                Date localPlayerTimeStamp = null;
                if (localReadingPosition != null) {
                    try {
                        // A missing or unparsable timestamp leaves localPlayerTimeStamp null, with
                        // the same effect as having no local position.
                        localPlayerTimeStamp = Bookmark.createDateFrom(
                                localReadingPosition.getString("timestamp"));
                    }
                    catch (JSONException | NullPointerException | ParseException e) {
                        /* ignore exception and continue with localPlayerTimeStamp = null */
                    }
                }

                // A failed query throws and ends the action; missing fields in a successful
                // response just yield null remoteData.
                JSONObject remoteData =
                        extractRemoteReadingPositionFromGetBookmarksServerQueryResponse(
                                ServerUtilities.queryServer(syncAction.getRestParams()));
                Date remoteTimeStamp = null;
                if (remoteData != null) {
                    try {
                        remoteTimeStamp = Bookmark.createDateFrom(
                                remoteData.getString("timestamp"));
                    }
                    catch (JSONException | NullPointerException | ParseException e) {
                        /* ignore exception and continue with remoteTimeStamp = null */
                    }
                }

                // minimum time difference for the remote reading position to be selected
                int thresholdInMs = 1000;
                // The remote position must be newer than the local one by more than the threshold:
                // 1000 ms by default, raised to 6000 ms when both positions share ncxref, uri and
                // timeOffset. Example: remote 3000 ms newer at the same spot gives 3000 > 6000,
                // false, so local is kept. The same 3000 ms at a different spot gives 3000 > 1000,
                // so remote is chosen. A missing key throws JSONException and keeps 1000.
                try {
                    if (localReadingPosition != null && remoteData != null) {
                        boolean sameChapter = localReadingPosition.getString("ncxref").equals(
                                remoteData.getString("ncxref"));
                        boolean sameSection = localReadingPosition.getString("uri").equals(
                                remoteData.getString("uri"));
                        boolean samePlayPosition =
                                localReadingPosition.getDouble("timeOffset") ==
                                remoteData.getDouble("timeOffset");
                        if (sameChapter && sameSection && samePlayPosition) {
                            thresholdInMs = 6000;
                        }
                    }
                } catch (JSONException e) {
                    // ignore result and keep the default threshold
                }
                Timber.d("Timestamps: %1$s / %2$s", localPlayerTimeStamp, remoteTimeStamp);
                if (remoteTimeStamp != null && localPlayerTimeStamp != null) {
                    Timber.d("%1$d - %2$d > %3$d", remoteTimeStamp.getTime(),
                            localPlayerTimeStamp.getTime(), thresholdInMs);
                }
                // Remote wins only if it has a timestamp and either the local one is missing or
                // remote is newer by more than the threshold; an older or equal remote position is
                // never selected. A non-null remoteTimeStamp implies remoteData is non-null.
                if (remoteTimeStamp != null &&
                        (localPlayerTimeStamp == null || remoteTimeStamp.getTime()
                                - localPlayerTimeStamp.getTime() > thresholdInMs)) {
                    Timber.d("select remote bookmark");
                    File file = new File(syncAction.getDataFolder(),
                            "current_bookmark.json");
                    // The remote position is written as the current bookmark file before the
                    // player is notified, so the player can find it on disk.
                    DPLCoreHelper.writeJsonObjectToTextFile(file, remoteData);

                    Intent playerIntent =  new Intent(this, DTPlayer.class);
                    playerIntent.setAction("action.newdodpbookmark");
                    playerIntent.putExtra("ncxref",
                            remoteData.getString("ncxref"));
                    // The offset is scaled by 1000 and rounded, giving a long extra; for example
                    // 12.3456 becomes 12346.
                    playerIntent.putExtra("timeOffset",
                            Math.round(remoteData.getDouble("timeOffset") * 1000));
                    playerIntent.putExtra("startPlaybackIfItWasPaused",
                            syncAction.getStartPlaybackIfItWasPaused());
                    startService(playerIntent);
                }
            }
            else if (serverAction instanceof DownloadZipFileAction) {
                DownloadZipFileAction downloadAction = (DownloadZipFileAction)serverAction;
                boolean bookOpened = false;
                // Only the open-reader variant may skip the download; save-or-share and other
                // variants always download again.
                if (downloadAction.getWhatToDoIfSuccessful()
                        == DownloadZipFileAction.DoIfSuccessful.OPEN_BRAILLE_BOOK_READER) {
                    File bookDir = BrailleDownloadOrder.getBrailleBookFolder(downloadAction.getWork(),
                            downloadAction.getOrderNr());
                    // just open book reader directly, if book was already locally available
                    if (BrailleDownloadOrder.isBrailleBookReadyToRead(bookDir)) {
                        Timber.d("open downloaded book directly without downloading it again");
                        OpenViewerAction.brailleBookReader(bookDir.getAbsolutePath(),
                                downloadAction.getWork().getTitle()).execute();
                        bookOpened = true;
                    }
                }
                if (!bookOpened) {
                    consumeDownloadZipFileAction(downloadAction);
                }
            }
            else { // normal server actions
                // Captured before any clean-up, so the code below can tell whether the opened
                // work's folder was deleted.
                OpenViewerAction lastOpenedWorkData = settingsManager.getCurrentlyPlayedOrReadWork();

                // close currently opened Players or work download if server access changes status
                if (serverAction instanceof CancelLendAction) {
                    // For a Daisy order, the queued download is cancelled and playback of its
                    // folder stopped before the cancel request is sent, so this happens even if
                    // the request later fails.
                    Order order = ((CancelLendAction) serverAction).getOrder();
                    if (order instanceof DaisyDownloadOrder) {
                        DaisyDownloadOrder downloadOrder = (DaisyDownloadOrder) order;

                        DaisyBookDownloadQueueItem downloadQueueItem = new DaisyBookDownloadQueueItem(
                                downloadOrder.getDataFolder(), serverAction.getWorkTitle());
                        DaisyBookDownloadWorker.cancelDownloadAndRemoveFromQueue(downloadQueueItem);

                        // Playback is killed only when the Daisy player is the recorded viewer and
                        // its local folder equals the cancelled order's data folder.
                        if (lastOpenedWorkData != null &&
                                lastOpenedWorkData.getViewerActivity() ==
                                OpenViewerAction.ViewerActivity.DAISY_PLAYER &&
                                lastOpenedWorkData.getFolderFromLocalURL().equals(
                                        downloadOrder.getDataFolder())) {
                            DTPlayer.killPlayback(this);
                        }
                    }
                }

                // Only the lend branch below reads this response; the order profile list is
                // fetched and stored after every normal action.
                JSONObject jsonResponse = ServerUtilities.queryServer(serverAction.getRestParams());
                JSONArray jsonOrderProfileResult = ServerUtilities.queryServer(
                        DzbQuery.orderProfileList()).getJSONArray("trefferProfil");
                LinkedHashMap<MediaType, ArrayList<OrderProfile>> orderProfileMap =
                        OrderProfile.fromJsonArray(jsonOrderProfileResult);
                settingsManager.setOrderProfileMap(orderProfileMap);

                // clean up old orders
                if (serverAction instanceof ServerStatusAction || serverAction instanceof LendAction ||
                        serverAction instanceof CancelLendAction) {
                    List<DownloadOrder> updatedOrderList = new ArrayList<>();
                    for (MediaType mediaType : orderProfileMap.keySet()) {
                        for (OrderProfile orderProfile : orderProfileMap.get(mediaType)) {
                            if (orderProfile.isDownload()) {
                                JSONObject orders = ServerUtilities.queryServer(
                                        DzbQuery.queryOrderProfileForLentEntries(orderProfile,
                                                orderProfile.getDefaultSortMethod(), 1));
                                // A null or missing "trefferBestellung" means the profile has no
                                // lent entries; only DownloadOrder instances are kept.
                                if (!orders.isNull("trefferBestellung")) {
                                    JSONArray orderList = orders.getJSONArray("trefferBestellung");
                                    for (int i = 0; i < orderList.length(); ++i) {
                                        Order order = Order.create(orderProfile, orderList.getJSONObject(i));
                                        if (order instanceof DownloadOrder) {
                                            updatedOrderList.add((DownloadOrder) order);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // contains relies on DownloadOrder equality; each stored order missing from
                    // the server list has its Daisy download cancelled and its data folder
                    // deleted.
                    for (DownloadOrder downloadOrder : settingsManager.getDownloadOrderList()) {
                        if (!updatedOrderList.contains(downloadOrder)) {
                            Timber.d("cleanup download order: %1$s", downloadOrder.toString());
                            File downloadFolder = downloadOrder.getDataFolder();
                            if (downloadOrder instanceof DaisyDownloadOrder) {
                                DaisyBookDownloadQueueItem downloadQueueItem = new
                                        DaisyBookDownloadQueueItem(downloadFolder,
                                        downloadOrder.getWork().getTitle());
                                DaisyBookDownloadWorker.cancelDownloadAndRemoveFromQueue(
                                        downloadQueueItem);
                            }
                            if (downloadFolder.exists()) {
                                Helpers.deleteFolder(downloadFolder);
                            }
                        }
                    }
                    { // remove all download folders no longer linked to an existing order
                        // getExternalFilesDir(null) can return null when external storage is
                        // unavailable, and listFiles() returns null on I/O error. Either case
                        // skips the clean-up here.
                        File externalFilesDir = ApplicationInstance.getContext().getExternalFilesDir(null);
                        File [] downloadFolders = externalFilesDir != null ? externalFilesDir.listFiles() : null;
                        // Every top-level entry of the external files dir that isn't some current
                        // order's data folder is deleted, so that dir is treated as holding only
                        // order folders. File.equals compares paths, so getDataFolder must give
                        // paths in the same form listFiles returns.
                        for (File folder : downloadFolders != null ? downloadFolders : new File[0]) {
                            boolean orderExists = false;
                            for (DownloadOrder downloadOrder : updatedOrderList) {
                                if (downloadOrder.getDataFolder().equals(folder)) {
                                    orderExists = true;
                                    break;
                                }
                            }
                            if (!orderExists) {
                                Timber.w("Delete not matched work data folder %1$s",
                                        folder.getAbsolutePath());
                                Helpers.deleteFolder(folder);
                            }
                        }
                    }
                    // If the opened work's folder is gone after clean-up, the record is cleared
                    // and a Daisy player is stopped so it doesn't keep a deleted book open.
                    if (lastOpenedWorkData != null && !lastOpenedWorkData.getFolderFromLocalURL().exists()) {
                        Timber.d("cleanup: folder of currently opened work does work not longer exists");
                        settingsManager.clearCurrentlyPlayedOrReadWork();
                        if (lastOpenedWorkData.getViewerActivity() ==
                                OpenViewerAction.ViewerActivity.DAISY_PLAYER) {
                            Timber.d("cleanup: kill dtPlayer");
                            DTPlayer.killPlayback(this);
                        }
                    }
                    // The stored order list is replaced only after the deletions above completed
                    // without throwing.
                    settingsManager.setDownloadOrderList(updatedOrderList);
                }
                // download data or start playback immediately for ordered works if requested
                if (serverAction instanceof LendAction) {
                    LendAction lendAction = (LendAction) serverAction;
                    // Media type, catalog number and order number of the new loan all come from
                    // the lend response.
                    MediaType mediaType = MediaType.lookUpById(jsonResponse.getInt("typWerkNr"));
                    int catalogNr = jsonResponse.getInt("katalogNr");
                    int orderNr = jsonResponse.getInt("bestNr");
                    DownloadZipFileAction downloadZipFileAction = null;

                    // For Braille, startPlayback takes precedence over startDownload. An ebook
                    // only downloads when startDownload is set. With neither flag, nothing is
                    // downloaded.
                    if (mediaType == MediaType.BRAILLE || mediaType == MediaType.EBOOK) {
                        if (lendAction.getStartPlayback() && mediaType == MediaType.BRAILLE) {
                            downloadZipFileAction = DownloadZipFileAction.andOpenBrailleBookReader(
                                    lendAction.getWork(), orderNr);
                        } else if (lendAction.getStartDownload() && mediaType == MediaType.BRAILLE) {
                            downloadZipFileAction = DownloadZipFileAction.andSaveOrShareBraille(
                                    lendAction.getWork(), orderNr);
                        } else if (lendAction.getStartDownload() && mediaType == MediaType.EBOOK) {
                            downloadZipFileAction = DownloadZipFileAction.andSaveOrShareEbook(
                                    lendAction.getWork(), orderNr);
                        }
                        if (downloadZipFileAction != null) {
                            consumeDownloadZipFileAction(downloadZipFileAction);
                        }
                    } else {
                        // extract meta data and cover file from lend response, start download of
                        // daisy book if initiated and open player if meta data was loaded locally
                        File downloadFolder = null;
                        File metaFile = null;
                        File coverFile = null;
                        String daisyMetaUrlPrefix = null;
                        {
                            // A missing response field sets RC_SERVER_RESPONSE_ERROR; the meta
                            // download, cover copy, download enqueue and playback steps below then
                            // skip themselves because they check for RC_OK.
                            try {
                                downloadFolder = DownloadOrder.dataFolder(mediaType, orderNr,
                                        serverAction.getWorkTitle());
                                daisyMetaUrlPrefix = jsonResponse.getString("urlPFX");
                                metaFile = new File(downloadFolder, jsonResponse.getString(
                                        "metaZipName"));
                                coverFile = Work.coverFile(mediaType, catalogNr);
                                serverReturnCode = ServerUtilities.RC_OK;
                            }
                            catch (JSONException e) { serverReturnCode = ServerUtilities.RC_SERVER_RESPONSE_ERROR; }
                        }

                        // unzip meta data initially
                        if (serverReturnCode == ServerUtilities.RC_OK && !downloadFolder.exists()) {
                            // Meta data is fetched only when the order folder doesn't exist yet,
                            // so lending an already prepared order reuses its files.
                            if (!downloadFolder.mkdir()) { // orders folder could not be created
                                serverReturnCode = ServerUtilities.RC_DAISY_FOLDER_CREATION_FAILED;
                            } else {
                                try { // download meta data from daisy server
                                    // Downloads the meta zip into the order folder and extracts
                                    // only the root meta files, not the whole book.
                                    DPLCoreHelper.downloadFile(daisyMetaUrlPrefix, metaFile.getName(),
                                            downloadFolder.getAbsolutePath());
                                    // just unzip root meta data files, no entire book
                                    DPLCoreHelper.unzipFile(metaFile, downloadFolder);
                                } catch(IOException e) {
                                    serverReturnCode = ServerUtilities.RC_FILE_DOWNLOAD_FAILED;
                                    if (downloadFolder.exists()) {
                                        Helpers.deleteFolder(downloadFolder);
                                    }
                                } finally {
                                    // On success only the meta zip is deleted. On failure the
                                    // whole folder goes, so the existence check above retries from
                                    // scratch on the next lend instead of keeping a half-filled
                                    // folder.
                                    if (serverReturnCode == ServerUtilities.RC_OK) {
                                        if (metaFile.exists()) {
                                            metaFile.delete();
                                        }
                                    } else {
                                        if (downloadFolder.exists()) {
                                            Helpers.deleteFolder(downloadFolder);
                                        }
                                    }
                                }
                            }
                        }

                        // copy cover file from default to local cover path within order folder
                        File orderCoverFilePath = new File(downloadFolder, "cover.png");
                        // The default cover is copied only if it exists and the order folder has
                        // none yet; it is re-encoded as PNG, and any failure leaves the return
                        // code untouched.
                        if (serverReturnCode == ServerUtilities.RC_OK && coverFile.exists() &&
                                !orderCoverFilePath.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(coverFile.getAbsolutePath());
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(orderCoverFilePath);
                                // compress and save the bitmap to png
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            } catch (Exception e) {
                                /* nothing to do - keep returnCode on success */
                            } finally {
                                try{
                                    // The stream is closed whether or not compress succeeded; a
                                    // close error is ignored.
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e){
                                    /* nothing to do */
                                }
                            }
                        }

                        // always overwrite existing title resources file
                        File resourcesFile = DaisyDownloadOrder.resourcesFile(downloadFolder);
                        try {
                            // The full lend response is rewritten on every lend. A write failure
                            // sets RC_FILE_DOWNLOAD_FAILED, which then blocks the download enqueue
                            // and playback below.
                            Helpers.writeJsonObjectToTextFile(resourcesFile, jsonResponse);
                        } catch (IOException | JSONException e) {
                            serverReturnCode = ServerUtilities.RC_FILE_DOWNLOAD_FAILED;
                        }

                        { // fetch initial bookmark data from server
                            File currentBookmarkFile = new File(downloadFolder,
                                    "current_bookmark.json");
                            // The initial position is fetched only when none is saved locally, so
                            // an existing local position is never overwritten here; every failure
                            // in this block is ignored.
                            if (!currentBookmarkFile.exists()) {
                                Timber.d("try to get remote reading position");
                                JSONObject jsonBookmarkData = null;
                                try {
                                    jsonBookmarkData =
                                            ServerUtilities.queryServer(
                                                    DzbQuery.getBookmarksAndReadingPosition(
                                                            jsonResponse.getInt("typWerkNr"),
                                                            jsonResponse.getInt("bestNr")));
                                } catch (ServerCommunicationException | JSONException e) {
                                    // initial bookmark data could not be fetched: don't care
                                }
                                if (jsonBookmarkData != null) {
                                    JSONObject jsonCurrBookmarkData =
                                            extractRemoteReadingPositionFromGetBookmarksServerQueryResponse(
                                                    jsonBookmarkData);
                                    if (jsonCurrBookmarkData != null) {
                                        Timber.d("initial current bookmark from server saved");
                                        try {
                                            DPLCoreHelper.writeJsonObjectToTextFile(
                                                    currentBookmarkFile, jsonCurrBookmarkData);
                                        } catch (IOException e) {
                                            // initial bookmark could not be saved: don't care
                                        }
                                    }
                                }
                            }
                        }

                        // download book data when started from now or later
                        if (serverReturnCode == ServerUtilities.RC_OK && lendAction.getStartDownload()) {
                            // The book download is queued only if everything above left RC_OK.
                            DaisyBookDownloadQueueItem downloadQueueItem =
                                    new DaisyBookDownloadQueueItem(downloadFolder,
                                    serverAction.getWorkTitle());
                            DaisyBookDownloadWorker.enqueueDownloadRequest(downloadQueueItem);
                        }
                        // start playback when selected from download list, directly ordered or read
                        if (serverReturnCode == ServerUtilities.RC_OK && lendAction.getStartPlayback()) {
                            // The player is opened on the local folder together with the meta URL
                            // prefix from the lend response.
                            OpenViewerAction.daisyPlayer(downloadFolder.getAbsolutePath(),
                                    daisyMetaUrlPrefix, lendAction.getWork().getTitle()).execute();
                        }
                    }
                }
            }
        }
        catch (ServerCommunicationException e) {
            // Carries its own return code. Work already done before the throw, such as saved files
            // or deleted folders, is not rolled back.
            Timber.e("%1$s: ServerCommunicationException: %2$s", serverAction.getName(),
                    e.getMessage());
            serverReturnCode = e.getReturnCode();
        }
        catch (IOException | JSONException e) {
            Timber.e("%1$s: IO or JSONException: %2$s", serverAction.getName(), e.getMessage());
            // Parse or file errors anywhere in the branches are reported as
            // RC_SERVER_RESPONSE_ERROR.
            serverReturnCode = ServerUtilities.RC_SERVER_RESPONSE_ERROR;
        }

        // provide server result to all parties who are interested (updating all local data first)
        Intent serverResultIntent = new Intent(SERVER_ACTION_FINISHED);
        // Sent for every non-null action, successful or not, after all local data has been
        // updated.
        serverResultIntent.putExtra(EXTRA_SERVER_ACTION, serverAction);
        serverResultIntent.putExtra(EXTRA_RETURN_CODE, serverReturnCode);
        LocalBroadcastManager.getInstance(ApplicationInstance.getContext())
                .sendBroadcast(serverResultIntent);
    }

    /**
     * Extracts all neccessary data from a DZB server bookmark query response.
     * @param jsonBookmarkData The bookmark query data returned as json (expected value:
     *                         result data of ServerUtilities.queryServer(getBookmarksParams)))
     * @return If successful, a json object that contains a remote reading position.
     */
    private static JSONObject extractRemoteReadingPositionFromGetBookmarksServerQueryResponse(
            JSONObject jsonBookmarkData) {
        // Returns null unless ncxref, uri, timeOffset and timestamp are all present and non-null;
        // charOffset falls back to 0. Example: a response with all four keys and no charOffset
        // yields an object with those four and charOffset 0, while a null uri yields null.
        JSONObject jsonCurrBookmarkData = null;
        if (!jsonBookmarkData.isNull("ncxref") &&
                !jsonBookmarkData.isNull("uri") &&
                !jsonBookmarkData.isNull("timeOffset") &&
                !jsonBookmarkData.isNull("timestamp")) {
            jsonCurrBookmarkData = new JSONObject();
            try {
                jsonCurrBookmarkData.put("ncxref",
                        jsonBookmarkData.getString("ncxref"));

                jsonCurrBookmarkData.put("uri",
                        jsonBookmarkData.getString("uri"));

                jsonCurrBookmarkData.put("timeOffset",
                        jsonBookmarkData.getDouble("timeOffset"));

                jsonCurrBookmarkData.put("charOffset",
                        jsonBookmarkData.optInt("charOffset", 0));

                jsonCurrBookmarkData.put("timestamp",
                        jsonBookmarkData.getString("timestamp"));
            }
            catch (JSONException e) {
                // return already initialized jsonCurrBookmarkData as null
                jsonCurrBookmarkData = null;
            }
        }
        return jsonCurrBookmarkData;
    }

    /**
     * Downloads the zip file from server lend response and then settles what to do with it when
     * successfully downloaded.
     */
    private static void consumeDownloadZipFileAction(DownloadZipFileAction action)
            throws ServerCommunicationException {
        // The response's "zipURL" is split at its last '/' into a base and a file name, e.g.
        // "a/b/c.zip" becomes "a/b" and "c.zip", and the file is downloaded into the cache dir. A
        // missing key, a URL without '/' or a failed download all become RC_FILE_DOWNLOAD_FAILED.
        JSONObject jsonResponse = ServerUtilities.queryServer(action.getRestParams());
        File file;
        try {
            String zipUrl = jsonResponse.getString("zipURL");
            Timber.d("zip file url: %1$s", zipUrl);
            file = DPLCoreHelper.downloadFile(zipUrl.substring(0, zipUrl.lastIndexOf('/')),
                    zipUrl.substring(zipUrl.lastIndexOf('/') + 1),
                    ApplicationInstance.getContext().getCacheDir().getAbsolutePath());
        } catch (Exception e) {
            Timber.e("Zip File download exception: %1$s", e.toString());
            throw new ServerCommunicationException(ServerUtilities.RC_FILE_DOWNLOAD_FAILED);
        }

        // Unpacks the zip and replaces the book folder's text files and resources file with the
        // new content, then opens the reader.
        if (action.getWhatToDoIfSuccessful() == DownloadZipFileAction.DoIfSuccessful.OPEN_BRAILLE_BOOK_READER) {
            File unzipFolder = unzipFileAndReturnFolderWithBookFiles(file);
            File bookDir = BrailleDownloadOrder.getBrailleBookFolder(
                    action.getWork(), action.getOrderNr());
            File resourcesFile = BrailleDownloadOrder.resourcesFile(bookDir);

            // delete temporary local braille book files and resources file for new content
            if (bookDir.exists()) {
                // An existing book folder keeps everything except its text files and resources
                // file, which the new content replaces.
                File []textFiles = BrailleDownloadOrder.textFiles(bookDir);
                for (File textFile : textFiles) {
                    textFile.delete();
                }
                if (resourcesFile.exists()) {
                    resourcesFile.delete();
                }
            } else {
                bookDir.mkdir();
            }

            // Copies only files accepted by brlFileNameFilter; the first failed copy aborts with a
            // download error, leaving already copied files in place.
            for (File brailleFile : unzipFolder.listFiles(
                    BrailleDownloadOrder.brlFileNameFilter)) {
                if (!Helpers.copyFile(brailleFile, new File(bookDir, brailleFile.getName()))) {
                    Timber.e("Copying of braille text file %1$s into %2$s failed",
                            brailleFile.getAbsolutePath(), bookDir.getAbsolutePath());
                    throw new ServerCommunicationException(ServerUtilities.RC_FILE_DOWNLOAD_FAILED);
                }
            }
            try { // create resources file with basic book data
                // The resources file is written only after all text files were copied.
                Helpers.writeJsonObjectToTextFile(resourcesFile, action.getWork().toJson());
            } catch (IOException | JSONException e) {
                Timber.e("Error during braille resources file creation: %1$s", e.getMessage());
                throw new ServerCommunicationException(ServerUtilities.RC_FILE_DOWNLOAD_FAILED);
            }

            OpenViewerAction.brailleBookReader(bookDir.getAbsolutePath(),
                    action.getWork().getTitle()).execute();
        }
        else if (action.getWhatToDoIfSuccessful() == DownloadZipFileAction.DoIfSuccessful.SAVE_OR_SHARE_BRAILLE) {
            // The downloaded zip itself is handed over for saving or sharing, without unpacking.
            SaveOrShareDownloadedFileAction.create(file.getAbsolutePath(), action.getWorkTitle(),
                    false).execute();
        }
        else if (action.getWhatToDoIfSuccessful() == DownloadZipFileAction.DoIfSuccessful.SAVE_OR_SHARE_EBOOK) {
            File ebookFile = null;
            File unzipFolder = unzipFileAndReturnFolderWithBookFiles(file);
            File[] cacheDirFiles = unzipFolder.listFiles();

            // a single file inside the zip file is expected to be the book file
            if (cacheDirFiles.length == 1 && cacheDirFiles[0].isFile()) {
                ebookFile = cacheDirFiles[0];
            }
            if (ebookFile != null) { //ebook file available: copy single file to cache folder directly
                File src = ebookFile;
                // The file is copied to the cache root because the "unzipped" folder is wiped by
                // the next unzip call.
                ebookFile = new File(ApplicationInstance.getContext().getCacheDir(), src.getName());
                if (!Helpers.copyFile(src, ebookFile)) {
                    ebookFile = null;
                    Timber.d("copying of single file into parent cache folder failed");
                }
            }

            if (ebookFile != null) {
                SaveOrShareDownloadedFileAction.create(ebookFile.getAbsolutePath(),
                        action.getWorkTitle(), true).execute();
            } else {
                throw new ServerCommunicationException(ServerUtilities.RC_FILE_DOWNLOAD_FAILED);
            }
        }
        else {  // general download zip feature: just inform user about successfully finished download
            // Any other variant only shows the action's success message.
            MessageToastAction.create(action.getSuccessMessage()).execute();
        }
    }

    /**
     * (Helper method)
     * @param zippedFile Zip file to unzip
     * @return File object of the folder inside cache dir into which all zip files was unzipped
     * @throws ServerCommunicationException if unzipping fails
     */
    private static File unzipFileAndReturnFolderWithBookFiles(File zippedFile)
            throws ServerCommunicationException {
        // A fixed cache subfolder is deleted and recreated on every call, so only the latest
        // extraction survives and callers must use its files before unzipping again.
        File unzipFolder = new File(ApplicationInstance.getContext().getCacheDir(), "unzipped");
        if (unzipFolder.exists()) {
            Helpers.deleteFolder(unzipFolder);
        }
        unzipFolder.mkdir();
        try {
            DPLCoreHelper.unzipFile(zippedFile, unzipFolder);
        } catch (Exception e) {
            Timber.e("Unzipping of downloaded file failed: %1$s", e.toString());
            throw new ServerCommunicationException(ServerUtilities.RC_FILE_DOWNLOAD_FAILED);
        }

        // use the single folder inside unzipFolder if all files reside in only one folder
        File[] cacheDirFiles = unzipFolder.listFiles();
        // An archive whose content sits in one top-level directory is descended into, e.g.
        // unzipped/Book/ is returned instead of unzipped.
        if (cacheDirFiles.length == 1 && cacheDirFiles[0].isDirectory()) {
            unzipFolder = cacheDirFiles[0];
        }

        return unzipFolder;
    }
}

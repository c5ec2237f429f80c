/*
 * Hosts the tabbed main screen: a toolbar, a tab layout mapped to the Tab values, and a mini
 * player bar for the DTPlayer service. Other components reach it mostly through local broadcasts.
 * An "action.execute" broadcast is turned into an Action and dispatched by its type to dialogs,
 * toasts, fragment pushes or the server action queue, while server results, player messages and
 * playback state changes update the UI. The receiver is registered only between onResume and
 * onPause, so broadcasts sent while the activity is paused are not handled here. Switching tabs
 * saves the old tab's fragment back stack under its enum name and restores the new one's, and the
 * selected tab is stored in SettingsManager and read back as the current tab.
 */
package de.tordanix.dzb_app.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;

import de.tordanix.daisy_player_library.android.player.DTPlayer;
import de.tordanix.daisy_player_library.android.ui.activity.DaisyPlayerActivity;
import de.tordanix.dzb_app.Action;
import de.tordanix.dzb_app.BuildConfig;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.MessageDialogAction;
import de.tordanix.dzb_app.actions.MessageToastAction;
import de.tordanix.dzb_app.actions.ReloadAction;
import de.tordanix.dzb_app.actions.list_actions.AudioSampleAction;
import de.tordanix.dzb_app.actions.list_actions.EverythingByAction;
import de.tordanix.dzb_app.actions.list_actions.ManageDaisyDownloadAction;
import de.tordanix.dzb_app.actions.list_actions.OpenLoginDialogAction;
import de.tordanix.dzb_app.actions.list_actions.OpenViewerAction;
import de.tordanix.dzb_app.actions.list_actions.SaveOrShareDownloadedFileAction;
import de.tordanix.dzb_app.actions.list_actions.SeriesAction;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.actions.list_actions.ShowDetailsAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.CancelLendAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.CancelOrderAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.DownloadZipFileAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.LendAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.OrderAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.OrderSeriesAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.PriorityAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.ServerStatusAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.bookmark_actions.CompareReadingPositionsAction;
import de.tordanix.dzb_app.braillebookreader.ui.BrailleBookReaderActivity;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.order.orders.DaisyDownloadOrder;
import de.tordanix.dzb_app.server.ServerActionHandler;
import de.tordanix.dzb_app.server.download.DaisyBookDownloadQueueItem;
import de.tordanix.dzb_app.server.download.DaisyBookDownloadWorker;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.shortcut.StaticShortcutAction;
import de.tordanix.dzb_app.ui.dialog.AudioSampleDialog;
import de.tordanix.dzb_app.ui.dialog.help.AllowedEbookSharingAppsDialog;
import de.tordanix.dzb_app.ui.dialog.help.ShowSaveOrShareWarningDialog;
import de.tordanix.dzb_app.ui.dialog.help.UserManualDialog;
import de.tordanix.dzb_app.ui.dialog.help.WhatsNewDialog;
import de.tordanix.dzb_app.ui.dialog.simple_message_dialog.SimpleMessageDialog;
import de.tordanix.dzb_app.ui.dialog.user_management.LoginDialogPassword;
import de.tordanix.dzb_app.ui.dialog.user_management.LoginDialogUserData;
import de.tordanix.dzb_app.ui.fragment.InfoFragment;
import de.tordanix.dzb_app.ui.fragment.MediaLibraryFragment;
import de.tordanix.dzb_app.ui.fragment.RootFragment;
import de.tordanix.dzb_app.ui.fragment.SettingsFragment;
import de.tordanix.dzb_app.ui.fragment.StartFragment;
import de.tordanix.dzb_app.ui.fragment.WorkDetailsFragment;
import de.tordanix.dzb_app.ui.fragment.work_list_fragments.SearchResultsFragment;
import de.tordanix.dzb_app.ui.fragment.work_list_fragments.SeriesFragment;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;
import de.tordanix.dzb_app.util.SettingsManager;

import java.io.File;

import timber.log.Timber;

/**
 * main activity with a toolbar, a tab layout and a mini player
 */
public class MainActivity extends AppCompatActivity implements FragmentResultListener, MainActivityController, TabLayout.OnTabSelectedListener {

    /**
     * if this extra is set in the intent and the value is set to true, the back stack will be cleared
     */
    public static String EXTRA_CLEAR_BACK_STACK = "clearBackStack";

    /**
     * if this extra is set in the intent, the tab with the corresponding enum value will be opened
     */
    public static String EXTRA_NEW_TAB = "newTab";

    /**
     * the static shortcuts' intent actions: this prefix and the name of a StaticShortcutAction
     */
    private static final String SHORTCUT_ACTION_PREFIX = "de.tordanix.dzb_app.shortcut.";

    /**
     * Minimum fling speed, in pixels per second as GestureDetector reports it, that at least one
     * axis must reach before a fling switches tabs; slower flings are left to normal touch
     * handling.
     */
    private static final long VELOCITY_THRESHOLD = 1500;

    /**
     * Request codes passed when starting speech recognition and the save picker, and matched again
     * in onActivityResult; the two only need to differ.
     */
    private final static int REQUEST_VOICE_SEARCH = 7751;
    private final static int SAVE_FILE_TO_DISK = 8122;

    /**
     * File the user chose to save, held from the moment the save picker is launched until
     * onActivityResult copies it to the returned URI. It is static, so it outlives a recreated
     * activity in the same process, and each new save request overwrites it.
     */
    private static File downloadedFileFromInternalCache;

    private ApplicationInstance applicationInstance;

    private SettingsManager settingsManagerInstance;

    /**
     * Kept so that a new login request or message can check with isDialogFragmentShown whether a
     * dialog of that kind is already on screen.
     */
    private DialogFragment loginDialogInstance;
    private DialogFragment messageDialogInstance;

    private TabLayout tabLayout;

    private Toolbar toolbar;
    private TextView labelToolbarTitle;
    private ImageButton buttonUpperLeftCorner;
    private ImageButton buttonOpenViewerActivity;
    private View dividerToolbar;

    private LinearLayout layoutMiniPlayer;
    private TextView labelTitleAndAuthor;
    private ImageButton buttonPlayPause;

    /**
     * message receiver for local broadcasts
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        // Dispatches on the broadcast's action string. "action.execute" yields an Action that is
        // routed by its runtime type, "serverActionFinished" reports a queued server action's
        // return code, and "showPlayerMessage" and "playbackstatechanged" update the mini player.
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("action.execute")) {

                // When fromIntent returns null, the broadcast is ignored.
                Action action = Action.fromIntent(intent);

                if (action != null) {

                    if (action instanceof MessageDialogAction) {

                        MessageDialogAction messageAction = (MessageDialogAction) action;

                        String message = messageAction.getMessage();

                        // If a message dialog is already visible, the new text is placed above the
                        // old one with a separator, and the old dialog is dismissed, so stacked
                        // messages end up in one dialog. Example: new "B" while "A" is shown gives
                        // "B\n\n---\n\nA".
                        if (isDialogFragmentShown(MainActivity.this.messageDialogInstance)) {

                            if (MainActivity.this.messageDialogInstance instanceof SimpleMessageDialog) {
                                message = String.format("%1$s\n\n---\n\n%2$s", message, ((SimpleMessageDialog) messageDialogInstance).getMessage());
                            }

                            MainActivity.this.messageDialogInstance.dismiss();
                        }


                        Timber.d("message dialog: %1$s", message);

                        // The new dialog replaces the stored reference, so the next message can
                        // merge with it.
                        MainActivity.this.messageDialogInstance = SimpleMessageDialog.newInstance(message, messageAction.getNeutralButtonType());

                        MainActivity.this.messageDialogInstance.show(getSupportFragmentManager(), "Error message dialog");

                    } else if (action instanceof MessageToastAction) {
                        MessageToastAction messageAction = (MessageToastAction) action;
                        Toast.makeText(context, messageAction.getMessage(), Toast.LENGTH_LONG).show();
                    } else if (action instanceof ReloadAction) {
                        ReloadAction reloadAction = (ReloadAction) action;
                        // Only a complete-UI reload is handled here. Cached media library results
                        // are dropped before recreate(), so the rebuilt fragments query fresh
                        // data. Other reload kinds have no effect in this activity.
                        if (reloadAction.reloadCompleteUi()) {
                            Timber.d("reload complete ui");
                            applicationInstance.clearMediaLibraryQueryResultCache();
                            recreate();
                        }
                    } else if (action instanceof AudioSampleAction) {

                        AudioSampleAction audioSampleAction = (AudioSampleAction) action;

                        AudioSampleDialog.newInstance(audioSampleAction.getAudioSampleUrl(), audioSampleAction.getWorkTitle()).show(getSupportFragmentManager(), "AudioSampleDialog");

                    } else if (action instanceof EverythingByAction) {

                        final EverythingByAction ebAction = (EverythingByAction) action;
                        // Zero persons does nothing. One person opens that person's search results
                        // directly. Two or more open a single-choice dialog to pick from.
                        int size = ebAction.getPersonList().size();

                        if (size == 0) {
                            // do nothing

                        } else if (size == 1) {

                            // directly open search results for the only person in the list of persons

                            MainActivity.this.addFragment(SearchResultsFragment.withPerson(ebAction.getCatalog(), ebAction.getPersonList().get(0).getName(), false));

                        } else {

                            // open selection dialog to select an author from the list of authors

                            AlertDialog selectPersonDialog = new AlertDialog.Builder(MainActivity.this).setTitle(getResources().getString(R.string.selectPersonDialogTitle)).setSingleChoiceItems(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, ebAction.getPersonList()), -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The index is checked against the list size before use. The
                                    // dialog closes on any tap, so one choice pushes at most one
                                    // result list.
                                    if (which < ebAction.getPersonList().size()) {
                                        MainActivity.this.addFragment(SearchResultsFragment.withPerson(ebAction.getCatalog(), ebAction.getPersonList().get(which).getName(), false));
                                    }

                                    dialog.dismiss();
                                }
                            }).setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                                // The cancel handler is empty because AlertDialog closes itself
                                // when one of its buttons is clicked.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();

                            selectPersonDialog.show();
                        }

                    } else if (action instanceof SeriesAction) {

                        SeriesAction seriesAction = (SeriesAction) action;

                        MainActivity.this.addFragment(SeriesFragment.newInstance(seriesAction.getCatalog(), seriesAction.getSeries()));

                    } else if (action instanceof ShowDetailsAction) {

                        ShowDetailsAction showDetailsAction = (ShowDetailsAction) action;

                        // A selected work takes precedence over a selected order; if neither is
                        // set, nothing opens.
                        if (showDetailsAction.getSelectedWork() != null) {

                            MainActivity.this.addFragment(WorkDetailsFragment.newInstance(showDetailsAction.getWorkList(), showDetailsAction.getSelectedWork()));

                        } else if (showDetailsAction.getSelectedOrder() != null) {

                            MainActivity.this.addFragment(WorkDetailsFragment.newInstance(showDetailsAction.getOrderList(), showDetailsAction.getSelectedOrder()));

                        }

                    } else if (action instanceof SaveOrShareDownloadedFileAction) {

                        final SaveOrShareDownloadedFileAction sosdfAction = (SaveOrShareDownloadedFileAction) action;

                        final File fileToSaveOrShare = sosdfAction.getFile();
                        final String mimeType = sosdfAction.getMimeType();

                        // A missing file or an unknown MIME type is reported by broadcasting a new
                        // message action rather than by building a dialog here, so the report goes
                        // through the same merging path as other messages.
                        if (!fileToSaveOrShare.exists() || mimeType == null) {

                            MessageDialogAction.create(ApplicationInstance.getResourceString(R.string.messageFileToShareDoesNotExist)).execute();

                        } else {

                            // When the warning flag is set, the warning dialog receives the whole
                            // action and the save/share choice is not shown here.
                            if (sosdfAction.showSaveOrShareBookDialogWarning()) {

                                ShowSaveOrShareWarningDialog.newInstance(sosdfAction).show(getSupportFragmentManager(), "ShowSaveOrShareWarningDialog");

                            } else {

                                // Save is always item 0 and share, when allowed, is item 1, so the
                                // click handler's which == 0 means save whether or not share is
                                // offered. The dialog is not cancelable by touching outside it;
                                // only its Cancel button closes it without a choice.
                                String[] saveOrShareOptions;
                                if (sosdfAction.isSharingAllowed()) {
                                    saveOrShareOptions = new String[]{context.getResources().getString(R.string.actionDoSomethingWithTheDownloadedFileSave), context.getResources().getString(R.string.actionDoSomethingWithTheDownloadedFileShare)};
                                } else {
                                    saveOrShareOptions = new String[]{context.getResources().getString(R.string.actionDoSomethingWithTheDownloadedFileSave)};
                                }


                                AlertDialog saveOrShareDialog = new AlertDialog.Builder(MainActivity.this).setTitle(sosdfAction.getDlSuccessfulMessage()).setItems(saveOrShareOptions, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {

                                            // Stored before the picker starts, because only the
                                            // target URI comes back in onActivityResult.
                                            downloadedFileFromInternalCache = fileToSaveOrShare;

                                            // The result arrives in onActivityResult under
                                            // SAVE_FILE_TO_DISK.
                                            startActivityForResult(sosdfAction.createSaveToDiskIntent(), SAVE_FILE_TO_DISK);

                                        } else if (which == 1) {

                                            // createShareChooserIntent throws when no permitted
                                            // e-book app is installed; the user is then shown
                                            // which apps are allowed.
                                            try {
                                                startActivity(sosdfAction.createShareChooserIntent(context));
                                            } catch (SaveOrShareDownloadedFileAction.NoEbookSharingAppsInstalledException e) {
                                                AllowedEbookSharingAppsDialog.newInstance(true).show(getSupportFragmentManager(), "AllowedEbookSharingAppsDialog");
                                            }
                                        }
                                    }
                                }).setCancelable(false).setNegativeButton(context.getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                                saveOrShareDialog.show();
                            }
                        }

                    } else if (action instanceof OpenViewerAction) {

                        // The chosen work becomes the current one in settings first, because the
                        // toolbar button and the viewer launch both read it back from
                        // SettingsManager.
                        settingsManagerInstance.setCurrentlyPlayedOrReadWork((OpenViewerAction) action);
                        configureOpenViewerActivityButton();
                        openViewerActivityOfCurrentlyPlayedOrReadWork();

                    } else if (action instanceof OpenLoginDialogAction) {

                        // Opening is skipped while a login dialog is already showing, so several
                        // login-failure broadcasts in a row produce a single dialog.
                        if (!isDialogFragmentShown(loginDialogInstance)) {

                            // The login dialog type is fixed per build by
                            // BuildConfig.LOGIN_METHOD; any other value shows no dialog.
                            switch (BuildConfig.LOGIN_METHOD) {

                                case PASSWORD:
                                    loginDialogInstance = LoginDialogPassword.newInstance();
                                    break;

                                case USER_DATA:
                                    loginDialogInstance = LoginDialogUserData.newInstance();
                                    break;

                                default:
                                    loginDialogInstance = null;
                            }

                            if (loginDialogInstance != null) {
                                loginDialogInstance.show(getSupportFragmentManager(), "login");
                            }
                        }

                    } else if (action instanceof ManageDaisyDownloadAction) {

                        ManageDaisyDownloadAction mddAction = (ManageDaisyDownloadAction) action;

                        // Cancel and delete are separate flags, so one action may do both: the
                        // download is first cancelled and removed from the queue, then the delete
                        // confirmation appears.
                        if (mddAction.cancelDownload()) {
                            DaisyBookDownloadWorker.cancelDownloadAndRemoveFromQueue(new DaisyBookDownloadQueueItem(mddAction.getDataFolder(), mddAction.getWorkTitle()));

                            ReloadAction.downloadFinished().execute();
                        }

                        // Deletion is offered only when the data folder still exists.
                        if (mddAction.deleteDownload() && mddAction.getDataFolder().exists()) {

                            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).setMessage(String.format(context.getResources().getString(R.string.messageDeleteAudioFilesQuestion), mddAction.getWorkTitle())).setCancelable(false).setPositiveButton(context.getResources().getString(R.string.dialogYes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Only files matching the MP3 filter and the progress file are
                                    // deleted; other files and the folder itself stay in place.
                                    File[] files = mddAction.getDataFolder().listFiles(DaisyDownloadOrder.mp3FileNameFilter);
                                    for (File file : files) {
                                        file.delete();
                                    }

                                    File downloadProgressFile = DaisyDownloadOrder.downloadProgressFile(mddAction.getDataFolder());
                                    if (downloadProgressFile.exists()) {
                                        downloadProgressFile.delete();
                                    }

                                    // When this reaches the receiver as a complete-UI reload, it
                                    // clears the media library cache and recreates the activity,
                                    // so the screens stop showing the deleted audio.
                                    ReloadAction.completeUi().execute();

                                    dialog.dismiss();
                                }
                            }).setNegativeButton(context.getResources().getString(R.string.dialogNo), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();

                            alertDialog.show();
                        }

                    } else if (action instanceof ServerAction) {

                        final ServerAction serverAction = (ServerAction) action;

                        // Cancelling an order or a loan needs a yes/no confirmation before it is
                        // queued; every other server action is queued at once.
                        if (serverAction instanceof CancelOrderAction || serverAction instanceof CancelLendAction) {

                            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).setMessage(String.format(context.getResources().getString(R.string.messageCancelOrderQuestion), serverAction.getWorkTitle())).setCancelable(false).setPositiveButton(context.getResources().getString(R.string.dialogYes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Results of server actions reach this receiver as
                                    // "serverActionFinished" broadcasts, handled below.
                                    ServerActionHandler.enqueueServerAction(serverAction);
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(context.getResources().getString(R.string.dialogNo), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();

                            alertDialog.show();

                        } else {

                            ServerActionHandler.enqueueServerAction(serverAction);
                        }

                    }
                }

            } else if (intent.getAction().equals("serverActionFinished")) {

                // The finished action comes back as a Serializable extra, together with a return
                // code that defaults to 0 when absent.
                ServerAction serverAction = (ServerAction) intent.getSerializableExtra("serverAction");
                int returnCode = intent.getIntExtra("returnCode", 0);

                // The viewer button is refreshed for every finished server action, whatever its
                // type or result.
                configureOpenViewerActivityButton();

                // For lending, ordering, cancelling and priority changes: success shows a message,
                // clears the cached media library results and requests a media library reload. A
                // failed login reopens the login dialog. Any other code shows the action's error
                // text followed by the text for that return code.
                if (serverAction instanceof CancelLendAction || serverAction instanceof CancelOrderAction || serverAction instanceof LendAction || serverAction instanceof OrderAction || serverAction instanceof OrderSeriesAction || serverAction instanceof PriorityAction) {

                    if (returnCode == ServerUtilities.RC_OK) {

                        if (serverAction instanceof LendAction) {

                            LendAction lendAction = (LendAction) serverAction;

                            // A lend that goes straight on to a download or playback stays silent;
                            // only a plain lend reports success.
                            if (!lendAction.getStartDownload() && !lendAction.getStartPlayback()) {

                                MessageDialogAction.create(serverAction.getSuccessMessage()).execute();
                            }

                        } else if (serverAction instanceof OrderAction) {
                            OrderAction orderAction = (OrderAction) serverAction;
                            // Orders show their success message with a button that leads to the
                            // media library for the order's profile.
                            MessageDialogAction.createWithMediaLibraryButton(orderAction.getSuccessMessage(), orderAction.getOrderProfile()).execute();

                        } else if (serverAction instanceof OrderSeriesAction) {
                            OrderSeriesAction orderSeriesAction = (OrderSeriesAction) serverAction;
                            MessageDialogAction.createWithMediaLibraryButton(orderSeriesAction.getSuccessMessage(), orderSeriesAction.getOrderProfile()).execute();

                        } else {
                            MessageDialogAction.create(serverAction.getSuccessMessage()).execute();
                        }

                        applicationInstance.clearMediaLibraryQueryResultCache();

                        ReloadAction.mediaLibraryUi().execute();

                    } else if (returnCode == ServerUtilities.RC_LOGIN_FAILED) {

                        OpenLoginDialogAction.create().execute();

                    } else {

                        MessageDialogAction.create(String.format("%1$s\n\n%2$s", serverAction.getErrorMessage(), ServerUtilities.getErrorMessageForReturnCode(returnCode))).execute();

                    }

                } else if (serverAction instanceof DownloadZipFileAction) {

                    // Zip downloads report only failures; success is silent here.
                    if (returnCode == ServerUtilities.RC_LOGIN_FAILED) {

                        OpenLoginDialogAction.create().execute();

                    } else if (returnCode != ServerUtilities.RC_OK) {

                        MessageDialogAction.create(String.format("%1$s\n\n%2$s", serverAction.getErrorMessage(), ServerUtilities.getErrorMessageForReturnCode(returnCode))).execute();
                    }

                } else if (serverAction instanceof CompareReadingPositionsAction || serverAction instanceof ServerStatusAction) {

                    // Reading position comparisons and status checks react only to a failed login;
                    // other errors are not shown.
                    if (returnCode == ServerUtilities.RC_LOGIN_FAILED) {

                        OpenLoginDialogAction.create().execute();
                    }
                }
            } else if (intent.getAction().equals("showPlayerMessage")) {

                String returnMessage = intent.getStringExtra("string.returnMessage");

                // An empty or missing message leaves the current label unchanged.
                if (!TextUtils.isEmpty(returnMessage)) {
                    setMiniPlayerLabel(returnMessage);
                }
            } else if (intent.getAction().equals("playbackstatechanged")) {

                String bookTitle = intent.getStringExtra("string.booktitle");

                if (!TextUtils.isEmpty(bookTitle)) {
                    setMiniPlayerLabel(bookTitle);
                }

                // A missing state defaults to 0. Playing, buffering and connecting all show Pause,
                // and every other state shows Play, so the button always offers the opposite of
                // what the player is doing.
                int newState = intent.getIntExtra("int.newstate", 0);

                if (newState == PlaybackState.STATE_PLAYING || newState == PlaybackState.STATE_BUFFERING || newState == PlaybackState.STATE_CONNECTING) {
                    buttonPlayPause.setContentDescription(context.getResources().getString(R.string.buttonPause));
                    buttonPlayPause.setImageResource(R.drawable.image_pause);
                } else {
                    buttonPlayPause.setContentDescription(context.getResources().getString(R.string.buttonPlay));
                    buttonPlayPause.setImageResource(R.drawable.image_play);
                }
            }
        }
    };

    /**
     * Both keys are registered in onCreate. "loggedOut" rebuilds the whole UI. "dialogClosed"
     * chains the startup prompts: the notification permission request comes first, and only if
     * none is launched is the deprecation dialog shown; otherwise the permission launcher's
     * callback shows it.
     */
    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        if (requestKey.equals("loggedOut")) {
            ReloadAction.completeUi().execute();

        } else if (requestKey.equals("dialogClosed")) {

            if (!askForNotificationPermission()) {
                showDeprecationDialog();
            }
        }
    }

    /**
     * Builds the views and their listeners, opens the tab named by the intent or the stored tab,
     * and then runs the static shortcut actions that ApplicationInstance has collected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered with this activity as lifecycle owner, so results are delivered only while it
        // is at least started; before the fragments are restored, so that the screens waiting for
        // "dialogClosed" register after the activity, as on a fresh start.
        getSupportFragmentManager().setFragmentResultListener("loggedOut", this, this);
        getSupportFragmentManager().setFragmentResultListener("dialogClosed", this, this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The Application object is cast to ApplicationInstance, which holds the caches, the
        // background timestamp and the shortcut state used throughout this class.
        this.applicationInstance = (ApplicationInstance) getApplicationContext();
        this.settingsManagerInstance = SettingsManager.getInstance();

        // Must run before any touch arrives, because dispatchTouchEvent calls mDetector without
        // checking it for null.
        registerFlingGestureDetector();

        // set layout margins based on window insets
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layoutRoot), (v, insets) -> {

            // Only the top and bottom system bar insets become margins on the root layout.
            // Returning CONSUMED stops the insets from reaching child views.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            Timber.d("insets: %1$s", systemBars);

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

            mlp.topMargin = systemBars.top;
            mlp.bottomMargin = systemBars.bottom;

            v.setLayoutParams(mlp);

            return WindowInsetsCompat.CONSUMED;
        });

        // setup toolbar

        toolbar = findViewById(R.id.toolbar);
        // The toolbar's own title is blanked, so only labelToolbarTitle, set by fragments through
        // configureToolbarTitle, shows text.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        labelToolbarTitle = findViewById(R.id.labelToolbarTitle);

        buttonUpperLeftCorner = findViewById(R.id.buttonUpperLeftCorner);
        // On a screen deeper than the tab's root, this button pops back to that root. On the root
        // itself, it opens the root's selection dialog: catalog for the Start fragment, order
        // profile for the media library. Other roots do nothing.
        buttonUpperLeftCorner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Integer backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();

                // The tag is used only when exactly one entry is left; it names the root fragment
                // of the current tab.
                String currentTabTag = getCurrentTab().name();

                Timber.d("buttonUpperLeftCorner getBackStackEntryCount(): %1$d", backStackEntryCount);

                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {

                    // popBackStack is asynchronous, so the count stays the same while the loop
                    // runs. With N entries, N-1 pops are queued (for example 4 entries queue 3
                    // pops), and executePendingTransactions then applies them, leaving the tab's
                    // root.
                    for (int i = 1; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                        getSupportFragmentManager().popBackStack();
                    }

                    getSupportFragmentManager().executePendingTransactions();

                } else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {

                    // Tab roots are committed in onTabSelected with the tab's name as their tag,
                    // so this lookup finds the root of the current tab.
                    Fragment fragmentImplementation = getSupportFragmentManager().findFragmentByTag(currentTabTag);

                    if (fragmentImplementation != null) {

                        if (fragmentImplementation instanceof StartFragment) {

                            ((StartFragment) fragmentImplementation).openSelectCatalogDialog();

                        } else if (fragmentImplementation instanceof MediaLibraryFragment) {

                            ((MediaLibraryFragment) fragmentImplementation).openSelectOrderProfileDialog();
                        }
                    }
                }
            }
        });

        buttonOpenViewerActivity = findViewById(R.id.buttonOpenViewerActivity);
        buttonOpenViewerActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openViewerActivityOfCurrentlyPlayedOrReadWork();
            }
        });

        dividerToolbar = findViewById(R.id.dividerToolbar);
        // Stays hidden until a fragment asks for it through configureToolbarDivider.
        dividerToolbar.setVisibility(View.GONE);

        // setup mini player

        layoutMiniPlayer = findViewById(R.id.layoutMiniPlayer);

        labelTitleAndAuthor = findViewById(R.id.labelTitleAndAuthor);
        labelTitleAndAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openViewerActivityOfCurrentlyPlayedOrReadWork();
            }
        });

        buttonPlayPause = findViewById(R.id.buttonPlayPause);
        buttonPlayPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The play/pause toggle is sent to the DTPlayer service as an intent action. The
                // button's icon is not changed here; it is updated only by a later
                // "playbackstatechanged" broadcast.
                Intent intent = new Intent(MainActivity.this, DTPlayer.class);
                intent.setAction("action.playpause");

                MainActivity.this.startService(intent);
            }
        });

        // setup tab layout

        tabLayout = findViewById(R.id.tabLayout);
        // The selection is cleared before the listener is attached. The first loadFragment
        // therefore counts as a new selection and reaches onTabSelected, even for the tab that
        // TabLayout had selected by default.
        tabLayout.selectTab(null);
        tabLayout.addOnTabSelectedListener(this);

        // open selected tab

        openTab(getIntent());

        // a static shortcut (xml/shortcuts) names its action in the intent's action
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().startsWith(SHORTCUT_ACTION_PREFIX)) {
            // The text after the prefix must equal a StaticShortcutAction constant name; valueOf
            // throws IllegalArgumentException otherwise.
            applicationInstance.enableStaticShortcutAction(StaticShortcutAction.valueOf(getIntent().getAction().substring(SHORTCUT_ACTION_PREFIX.length())));
        }

        // execute selected static shortcute actions

        for (StaticShortcutAction shortcutAction : applicationInstance.getEnabledStaticShortcutActions()) {

            // Resuming starts the DTPlayer service only for a DAISY player work, but the viewer
            // opens for any current work.
            if (shortcutAction == StaticShortcutAction.OPEN_PLAYER_AND_RESUME_PLAYBACK) {

                OpenViewerAction openViewerAction = settingsManagerInstance.getCurrentlyPlayedOrReadWork();

                if (openViewerAction != null && openViewerAction.getViewerActivity() == OpenViewerAction.ViewerActivity.DAISY_PLAYER) {
                    Intent intent = new Intent(this, DTPlayer.class);
                    intent.setAction("action.play");
                    startService(intent);
                }

                openViewerActivityOfCurrentlyPlayedOrReadWork();

            } else if (shortcutAction == StaticShortcutAction.CATALOG_VOICE_SEARCH) {

                // Voice search first switches to the Start tab, so the search results are pushed
                // onto that tab's back stack when the recognition result arrives.
                loadFragment(Tab.START);
                Helpers.startSpeechRecognition(this, REQUEST_VOICE_SEARCH, ApplicationInstance.getResourceString(R.string.labelVoiceSearchCatalog));
            } else if (shortcutAction == StaticShortcutAction.OPEN_MEDIA_LIBRARY) {

                // The media library's saved stack is cleared first, so the tab opens at its root.
                clearBackStackForTab(Tab.MEDIA_LIBRARY);
                loadFragment(Tab.MEDIA_LIBRARY);
            }
        }

        // Cleared after running, so a later recreate() does not replay the shortcuts.
        applicationInstance.resetEnabledStaticShortcutActions();
    }

    /**
     * Runs when the existing activity receives a new intent. Only the tab extras are used here;
     * static shortcut actions are read only in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Timber.d("onNewIntent");

        openTab(intent);
    }

    private void openTab(Intent intent) {

        Tab tab = null;

        //check if there is an extra to explicitly open a specific tab
        if (intent != null && intent.getExtras() != null) {

            // The extra must hold a Tab value. EXTRA_CLEAR_BACK_STACK has an effect only together
            // with it.
            tab = (Tab) intent.getExtras().getSerializable(EXTRA_NEW_TAB);

            // if there is an extra telling to clear the back stack of the new tab, this will be done here
            if (tab != null && intent.getExtras().getBoolean(EXTRA_CLEAR_BACK_STACK, false)) {
                // When the target tab's stack is saved, clearing it before loadFragment leaves
                // nothing to restore, so onTabSelected creates a fresh root fragment.
                clearBackStackForTab(tab);
            }

            Timber.d("new tab from intent: %1$s", tab);
        }

        Timber.d("openTab");
        // Without a tab extra, the tab stored in settings is selected.
        loadFragment(tab == null ? getCurrentTab() : tab);
    }

    /**
     * The icon and content description come from the current work's action, so the button matches
     * the viewer type. With no current work it is set to GONE and takes no space.
     */
    private void configureOpenViewerActivityButton() {

        OpenViewerAction openViewerAction = settingsManagerInstance.getCurrentlyPlayedOrReadWork();

        if (openViewerAction != null) {
            buttonOpenViewerActivity.setContentDescription(openViewerAction.getContentDescriptionForOpenViewerActivityButton());
            buttonOpenViewerActivity.setImageResource(openViewerAction.getIconForOpenViewerActivityButton());
            buttonOpenViewerActivity.setVisibility(View.VISIBLE);
        } else {
            buttonOpenViewerActivity.setVisibility(View.GONE);
        }
    }

    /**
     * Braille books open BrailleBookReaderActivity with the book's local folder. DAISY player
     * works open DaisyPlayerActivity without extras. With no current work, nothing happens.
     */
    private void openViewerActivityOfCurrentlyPlayedOrReadWork() {

        OpenViewerAction openViewerAction = settingsManagerInstance.getCurrentlyPlayedOrReadWork();

        if (openViewerAction != null) {

            if (openViewerAction.getViewerActivity() == OpenViewerAction.ViewerActivity.BRAILLE_BOOK_READER) {

                Intent openBBR = new Intent(this, BrailleBookReaderActivity.class);
                openBBR.putExtra(BrailleBookReaderActivity.EXTRA_BRAILLE_BOOK_FOLDER, openViewerAction.getLocalURL());
                startActivity(openBBR);

            } else if (openViewerAction.getViewerActivity() == OpenViewerAction.ViewerActivity.DAISY_PLAYER) {

                startActivity(new Intent(this, DaisyPlayerActivity.class));
            }
        }
    }

    /**
     * Called on every tab switch before the new screen configures the button. INVISIBLE keeps the
     * button's layout space, unlike GONE, while the transparent image and null description leave
     * nothing to see or announce.
     */
    @Override
    public void resetToolbarButtonInTheUpperLeftCorner() {
        this.buttonUpperLeftCorner.setContentDescription(null);
        this.buttonUpperLeftCorner.setImageResource(android.R.color.transparent);
        this.buttonUpperLeftCorner.setVisibility(View.INVISIBLE);
    }

    @Override
    public void configureToolbarButtonInTheUpperLeftCorner(int imageResource, String contentDescription) {
        this.buttonUpperLeftCorner.setImageResource(imageResource);
        this.buttonUpperLeftCorner.setContentDescription(contentDescription);
        this.buttonUpperLeftCorner.setVisibility(View.VISIBLE);
    }

    @Override
    public void configureToolbarTitle(String title) {
        this.labelToolbarTitle.setText(title);
    }

    @Override
    public void configureToolbarDivider(boolean show) {
        dividerToolbar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Each tab's stack starts with its root fragment's entry, so with one entry or none Back
     * finishes the activity instead of popping to an empty container.
     */
    @Override
    public void onBackPressed() {

        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    /**
     * Records when the app went to the background, which onResume uses to decide which caches
     * expire, and stops receiving local broadcasts while not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        applicationInstance.updateAppEnteredBackground();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Resets the mini player to its idle label and Play icon before re-registering the receiver;
     * any later player broadcast then replaces them with the actual book and state.
     */
    @Override
    public void onResume() {
        super.onResume();

        configureOpenViewerActivityButton();

        setMiniPlayerLabel(getResources().getString(R.string.labelDTPlayerEmpty));
        buttonPlayPause.setContentDescription(getResources().getString(R.string.buttonPlay));
        buttonPlayPause.setImageResource(R.drawable.image_play);

        showOrHideMiniPlayer();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.execute");
        intentFilter.addAction("serverActionFinished");
        intentFilter.addAction("showPlayerMessage");
        intentFilter.addAction("playbackstatechanged");

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);

        // Called after the receiver is registered, so any broadcast the player sends in response
        // reaches this activity.
        DTPlayer.loadLastBook(this, false);

        // show welcome dialog if necessary
        // check for new features and show what's new dialog if necessary

        boolean deprecationDialogShown = false;

        // A background timestamp of 0 is treated as a fresh start, and only then are the welcome,
        // what's-new and permission prompts considered. The flag below records whether one of them
        // is already up, so the deprecation dialog is not stacked on top of it.
        if (applicationInstance.getAppEnteredBackground() == 0) {

            // A first start shows the welcome manual, if the build enables it, and marks the
            // build's what's-new version as seen, so a new install does not also get the
            // what's-new dialog.
            if (settingsManagerInstance.getFirstStart()) {

                if (BuildConfig.WELCOME_DIALOG_ON_FIRST_START) {
                    UserManualDialog.newInstance(true).show(getSupportFragmentManager(), "UserManualDialog");
                    deprecationDialogShown = true;
                }

                settingsManagerInstance.setFirstStart(false);
                settingsManagerInstance.setWhatsNewDialogVersion(BuildConfig.WHATS_NEW_DIALOG_VERSION);

            } else if (BuildConfig.WHATS_NEW_DIALOG_VERSION > settingsManagerInstance.getWhatsNewDialogVersion()) {

                WhatsNewDialog.newInstance().show(getSupportFragmentManager(), "WhatsNewDialog");
                // Stored once shown. Example: build version 5 against a stored 4 shows the dialog
                // and stores 5, so it appears once.
                settingsManagerInstance.setWhatsNewDialogVersion(BuildConfig.WHATS_NEW_DIALOG_VERSION);

                deprecationDialogShown = true;
            }

            // ask for notification permission

            if (!deprecationDialogShown) {
                deprecationDialogShown = askForNotificationPermission();
            }
        }

        // With a timestamp of 0 the difference equals the current epoch time, so a fresh start
        // exceeds both intervals below and clears every cache.
        long backgroundDuration = System.currentTimeMillis() - applicationInstance.getAppEnteredBackground();

        Timber.d("backgroundDuration: %1$d", backgroundDuration);

        // more than 10 seconds in the background
        if (backgroundDuration > ApplicationInstance.SHORT_TIME_INTERVAL) {

            Timber.d("short interval");

            applicationInstance.clearMediaLibraryQueryResultCache();
            applicationInstance.clearFinishedDownloadNotificationMessage();

            if (settingsManagerInstance.hasLoginCredentials()) {
                // A status check is sent only when credentials are stored; a failed login there
                // reopens the login dialog through the receiver.
                ServerStatusAction.create().execute();
            }

            if (!deprecationDialogShown) {
                showDeprecationDialog();
            }
        }

        // more than 8 hours in the background
        if (backgroundDuration > ApplicationInstance.LONG_TIME_INTERVAL) {

            Timber.d("long interval");

            applicationInstance.clearGenreCache();
            applicationInstance.clearCatalogQueryResultCache();
            applicationInstance.clearRegistrationDataCache();
        }
    }

    /**
     * Returns true only when it actually launched the system request, whose callback then shows
     * the deprecation dialog. The asked flag is set before the checks, so on devices below API 33,
     * or when permission is already granted, the question is also never asked later.
     */
    private boolean askForNotificationPermission() {

        // ask for notification permission once, with api level 33 or above

        if (!settingsManagerInstance.getAskedForNotificationPermission()) {

            settingsManagerInstance.setAskedForNotificationPermission(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(ApplicationInstance.getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                return true;
            }

        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, including a cancelled speech prompt or save picker, is
        // dropped without a message.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_VOICE_SEARCH:

                // A null search term means recognition produced no text, and the failure is
                // reported in a message dialog.
                String searchTerm = Helpers.extractSpeechRecognitionResult(resultCode, data);

                if (searchTerm != null) {
                    ApplicationInstance.getInstance().addToSearchTermHistory(searchTerm);
                    // Voice search always targets the audio book catalog, and the term is added to
                    // the search history before the results are pushed.
                    SearchResultsFragment searchResultsFragment = SearchResultsFragment.withSearchTerm(Catalog.audioBooks(), searchTerm);
                    addFragment(searchResultsFragment);

                } else {
                    MessageDialogAction.create(getResources().getString(R.string.messageVoiceRecognitionFailed)).execute();
                }

                break;

            case SAVE_FILE_TO_DISK:

                // Copies the file stored when the picker was launched to the URI the picker
                // returned.
                if (!Helpers.copyFile(downloadedFileFromInternalCache, data.getData())) {
                    MessageDialogAction.create(getResources().getString(R.string.messageCopyFileFailed)).execute();
                }

                break;
        }

    }

    @Override
    public void showOrHideMiniPlayer() {

        OpenViewerAction currentlyPlayedOrReadWork = settingsManagerInstance.getCurrentlyPlayedOrReadWork();

        // Visible only when all three hold: a current work exists, it is a DAISY player work, and
        // the mini player setting is on.
        this.layoutMiniPlayer.setVisibility(currentlyPlayedOrReadWork != null && currentlyPlayedOrReadWork.getViewerActivity() == OpenViewerAction.ViewerActivity.DAISY_PLAYER && (SettingsManager.getInstance().getShowMiniPlayer()) ? View.VISIBLE : View.GONE);
    }

    private void setMiniPlayerLabel(String label) {
        labelTitleAndAuthor.setText(label);
        // Screen readers hear the label prefixed with the mini player's name, for example "<mini
        // player label>: <book title>".
        labelTitleAndAuthor.setContentDescription(String.format("%1$s: %2$s", getResources().getString(R.string.labelMiniPlayerContentDescription), label));
    }

    // TAB LAYOUT METHODS

    public enum Tab {
        /**
         * position must match the tab's index in the TabLayout. loadFragment and onTabSelected
         * convert between the two by this value, and flings step it by one.
         */
        START(0),
        MEDIA_LIBRARY(1),
        SETTINGS(2),
        INFO(3);

        /**
         * Linear search that returns null for a position with no Tab, such as -1 or 4; the fling
         * handlers rely on that null as the stop at either end.
         */
        public static Tab getTabAtPosition(int position) {

            for (Tab tab : Tab.values()) {

                if (tab.position == position) {
                    return tab;
                }
            }

            return null;
        }

        public int position;

        Tab(int position) {
            this.position = position;
        }
    }

    private Tab getCurrentTab() {
        // The stored setting, not the TabLayout's selection, is what the rest of the class treats
        // as the current tab. onTabSelected updates it only after the stacks have been swapped.
        return settingsManagerInstance.getSelectedTabForMainActivity();
    }

    private void clearBackStackForTab(Tab tab) {
        // Discards the saved stack named after the tab. executePendingTransactions applies this at
        // once, so a restore that follows finds nothing.
        getSupportFragmentManager().clearBackStack(tab.name());
        getSupportFragmentManager().executePendingTransactions();
    }

    private void loadFragment(Tab tab) {

        Timber.d("loadFragment: %1$s", tab);

        // Only selects the TabLayout tab; onTabSelected does the fragment work. Selecting the tab
        // that is already selected goes to onTabReselected instead, which only logs.
        tabLayout.selectTab(tabLayout.getTabAt(tab.position));
    }

    /**
     * Every entry of a tab's stack is added under the tab's name, so saveBackStack with the old
     * tab's name stores its whole stack and restoreBackStack brings back the new tab's.
     * getCurrentTab still returns the old tab at that point, because the setting is written last.
     * If nothing is restored, a new root fragment is committed.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        Tab selectedTab = Tab.getTabAtPosition(tab.getPosition());

        if (selectedTab == null) {
            selectedTab = Tab.START;
        }

        String tag = selectedTab.name();

        resetToolbarButtonInTheUpperLeftCorner();
        configureToolbarTitle("");

        Timber.d("loadFragment before restore, getBackStackEntryCount(): %1$d", getSupportFragmentManager().getBackStackEntryCount());

        // save the previously selected tab's backstack

        getSupportFragmentManager().saveBackStack(getCurrentTab().name());

        // restore the backstack of the new tab

        getSupportFragmentManager().restoreBackStack(tag);
        // Applies the restore now, so the findFragmentByTag checks below can see a restored root.
        getSupportFragmentManager().executePendingTransactions();

        Timber.d("loadFragment after restore, getBackStackEntryCount(): %1$d", getSupportFragmentManager().getBackStackEntryCount());

        // add fragment of tab to fragment container

        Timber.d("fragment %1$s for tag %2$s", getSupportFragmentManager().findFragmentByTag(tag), tag);

        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {

            RootFragment fragment;

            switch (selectedTab) {

                case START:
                    fragment = StartFragment.newInstance();
                    break;
                case MEDIA_LIBRARY:
                    fragment = MediaLibraryFragment.newInstance();
                    break;
                case SETTINGS:
                    fragment = SettingsFragment.newInstance();
                    break;
                case INFO:
                    fragment = InfoFragment.newInstance();
                    break;
                default:
                    return;
            }

            // The tab name serves as both tag and back stack name. The tag lets the upper-left
            // button and this method find the root, and the name ties the entry to the tab's saved
            // stack.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainerView, fragment, tag).setReorderingAllowed(true).addToBackStack(tag).commit();
        }

        settingsManagerInstance.setSelectedTabForMainActivity(selectedTab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        Timber.d("onTabUnselected");
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        Timber.d("onTabReselected");
    }

    @Override
    public void addFragment(Fragment fragment) {
        // Pushes a screen onto the current tab's stack under the tab's name, so it is saved and
        // restored together with that tab. The fragment gets no tag, so only tab roots can be
        // found by tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainerView, fragment, null).addToBackStack(getCurrentTab().name()).setReorderingAllowed(true).addToBackStack(getCurrentTab().name()).commit();
    }

    // GESTURE CONTROL METHODS

    private GestureDetector mDetector;

    private void registerFlingGestureDetector() {
        // A fling counts when at least one axis reaches the threshold and the motion is mainly
        // horizontal. A positive velocityX, moving right, goes to the previous tab, and a negative
        // one goes to the next. Example: velocityX -2000 and velocityY 300 open the next tab.
        // Mainly vertical flings fall through to the default, which returns false.
        mDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                if (Math.abs(velocityX) < VELOCITY_THRESHOLD && Math.abs(velocityY) < VELOCITY_THRESHOLD) {
                    return false;
                }

                if (Math.abs(velocityX) > Math.abs(velocityY)) {

                    if (velocityX >= 0) {
                        previousFragment();

                    } else {
                        nextFragment();
                    }

                    return true;
                }

                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch passes through the detector first. With this listener, the events it reports
        // as handled are the tab-switching flings, and those stop here instead of reaching child
        // views.
        if (mDetector.onTouchEvent(ev)) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    private void previousFragment() {

        // At the first tab, position - 1 finds no Tab, so the fling does nothing.
        Tab previousTab = Tab.getTabAtPosition(getCurrentTab().position - 1);

        if (previousTab != null) {
            loadFragment(previousTab);
        }
    }

    private void nextFragment() {

        // At the last tab, position + 1 finds no Tab, so the fling does nothing.
        Tab nextTab = Tab.getTabAtPosition(getCurrentTab().position + 1);

        if (nextTab != null) {
            loadFragment(nextTab);
        }
    }

    // ACCESSORY METHODS

    private static boolean isDialogFragmentShown(DialogFragment fragment) {
        // A fragment counts as shown only if its dialog exists, is on screen, and the fragment is
        // not being removed, so a dismissed instance kept in a field reads as not shown.
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing() && !fragment.isRemoving();
    }

    private void showDeprecationDialog() {
    }

    /**
     * Registered as a field initializer, before the activity is created, as
     * registerForActivityResult requires. Whatever the user answers, the callback continues with
     * the deprecation dialog.
     */
    private final ActivityResultLauncher<String> requestNotificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> showDeprecationDialog());
}

/*
 * Shows the settings screen. Account rows and buttons are shown or hidden from two flags: whether
 * login credentials are stored and whether the build uses password login. Each toggle writes its
 * new state at once to the app's SettingsManager or the player's DTPlayerSettings; both are
 * fetched in onCreate, before onViewCreated reads them. The shake intensity is picked in a child
 * dialog whose result returns through onFragmentResult, which stores it and relabels the button.
 * The shared toolbar is set up again on every resume.
 */
package de.tordanix.dzb_app.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentResultListener;

import de.tordanix.daisy_player_library.android.data.ShakeIntensity;
import de.tordanix.daisy_player_library.android.player.DTPlayerSettings;
import de.tordanix.daisy_player_library.android.ui.dialog.SelectShakeIntensityDialog;
import de.tordanix.dzb_app.BuildConfig;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.MessageDialogAction;
import de.tordanix.dzb_app.actions.list_actions.OpenLoginDialogAction;
import de.tordanix.dzb_app.ui.dialog.user_management.ChangePasswordDialog;
import de.tordanix.dzb_app.ui.dialog.user_management.LogoutDialog;
import de.tordanix.dzb_app.ui.dialog.user_management.ResetPasswordDialog;
import de.tordanix.dzb_app.ui.dialog.user_management.SignUpDialog;
import de.tordanix.dzb_app.util.SettingsManager;

/**
 * Shows the account entries and the options of the app and of the DAISY player.
 */
public class SettingsFragment extends RootFragment implements FragmentResultListener {

    /**
     * Key under which onCreate registers the result listener; a result only reaches
     * onFragmentResult if the dialog reports it under this same key.
     */
    private static final String REQUEST_SELECT_SHAKE_INTENSITY = "selectShakeIntensity";

    /**
     * Fetched in onCreate and read both by the view setup and by the toggle listeners, which write
     * to it directly.
     */
    private SettingsManager settingsManagerInstance;

    /**
     * Holds the player's own options: the shake intensity and the bookmark upload.
     */
    private DTPlayerSettings playerSettingsInstance;

    /**
     * Kept as a field because updateShakeIntensityButton runs again from onFragmentResult, after
     * onViewCreated has returned.
     */
    private Button buttonShakeIntensity;

    /**
     * The fragment takes no arguments.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs before onCreateView and onViewCreated, so both settings fields are set
        // before the view setup uses them.
        super.onCreate(savedInstanceState);

        settingsManagerInstance = SettingsManager.getInstance();
        playerSettingsInstance = DTPlayerSettings.getInstance();

        // SelectShakeIntensityDialog is shown with getChildFragmentManager(), so its result is
        // delivered on the child manager.
        getChildFragmentManager().setFragmentResultListener(REQUEST_SELECT_SHAKE_INTENSITY, this, this);
    }

    /**
     * Reacts only to the shake intensity key; other keys are ignored.
     */
    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        if (requestKey.equals(REQUEST_SELECT_SHAKE_INTENSITY)) {
            // The new value is stored before the button is updated, because the label reads the
            // stored intensity and not the result bundle.
            playerSettingsInstance.setSelectedShakeIntensity((ShakeIntensity) result.getSerializable("shakeIntensity"));

            updateShakeIntensityButton();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here (false); the fragment manager adds the returned view to the container.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ACCOUNT

        final boolean hasLoginCredentials = settingsManagerInstance.hasLoginCredentials();
        // Only the password login knows passwords that can be changed or reset.
        final boolean isPasswordLogin = BuildConfig.LOGIN_METHOD == SettingsManager.LoginMethod.PASSWORD;

        // Both labels are always filled or hidden below, so the layout's default text is never
        // shown.
        final TextView labelLogin = view.findViewById(R.id.labelLogin);
        final TextView labelNutzerNr = view.findViewById(R.id.labelNutzerNr);

        if (hasLoginCredentials) {
            String userName;
            String userId;

            // Password login shows the e-mail address as the name; the other method joins first
            // and last name with one space and shows the numeric user number, e.g. 42 becomes
            // "42".
            if (isPasswordLogin) {
                SettingsManager.LoginPasswordSettings loginPasswordSettings = settingsManagerInstance.getLoginPasswordSettings();

                userName = loginPasswordSettings.getEmailAddress();
                userId = loginPasswordSettings.getUserId();
            } else {
                SettingsManager.LoginUserDataSettings loginUserDataSettings = settingsManagerInstance.getLoginUserDataSettings();

                userName = String.format("%1$s %2$s", loginUserDataSettings.getFirstName(), loginUserDataSettings.getLastName());
                userId = String.valueOf(loginUserDataSettings.getNutzerNr());
            }

            // labelHasUser is a format string that takes the name as its one argument.
            labelLogin.setText(String.format(getResources().getString(R.string.labelHasUser), userName));
            // Gives a line such as "<label>: 42", where the label comes from
            // R.string.labelNutzerNr.
            labelNutzerNr.setText(String.format("%1$s: %2$s", getResources().getString(R.string.labelNutzerNr), userId));
            labelNutzerNr.setVisibility(View.VISIBLE);
        } else {
            labelLogin.setText(getResources().getString(R.string.labelHasNoUser));
            // GONE rather than INVISIBLE, so the empty line takes no space when nobody is logged
            // in.
            labelNutzerNr.setVisibility(View.GONE);
        }

        final Button buttonLogin = view.findViewById(R.id.buttonLogin);
        // Login, register and reset password appear only without stored credentials; logout and
        // change password only with them.
        buttonLogin.setVisibility(hasLoginCredentials ? View.GONE : View.VISIBLE);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenLoginDialogAction.create().execute();
            }
        });

        // LogoutDialog reports "loggedOut" to the manager it is shown on; the activity listens
        // there and reloads the whole UI.
        final Button buttonLogout = view.findViewById(R.id.buttonLogout);
        buttonLogout.setVisibility(hasLoginCredentials ? View.VISIBLE : View.GONE);
        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogoutDialog.newInstance().show(getActivity().getSupportFragmentManager(), "logout");
            }
        });

        final Button buttonChangePassword = view.findViewById(R.id.buttonChangePassword);
        // Needs both conditions: a stored login and a build that uses password login.
        buttonChangePassword.setVisibility(hasLoginCredentials && isPasswordLogin ? View.VISIBLE : View.GONE);
        buttonChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown on the child manager, so the dialog is tied to this fragment.
                ChangePasswordDialog.newInstance().show(getChildFragmentManager(), "ChangePasswordDialog");
            }
        });

        final Button buttonResetPassword = view.findViewById(R.id.buttonResetPassword);
        // Offered only while logged out, and only for password login.
        buttonResetPassword.setVisibility(!hasLoginCredentials && isPasswordLogin ? View.VISIBLE : View.GONE);
        buttonResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetPasswordDialog.newInstance().show(getChildFragmentManager(), "ResetPasswordDialog");
            }
        });

        final Button buttonRegister = view.findViewById(R.id.buttonRegister);
        buttonRegister.setVisibility(hasLoginCredentials ? View.GONE : View.VISIBLE);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses between a website, an e-mail form or a message; see signUp.
                signUp();
            }
        });

        final Button buttonDeleteAccount = view.findViewById(R.id.buttonDeleteAccount);
        buttonDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty build constant counts as no link, and a message dialog is shown
                // instead.
                if (!TextUtils.isEmpty(BuildConfig.DELETE_ACCOUNT_WEBSITE)) {
                    openLink(BuildConfig.DELETE_ACCOUNT_WEBSITE);
                } else {
                    MessageDialogAction.create(getResources().getString(R.string.messageNoDeleteAccountLink)).execute();
                }
            }
        });

        // MEDIA LIBRARY OPTIONS

        // Covers can only be shown if there is a source to download them from.
        final CompoundButton buttonShowCover = view.findViewById(R.id.buttonShowCover);
        // Only the visibility depends on the cover source; the checked state is loaded either way.
        buttonShowCover.setVisibility(settingsManagerInstance.hasCoverSource() ? View.VISIBLE : View.GONE);
        // The checked state is set before the listener is attached, so loading the stored value
        // does not write it back. Each toggle below follows the same order.
        buttonShowCover.setChecked(settingsManagerInstance.getShowCover());
        buttonShowCover.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsManagerInstance.setShowCover(isChecked);
            }
        });

        final CompoundButton buttonTalkbackAnnouncesWorkIndex = view.findViewById(R.id.buttonTalkbackAnnouncesWorkIndex);
        buttonTalkbackAnnouncesWorkIndex.setChecked(settingsManagerInstance.getTalkbackAnnouncesWorkIndex());
        buttonTalkbackAnnouncesWorkIndex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsManagerInstance.setTalkbackAnnouncesWorkIndex(isChecked);
            }
        });

        final CompoundButton buttonShowActionButton = view.findViewById(R.id.buttonShowActionButton);
        // The hint appears as a smaller second line; see textWithHint.
        buttonShowActionButton.setText(textWithHint(getResources().getString(R.string.buttonShowActionButton), R.string.buttonShowActionButtonHint));
        buttonShowActionButton.setChecked(settingsManagerInstance.getShowActionButton());
        buttonShowActionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsManagerInstance.setShowActionButton(isChecked);
            }
        });

        // DAISY PLAYER OPTIONS

        final CompoundButton buttonShowMiniPlayer = view.findViewById(R.id.buttonShowMiniPlayer);
        buttonShowMiniPlayer.setChecked(settingsManagerInstance.getShowMiniPlayer());
        buttonShowMiniPlayer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The setting is written first; showOrHideMiniPlayer receives no argument, so the
                // new state has to be stored before the call.
                settingsManagerInstance.setShowMiniPlayer(isChecked);

                mainActivityController.showOrHideMiniPlayer();
            }
        });

        buttonShakeIntensity = view.findViewById(R.id.buttonShakeIntensity);
        buttonShakeIntensity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens with the current intensity and is shown on the child manager, where
                // onCreate registered the result listener.
                SelectShakeIntensityDialog.newInstance(playerSettingsInstance.getSelectedShakeIntensity())
                        .show(getChildFragmentManager(), "SelectShakeIntensityDialog");
            }
        });
        // Sets the first label; later changes come through onFragmentResult.
        updateShakeIntensityButton();

        final CompoundButton buttonUploadBookmarks = view.findViewById(R.id.buttonUploadBookmarks);
        buttonUploadBookmarks.setText(textWithHint(getResources().getString(R.string.buttonUploadBookmarks), R.string.buttonUploadBookmarksHint));
        // The bookmark upload belongs to the player's settings, not to SettingsManager.
        buttonUploadBookmarks.setChecked(playerSettingsInstance.getUploadBookmarks());
        buttonUploadBookmarks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                playerSettingsInstance.setUploadBookmarks(isChecked);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume because the activity's toolbar is shared by the fragments. Each
        // time this screen returns, it sets its own button, title and divider again.
        mainActivityController.resetToolbarButtonInTheUpperLeftCorner();
        mainActivityController.configureToolbarTitle(getResources().getString(R.string.settingsFragmentName));
        mainActivityController.configureToolbarDivider(true);
    }

    /**
     * A sign-up website is opened if there is one; otherwise the sign-up form is sent by e-mail if
     * an address is set.
     */
    private void signUp() {
        // Order of preference: the website, then the e-mail form, then a message. A null or empty
        // constant is treated as not set.
        if (!TextUtils.isEmpty(BuildConfig.SIGN_UP_WEBSITE)) {
            openLink(BuildConfig.SIGN_UP_WEBSITE);
        } else if (!TextUtils.isEmpty(BuildConfig.SIGN_UP_EMAIL)) {
            SignUpDialog.newInstance().show(getChildFragmentManager(), "SignUpDialog");
        } else {
            MessageDialogAction.create(getResources().getString(R.string.messageNoSignUpMethod)).execute();
        }
    }

    private void openLink(String url) {
        // ACTION_VIEW with the parsed URL lets the system pick an app that can show the link.
        Intent linkIntent = new Intent(Intent.ACTION_VIEW);
        linkIntent.setData(Uri.parse(url));
        getActivity().startActivity(linkIntent);
    }

    /**
     * Shows the selected shake intensity on the button, followed by the hint.
     */
    private void updateShakeIntensityButton() {
        // Gives, for example, "<label>: <intensity name>" on the first line and the shake
        // intensity hint, in smaller text, on the second.
        buttonShakeIntensity.setText(textWithHint(String.format("%1$s: %2$s",
                getResources().getString(R.string.buttonShakeIntensity),
                getResources().getString(playerSettingsInstance.getSelectedShakeIntensity().nameResId)),
                R.string.buttonShakeIntensityHint));
    }

    /**
     * Returns the text with the hint in a smaller second line.
     */
    private SpannableString textWithHint(String text, int hintResId) {
        String hint = getResources().getString(hintResId);
        // Text and hint are joined by one line break, so the hint starts at text.length() + 1.
        SpannableString spannableString = new SpannableString(String.format("%1$s\n%2$s", text, hint));
        // Only the hint is shrunk to 80 %. For text "Ab" and hint "xyz" the whole string is
        // "Ab\nxyz", six characters long, and the span covers 3 to 6, that is "xyz".
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
        spannableString.setSpan(new RelativeSizeSpan(0.8f), text.length() + 1, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }
}

/*
 * Inflates the info layout and wires every label in onViewCreated: a version line, contact
 * entries, buttons that open help dialogs, and web links. Each contact and link entry whose
 * BuildConfig value is empty is hidden instead of shown. onResume sets the activity toolbar for
 * this screen through the controller inherited from RootFragment.
 */
package de.tordanix.dzb_app.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import de.tordanix.dzb_app.BuildConfig;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.MessageDialogAction;
import de.tordanix.dzb_app.ui.UiHelper;
import de.tordanix.dzb_app.ui.dialog.help.AllowedEbookSharingAppsDialog;
import de.tordanix.dzb_app.ui.dialog.help.UserManualDialog;
import de.tordanix.dzb_app.ui.dialog.help.WhatsNewDialog;

/**
 * Shows the version of the app, the contact data of the library, the help dialogs and the links
 * to the library's legal pages.
 */
public class InfoFragment extends RootFragment {

    /**
     * Takes no arguments; the content comes from resources and BuildConfig.
     */
    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView labelProgramVersion = view.findViewById(R.id.labelProgramVersion);
        // Renders as "label: version" from the version name of the build.
        labelProgramVersion.setText(String.format("%1$s: %2$s", getResources().getString(R.string.labelInfoProgramVersion), BuildConfig.VERSION_NAME));

        // CONTACT

        configureLink(view.findViewById(R.id.labelInfoURL), getResources().getString(R.string.labelInfoURL), getResources().getString(R.string.labelInfoURL));

        // Shown only when the build defines a support address; otherwise the label is hidden.
        final TextView labelSupportEmail = view.findViewById(R.id.labelSupportEmail);
        if (!TextUtils.isEmpty(BuildConfig.SUPPORT_EMAIL)) {
            labelSupportEmail.setText(UiHelper.urlStyle(String.format("%1$s: %2$s", getResources().getString(R.string.labelSupportEmail), BuildConfig.SUPPORT_EMAIL)));
            // The accessibility delegate makes screen readers announce the label as a button,
            // since it reacts to clicks.
            ViewCompat.setAccessibilityDelegate(labelSupportEmail, UiHelper.getAccessibilityDelegateViewClassButton());
            labelSupportEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_SENDTO with a mailto URI is matched only by apps that handle mailto,
                    // with the address already filled in.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", BuildConfig.SUPPORT_EMAIL, null));

                    try {
                        startActivity(emailIntent);
                    } catch (ActivityNotFoundException e) {
                        // With no such app installed, startActivity throws
                        // ActivityNotFoundException, and the user gets a message instead of a
                        // crash.
                        MessageDialogAction.create(getResources().getString(R.string.messageNoMailProgramAvailable)).execute();
                    }
                }
            });
        } else {
            labelSupportEmail.setVisibility(View.GONE);
        }

        final TextView labelSupportPhone = view.findViewById(R.id.labelSupportPhone);
        if (!TextUtils.isEmpty(BuildConfig.SUPPORT_PHONE)) {
            // Same pattern as the address: a link-styled label that behaves as a button, hidden
            // when the build defines no number.
            labelSupportPhone.setText(UiHelper.urlStyle(String.format("%1$s: %2$s", getResources().getString(R.string.labelSupportPhone), BuildConfig.SUPPORT_PHONE)));
            ViewCompat.setAccessibilityDelegate(labelSupportPhone, UiHelper.getAccessibilityDelegateViewClassButton());
            labelSupportPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ACTION_DIAL only opens the dialer with the number entered; it places no
                        // call and needs no call permission.
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", BuildConfig.SUPPORT_PHONE, null)));
                    } catch (ActivityNotFoundException e) {
                        // No dialer available; the number remains readable in the label.
                    }
                }
            });
        } else {
            labelSupportPhone.setVisibility(View.GONE);
        }

        // The support page link is hidden in builds where it is empty.
        configureLink(view.findViewById(R.id.labelInfoSupportseite), getResources().getString(R.string.labelInfoSupportseite), BuildConfig.SUPPORT_PAGE_LINK);

        // HELP

        final TextView labelShowUserManualDialog = view.findViewById(R.id.labelShowUserManualDialog);
        // Help entries open dialogs on the child fragment manager, which ties them to this
        // fragment's lifecycle.
        ViewCompat.setAccessibilityDelegate(labelShowUserManualDialog, UiHelper.getAccessibilityDelegateViewClassButton());
        labelShowUserManualDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserManualDialog.newInstance(false).show(getChildFragmentManager(), "UserManualDialog");
            }
        });

        final TextView labelShowWhatsNewDialog = view.findViewById(R.id.labelShowWhatsNewDialog);
        ViewCompat.setAccessibilityDelegate(labelShowWhatsNewDialog, UiHelper.getAccessibilityDelegateViewClassButton());
        labelShowWhatsNewDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WhatsNewDialog.newInstance().show(getChildFragmentManager(), "WhatsNewDialog");
            }
        });

        final TextView labelShowEbookAppsDialog = view.findViewById(R.id.labelShowEbookAppsDialog);
        ViewCompat.setAccessibilityDelegate(labelShowEbookAppsDialog, UiHelper.getAccessibilityDelegateViewClassButton());
        labelShowEbookAppsDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AllowedEbookSharingAppsDialog.newInstance(false).show(getChildFragmentManager(), "AllowedEbookSharingAppsDialog");
            }
        });

        // This link and the legal links below all go through configureLink, so each one is hidden
        // when its build value is empty.
        configureLink(view.findViewById(R.id.labelShowInPlayStore), getResources().getString(R.string.labelShowInPlayStore), BuildConfig.PLAY_STORE_LINK);

        // LEGAL

        configureLink(view.findViewById(R.id.labelInfoImpressum), getResources().getString(R.string.labelInfoImpressum), BuildConfig.DISCLOSURE_LINK);
        configureLink(view.findViewById(R.id.labelInfoDatenschutz), getResources().getString(R.string.labelInfoDatenschutz), BuildConfig.PRIVACY_LINK);
        configureLink(view.findViewById(R.id.labelInfoNutzungsordnung), getResources().getString(R.string.labelInfoNutzungsordnung), BuildConfig.AGREEMENT_LINK);
        configureLink(view.findViewById(R.id.labelInfoAccessibility), getResources().getString(R.string.labelInfoAccessibility), BuildConfig.ACCESSIBILITY_LINK);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied on every resume rather than once, so the toolbar is set up again each time this
        // fragment returns to the foreground.
        mainActivityController.resetToolbarButtonInTheUpperLeftCorner();
        mainActivityController.configureToolbarTitle(getResources().getString(R.string.infoFragmentName));
        mainActivityController.configureToolbarDivider(true);
    }

    /**
     * Shows the label as a link that opens the URL, or hides it if there is no URL.
     */
    private void configureLink(TextView label, String text, final String url) {
        // TextUtils.isEmpty is true for both null and "", so a link left undefined in a build
        // hides its label.
        if (TextUtils.isEmpty(url)) {
            label.setVisibility(View.GONE);
            return;
        }

        // The label gets link styling and button semantics so it reads and behaves like the other
        // clickable entries.
        label.setText(UiHelper.urlStyle(text));
        ViewCompat.setAccessibilityDelegate(label, UiHelper.getAccessibilityDelegateViewClassButton());
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An ACTION_VIEW intent with the parsed URL lets the system choose the app that
                // opens the link.
                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                linkIntent.setData(Uri.parse(url));
                getActivity().startActivity(linkIntent);
            }
        });
    }
}

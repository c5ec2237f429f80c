/*
 * Collects a library sign-up form in a dialog that cannot be cancelled. It prefills the form from
 * the registration data held by the application instance. On confirmation it validates the fields
 * and hands them to a mail app as the text of a send intent, with up to two ID-card photos
 * attached. The birthday is picked in a child date dialog whose result comes back through the
 * fragment result listener under the key requestNewDate. Photos are taken by the camera app into
 * two fixed files and re-encoded off the main thread when large; labels and buttons are refreshed
 * from whether those files exist.
 */
package de.tordanix.dzb_app.ui.dialog.user_management;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.MessageDialogAction;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.RegistrationData;
import de.tordanix.dzb_app.ui.UiHelper;
import de.tordanix.dzb_app.ui.dialog.selectors.SelectDateDialog;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Acts as its own fragment result listener, so the date dialog shown on its child fragment manager
 * can report the chosen date back to this instance.
 */
public class SignUpDialog extends DialogFragment implements FragmentResultListener
{
    /**
     * Application object fetched in onCreate; it supplies the prefill data and receives the data
     * that tryToSignUp writes back.
     */
    private ApplicationInstance applicationInstance;

    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell which of the two
     * photo files the camera just wrote; any other code goes to the superclass.
     */
    private static final int REQUEST_TAKE_PHOTO1 = 1041;
    private static final int REQUEST_TAKE_PHOTO2 = 1042;

    private RadioGroup radioGroupGender;
    private EditText editFirstName;
    private EditText editLastName;
    private EditText editStreetAndHouseNumber;
    private EditText editStreetAdditional;
    private EditText editZipCode;
    private EditText editCity;
    private EditText editCountry;
    private EditText editPhoneNumber;
    private EditText editEmailAddress;
    private CheckBox checkBoxLendDaisy;
    private CheckBox checkBoxLendBraille;
    private CheckBox checkBoxLendFilm;
    private CheckBox checkBoxLendDownload;
    private TextView labelPhoto1;
    private TextView labelPhoto2;
    private Button buttonPhoto1;
    private Button buttonPhoto2;
    private CheckBox checkBoxBrailleLabel;
    private CheckBox checkBoxAcceptLicense;

    /**
     * Chosen birthday, or null while none is picked. It is kept outside the widgets because the
     * picker dialog sets it, and it is saved in onSaveInstanceState so it survives recreation.
     */
    private Date birthday;
    private Button buttonBirthday;

    /**
     * Public no-argument constructor that the fragment framework needs to recreate the dialog;
     * newInstance adds nothing beyond it.
     */
    public SignUpDialog() { }

    public static SignUpDialog newInstance() {
        return new SignUpDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast relies on the application context being an ApplicationInstance. This must run
        // before onCreateDialog, which reads the registration data through this field.
        applicationInstance = (ApplicationInstance)ApplicationInstance.getContext();

        // Registered on the child manager because showBirthdayPickerDialog shows the date dialog
        // there; only results posted under requestNewDate reach onFragmentResult.
        getChildFragmentManager().setFragmentResultListener("requestNewDate", this, this);
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        // Only the BIRTHDAY token is handled. A result missing either the token or the date is
        // ignored, so the previous birthday stays in place.
        if (requestKey.equals("requestNewDate")) {
            SelectDateDialog.Token token = (SelectDateDialog.Token) result.getSerializable("token");
            Date date = (Date)result.getSerializable("date");

            if ((token != null) && (date != null)) {
                switch (token) {
                    case BIRTHDAY: {
                        this.birthday = date;
                        // Refreshes the button text and content description right away, because
                        // the dialog is already showing.
                        updateBirthdayButton();
                    } break;
                }
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Back press and outside touches cannot close the dialog, so the two buttons wired in
        // onStart are the only way out.
        setCancelable(false);

        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_sign_up, null);

        // The birthday comes from the saved instance state first (a null saved value stays null),
        // then from stored registration data, and is otherwise null.
        if (savedInstanceState != null) {
            this.birthday = (Date)savedInstanceState.getSerializable("birthday");
        } else {
            if (applicationInstance.getRegistrationData() != null) {
                this.birthday = applicationInstance.getRegistrationData().getBirthday();
            } else {
                this.birthday = null;
            }
        }

        radioGroupGender = view.findViewById(R.id.radioGroupGender);
        editFirstName = view.findViewById(R.id.editFirstName);
        editLastName = view.findViewById(R.id.editLastName);
        // Pressing Done on the last name field while no birthday is set opens the picker and
        // consumes the action; returning false lets the default editor handling run.
        editLastName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((birthday == null) && (UiHelper.isDoSomeThingEditorAction(actionId, EditorInfo.IME_ACTION_DONE, event))) {
                    showBirthdayPickerDialog();
                    return (true);
                }
                return (false);
            }
        });

        buttonBirthday = view.findViewById(R.id.buttonBirthday);
        // Called before the click listener is set, so the button shows the restored birthday or
        // the no-selection text from the start.
        updateBirthdayButton();
        buttonBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthdayPickerDialog();
            }
        });

        editStreetAndHouseNumber = view.findViewById(R.id.editStreetAndHouseNumber);
        editStreetAdditional = view.findViewById(R.id.editStreetAdditional);
        editZipCode = view.findViewById(R.id.editZipCode);
        editCity = view.findViewById(R.id.editCity);
        editCountry = view.findViewById(R.id.editCountry);

        editPhoneNumber = view.findViewById(R.id.editPhoneNumber);
        editEmailAddress = view.findViewById(R.id.editEmailAddress);

        // only offer the media types that are available in one of the catalogs
        checkBoxLendDaisy = view.findViewById(R.id.checkBoxLendDaisy);
        // Each checkbox starts hidden and is shown once any catalog has the matching media type.
        // For example, catalogs with AUDIO_BOOK and VIDEO leave only the Braille box hidden. Media
        // types not listed in the switch change nothing.
        checkBoxLendDaisy.setVisibility(View.GONE);
        checkBoxLendBraille = view.findViewById(R.id.checkBoxLendBraille);
        checkBoxLendBraille.setVisibility(View.GONE);
        checkBoxLendFilm = view.findViewById(R.id.checkBoxLendFilm);
        checkBoxLendFilm.setVisibility(View.GONE);
        for (Catalog catalog : Catalog.getCatalogList()) {
            switch (catalog.getMediaType()) {
                case AUDIO_BOOK: {
                    checkBoxLendDaisy.setVisibility(View.VISIBLE);
                } break;
                case BRAILLE: {
                    checkBoxLendBraille.setVisibility(View.VISIBLE);
                } break;
                case VIDEO: {
                    checkBoxLendFilm.setVisibility(View.VISIBLE);
                } break;
            }
        }

        checkBoxLendDownload = view.findViewById(R.id.checkBoxLendDownload);
        // Download defaults to checked, but prefilled data further down overrides this.
        checkBoxLendDownload.setChecked(true);

        labelPhoto1 = view.findViewById(R.id.labelPhoto1);
        labelPhoto2 = view.findViewById(R.id.labelPhoto2);

        buttonPhoto1 = view.findViewById(R.id.buttonPhoto1);
        buttonPhoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on every click, so a device without any camera gets a message instead of
                // a camera intent.
                if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    showErrorMessageDialog(getResources().getString(R.string.messageNoCameraAvailable));
                    return;
                }

                // The button toggles. If the photo file already exists, the click deletes it and
                // refreshes the labels, so a second press removes the photo rather than retaking
                // it. Otherwise the camera is asked to write straight into that file.
                if (ApplicationInstance.idCardPhoto1().exists()) {
                    ApplicationInstance.idCardPhoto1().delete();
                    updatePhotoLabelText();

                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.messageRemovedPhoto1), Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    UiHelper.hideKeyboard(SignUpDialog.this);

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera app gets a content URI from the FileProvider for the fixed photo
                    // file and writes its image there; the result arrives in onActivityResult
                    // under REQUEST_TAKE_PHOTO1.
                    Uri photoURI = FileProvider.getUriForFile(getActivity(),
                            String.format("%1$s.provider", "de.blista.leselust"),
                            ApplicationInstance.idCardPhoto1());
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO1);
                }
            }
        });
        buttonPhoto2 = view.findViewById(R.id.buttonPhoto2);
        buttonPhoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    showErrorMessageDialog(getResources().getString(R.string.messageNoCameraAvailable));
                    return;
                }

                // Same toggle as the first photo button, but for the second photo file and
                // REQUEST_TAKE_PHOTO2.
                if (ApplicationInstance.idCardPhoto2().exists()) {
                    ApplicationInstance.idCardPhoto2().delete();
                    updatePhotoLabelText();

                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.messageRemovedPhoto2), Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    UiHelper.hideKeyboard(SignUpDialog.this);

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri photoURI = FileProvider.getUriForFile(getActivity(),
                            String.format("%1$s.provider", "de.blista.leselust"),
                            ApplicationInstance.idCardPhoto2());
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO2);
                }
            }
        });

        checkBoxBrailleLabel = view.findViewById(R.id.checkBoxBrailleLabel);
        checkBoxAcceptLicense = view.findViewById(R.id.checkBoxAcceptLicense);

        TextView textViewNutzungsordnung = view.findViewById(R.id.labelShowNutzungsordnung);
        textViewNutzungsordnung.setText(UiHelper.urlStyle(getResources().getString(R.string.labelShowNutzungsordnung)));
        ViewCompat.setAccessibilityDelegate(textViewNutzungsordnung, UiHelper.getAccessibilityDelegateViewClassButton());
        // Hidden by default; it is only shown and made clickable when the rules address is
        // non-empty.
        textViewNutzungsordnung.setVisibility(View.GONE);

        final String rulesUrl = "https://www.library.example/files/usage-rules.pdf";
        if (!TextUtils.isEmpty(rulesUrl)) {
            textViewNutzungsordnung.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the rules address with ACTION_VIEW in whichever app handles it.
                    Intent nutzungsordnungIntent = new Intent(Intent.ACTION_VIEW);
                    nutzungsordnungIntent.setData(Uri.parse(rulesUrl));
                    getActivity().startActivity(nutzungsordnungIntent);
                }
            });
            textViewNutzungsordnung.setVisibility(View.VISIBLE);
        }

        // Prefills from data stored by an earlier tryToSignUp call, including attempts that failed
        // validation. When it is null, all fields keep their layout defaults.
        RegistrationData data = applicationInstance.getRegistrationData();

        if (data != null) {
            // The stored gender is a radio button view id, as captured by getCheckedRadioButtonId,
            // so check() selects that button directly; a stored -1 leaves nothing selected.
            radioGroupGender.check(data.getGender());
            editFirstName.setText(data.getFirstName());
            editLastName.setText(data.getLastName());

            editStreetAndHouseNumber.setText(data.getStreetAndHouseNumber());
            editStreetAdditional.setText(data.getStreetAdditional());
            editZipCode.setText(data.getZipCode());
            editCity.setText(data.getCity());
            editCountry.setText(data.getCountry());

            editPhoneNumber.setText(data.getPhoneNumber());
            editEmailAddress.setText(data.getEmailAddress());

            checkBoxLendBraille.setChecked(data.getMediaTypeBraille());
            checkBoxLendDaisy.setChecked(data.getMediaTypeDaisy());
            checkBoxLendFilm.setChecked(data.getMediaTypeFilm());
            checkBoxLendDownload.setChecked(data.getMediaTypeDownload());
            checkBoxBrailleLabel.setChecked(data.getBrailleLabel());
            checkBoxAcceptLicense.setChecked(data.getAcceptLicense());
        }

        // Both builder listeners are empty; the actual button behaviour is attached in onStart,
        // once the dialog's buttons exist.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.signUpDialogTitle))
                .setView(view)
                .setPositiveButton(getResources().getString(R.string.dialogSignUp), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        return (alertDialogBuilder.create());
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when this fragment has no dialog, in which case no buttons are
        // wired.
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            // replace the default listeners so the dialog is not closed on failed validation
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryToSignUp();
                }
            });

            // Cancel hides the keyboard first so it does not stay up after the dialog closes, then
            // dismisses without storing the entered values.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.hideKeyboard(SignUpDialog.this);
                    dismiss();
                }
            });

            // Refreshed on every start so the photo labels match the files, for example after
            // returning from the camera app or after recreation.
            updatePhotoLabelText();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the birthday goes into this bundle; the text fields and checkboxes are not saved
        // here.
        savedInstanceState.putSerializable("birthday", this.birthday);
    }

    private void showBirthdayPickerDialog() {
        UiHelper.hideKeyboard(this);

        // The picker opens on the current birthday, or on today when none is set, tagged with the
        // BIRTHDAY token that onFragmentResult switches on.
        SelectDateDialog.newInstance(SelectDateDialog.Token.BIRTHDAY, (birthday != null) ? birthday : new Date())
                .show(getChildFragmentManager(), "SelectDateDialog");
    }

    /**
     * Sets both the visible text and a content description of the form "label: value", so screen
     * readers announce what the button holds. With no birthday, both use the no-selection strings.
     */
    private void updateBirthdayButton() {
        if (birthday != null) {
            buttonBirthday.setContentDescription(String.format("%1$s: %2$s",
                    getResources().getString(R.string.buttonBirthday),
                    Helpers.formatDate(birthday)));
            buttonBirthday.setText(Helpers.formatDate(birthday));
        } else {
            buttonBirthday.setContentDescription(String.format("%1$s: %2$s",
                    getResources().getString(R.string.buttonBirthday),
                    getResources().getString(R.string.buttonNoSelectionCD)));
            buttonBirthday.setText(getResources().getString(R.string.buttonNoSelection));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the photo codes, resultCode and the returned intent are not read. The following
        // steps look only at the output file, so after a cancelled capture the label simply shows
        // no photo if the file is absent.
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO1: {
                // Shows a waiting text until the background resize posts its label update.
                labelPhoto1.setText(getResources().getString(R.string.messagePleaseWait));

                resizePhotoAndUpdatePhotoLabelText(ApplicationInstance.idCardPhoto1());
                break;
            }
            case REQUEST_TAKE_PHOTO2: {
                labelPhoto2.setText(getResources().getString(R.string.messagePleaseWait));

                resizePhotoAndUpdatePhotoLabelText(ApplicationInstance.idCardPhoto2());
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void resizePhotoAndUpdatePhotoLabelText(File file) {
        // Runs on a new single-thread executor so that decoding and re-encoding a large photo
        // stays off the main thread. The label update is posted back to the main looper because
        // views may only be touched there.
        Executors.newSingleThreadExecutor().execute(() -> {
            // re-encode large photos with a lower JPEG quality the bigger they are
            if (file.exists()) {
                // Files of 1,000,000 bytes or less stay untouched. Larger files get a quality that
                // steps down by 5 per 500,000 bytes. For example, 2,200,000 bytes passes the
                // 2,000,000 check but not 2,500,000, so quality is 70; anything above 3,000,000
                // gets 60.
                if (file.length() > 1000000) {
                    int quality;
                    if (file.length() > 3000000) {
                        quality = 60;
                    } else if (file.length() > 2500000) {
                        quality = 65;
                    } else if (file.length() > 2000000) {
                        quality = 70;
                    } else if (file.length() > 1500000) {
                        quality = 75;
                    } else {
                        quality = 80;
                    }

                    Timber.d("len: %1$d, quality: %2$d", file.length(), quality);

                    try {
                        // The whole image is decoded and then written back over the same file as
                        // JPEG. A null bitmap means the file could not be decoded; it is turned
                        // into an IOException, so the file is left as it is.
                        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (bm == null) {
                            throw new IOException("Photo could not be decoded");
                        }
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        bm.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
            }

            // Posted whether or not the file existed or was resized, so the waiting text is always
            // replaced.
            new Handler(Looper.getMainLooper()).post(() -> {
                updatePhotoLabelText();
            });
        });
    }

    /**
     * Label and button state depend only on whether each photo file exists. With a file, the label
     * gets the file name appended and the button offers removal; without one, the button offers
     * taking a photo. Each content description names which photo is meant.
     */
    private void updatePhotoLabelText() {
        File photo1File = ApplicationInstance.idCardPhoto1();

        if (photo1File.exists()) {
            labelPhoto1.setText(String.format("%1$s: %2$s",
                    getResources().getString(R.string.labelPhoto1), photo1File.getName()));
            buttonPhoto1.setText(getResources().getString(R.string.buttonRemovePhoto));
            buttonPhoto1.setContentDescription(getResources().getString(R.string.buttonRemovePhoto1CD));
        } else {
            labelPhoto1.setText(getResources().getString(R.string.labelPhoto1));
            buttonPhoto1.setText(getResources().getString(R.string.buttonTakePhoto));
            buttonPhoto1.setContentDescription(getResources().getString(R.string.buttonTakePhoto1CD));
        }

        File photo2File = ApplicationInstance.idCardPhoto2();

        if (photo2File.exists()) {
            labelPhoto2.setText(String.format("%1$s: %2$s",
                    getResources().getString(R.string.labelPhoto2), photo2File.getName()));
            buttonPhoto2.setText(getResources().getString(R.string.buttonRemovePhoto));
            buttonPhoto2.setContentDescription(getResources().getString(R.string.buttonRemovePhoto2CD));
        } else {
            labelPhoto2.setText(getResources().getString(R.string.labelPhoto2));
            buttonPhoto2.setText(getResources().getString(R.string.buttonTakePhoto));
            buttonPhoto2.setContentDescription(getResources().getString(R.string.buttonTakePhoto2CD));
        }
    }

    private void tryToSignUp() {
        UiHelper.hideKeyboard(this);

        // Every text field is trimmed, so input made only of whitespace counts as empty in the
        // checks below.
        RegistrationData data = new RegistrationData(
                radioGroupGender.getCheckedRadioButtonId(),
                editFirstName.getText().toString().trim(),
                editLastName.getText().toString().trim(),
                birthday,
                editStreetAndHouseNumber.getText().toString().trim(),
                editStreetAdditional.getText().toString().trim(),
                editZipCode.getText().toString().trim(),
                editCity.getText().toString().trim(),
                editCountry.getText().toString().trim(),
                editPhoneNumber.getText().toString().trim(),
                editEmailAddress.getText().toString().trim(),
                checkBoxLendBraille.isChecked(),
                checkBoxLendDaisy.isChecked(),
                checkBoxLendFilm.isChecked(),
                checkBoxLendDownload.isChecked(),
                checkBoxBrailleLabel.isChecked(),
                checkBoxAcceptLicense.isChecked()
        );
        // Stored before validation, so a failed attempt keeps the entered values for the next time
        // the dialog is built.
        applicationInstance.setRegistrationData(data);

        // Checks run in form order and only the first failing one is reported; for example, with
        // both names empty the user sees only the first-name message. -1 is what
        // getCheckedRadioButtonId returns when no gender is selected.
        if (data.getGender() == -1) {
            showErrorMessageDialog(getResources().getString(R.string.messageGenderMissing));
        } else if (data.getFirstName().equals("")) {
            showErrorMessageDialog(getResources().getString(R.string.messageFirstNameMissing));
        } else if (data.getLastName().equals("")) {
            showErrorMessageDialog(getResources().getString(R.string.messageLastNameMissing));
        } else if (birthday == null) {
            showErrorMessageDialog(getResources().getString(R.string.messageBirthdayMissing));
        } else if (data.getStreetAndHouseNumber().equals("")) {
            showErrorMessageDialog(getResources().getString(R.string.messageStreetAndHouseNumberMissing));
        } else if (data.getZipCode().equals("")) {
            showErrorMessageDialog(getResources().getString(R.string.messageZipCodeMissing));
        } else if (data.getCity().equals("")) {
            showErrorMessageDialog(getResources().getString(R.string.messageCityMissing));
        } else if (data.getCountry().equals("")) {
            showErrorMessageDialog(getResources().getString(R.string.messageCountryMissing));
        } else if (data.getPhoneNumber().equals("")) {
            showErrorMessageDialog(getResources().getString(R.string.messagePhoneNumberMissing));
        } else if (data.getEmailAddress().equals("")) {
            showErrorMessageDialog(getResources().getString(R.string.messageEmailAddressMissing));
        } else if (!data.getMediaTypeDaisy() && !data.getMediaTypeBraille() && !data.getMediaTypeFilm()) {
            showErrorMessageDialog(getResources().getString(R.string.messageMediaTypeMissing));
        } else if (!ApplicationInstance.idCardPhoto1().exists() && !ApplicationInstance.idCardPhoto2().exists()) {
            showErrorMessageDialog(getResources().getString(R.string.messageNoPhotosTaken));
        } else if (!data.getAcceptLicense()) {
            showErrorMessageDialog(getResources().getString(R.string.messageAcceptLicenseMissing));
        } else {
            // ACTION_SEND_MULTIPLE allows both photos to go into EXTRA_STREAM as a list of
            // FileProvider URIs; the mail body is the registration data's toString.
            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Registrierungsanfrage");
            emailIntent.putExtra(Intent.EXTRA_TEXT, data.toString());

            ArrayList<Uri> uris = new ArrayList<Uri>();
            if (ApplicationInstance.idCardPhoto1().exists()) {
                uris.add(fileToUri(ApplicationInstance.idCardPhoto1()));
            }
            if (ApplicationInstance.idCardPhoto2().exists()) {
                uris.add(fileToUri(ApplicationInstance.idCardPhoto2()));
            }
            if (!uris.isEmpty()) {
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            // limit the choice of apps to mail programs
            emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null)));

            try {
                // If no app handles the intent, an error is shown and the dialog stays open; the
                // dialog is dismissed only after a mail app has been started.
                startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                showErrorMessageDialog(getResources().getString(R.string.messageNoMailProgramAvailable));
                return;
            }

            dismiss();
        }
    }

    /**
     * Uses the same provider authority as the camera capture, so the mail app receives URIs for
     * the same photo files the camera wrote.
     */
    private Uri fileToUri(File file) {
        return (FileProvider.getUriForFile(getActivity(),
                String.format("%1$s.provider", "de.blista.leselust"),
                file));
    }

    private void showErrorMessageDialog(String message) {
        // All validation and availability errors go through this method and are shown by
        // MessageDialogAction, not by a view inside this dialog.
        MessageDialogAction.create(message).execute();
    }
}

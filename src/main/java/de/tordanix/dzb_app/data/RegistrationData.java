/*
 * Holds the answers from a registration form and turns them into a German plain-text request
 * message. The constructor takes every value and the getters return them unchanged. toString
 * builds four blocks (person, address, contact and lending wishes), takes localized labels from
 * the resources, and joins the blocks with blank lines.
 */
package de.tordanix.dzb_app.data;

import android.text.TextUtils;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;

import java.util.ArrayList;
import java.util.Date;

public class RegistrationData
{
	/**
	 * Holds the id of the chosen radio button view. Any value other than
	 * R.id.radioButtonGenderFemale is shown as male.
	 */
	private int gender; // Geschlecht (Mann oder Frau)
	private String firstName; // Vorname
	private String lastName; // Nachname
	/**
	 * Turned into text by Helpers.formatDate in toString.
	 */
	private Date birthday; // Geburtstag
	private String streetAndHouseNumber; // Straße und Hausnummer
	private String streetAdditional; // Straße Zusatz
	private String zipCode; // Postleitzahl
	private String city; // Stadt
	private String country; // Land
	private String phoneNumber; // Telefonnummer
	private String emailAddress; // E-Mail-Adresse

	private boolean mediaTypeBraille; // Braille ausleihen
	private boolean mediaTypeDaisy; // Daisy ausleihen
	private boolean mediaTypeFilm; // Film ausleihen
	private boolean mediaTypeDownload; // Downloads und Streaming

	/**
	 * Shown as a separate yes/no line, not as part of the lending wishes.
	 */
	private boolean brailleLabel; // Braille-Label für Pakete?
	private boolean acceptLicense; // Akzeptiert den Nutzervertrag?

	public RegistrationData(int gender, String firstName, String lastName, Date birthday, String streetAndHouseNumber,
			String streetAdditional, String zipCode, String city, String country, String phoneNumber,
			String emailAddress, boolean mediaTypeBraille, boolean mediaTypeDaisy, boolean mediaTypeFilm,
			boolean mediaTypeDownload, boolean brailleLabel, boolean acceptLicense)
	{
		this.gender = gender;
		this.firstName = firstName;
		this.lastName = lastName;
		this.birthday = birthday;
		this.streetAndHouseNumber = streetAndHouseNumber;
		this.streetAdditional = streetAdditional;
		this.zipCode = zipCode;
		this.city = city;
		this.country = country;
		this.phoneNumber = phoneNumber;
		this.emailAddress = emailAddress;
		this.mediaTypeBraille = mediaTypeBraille;
		this.mediaTypeDaisy = mediaTypeDaisy;
		this.mediaTypeFilm = mediaTypeFilm;
		this.mediaTypeDownload = mediaTypeDownload;
		this.brailleLabel = brailleLabel;
		this.acceptLicense = acceptLicense;
	}

	public int getGender()
	{
		return this.gender;
	}

	public String getFirstName()
	{
		return this.firstName;
	}

	public String getLastName()
	{
		return this.lastName;
	}

	public Date getBirthday()
	{
		return this.birthday;
	}
	
	public String getStreetAndHouseNumber()
	{
		return this.streetAndHouseNumber;
	}

	public String getStreetAdditional()
	{
		return this.streetAdditional;
	}

	public String getZipCode()
	{
		return this.zipCode;
	}

	public String getCity()
	{
		return this.city;
	}

	public String getCountry()
	{
		return this.country;
	}

	public String getPhoneNumber()
	{
		return this.phoneNumber;
	}

	public String getEmailAddress()
	{
		return this.emailAddress;
	}

	public boolean getMediaTypeBraille()
	{
		return this.mediaTypeBraille;
	}

	public boolean getMediaTypeDaisy()
	{
		return this.mediaTypeDaisy;
	}

	public boolean getMediaTypeFilm()
	{
		return this.mediaTypeFilm;
	}

	public boolean getMediaTypeDownload()
	{
		return this.mediaTypeDownload;
	}
	
	public boolean getBrailleLabel()
	{
		return this.brailleLabel;
	}

	public boolean getAcceptLicense()
	{
		return this.acceptLicense;
	}

	@Override
	public String toString()
	{
		// The first block gives the gender label, both names, the formatted birthday, a fixed
		// operating-system line and the app name from resources.
		String personData = String.format("%1$s %2$s %3$s\nGeburtsdatum: %4$s\nBetriebssystem: Android\nApp Name: %5$s",
				this.gender == R.id.radioButtonGenderFemale ? ApplicationInstance.getResourceString(R.string.radioButtonGenderFemale) : ApplicationInstance.getResourceString(R.string.radioButtonGenderMale), this.firstName, this.lastName,
				Helpers.formatDate(this.birthday), ApplicationInstance.getResourceString(R.string.app_name));

		String addressData;

		// streetAdditional must not be null, because equals is called on it. When it is empty, the
		// address has four lines: street, zip and city, country. Otherwise the extra line goes
		// between the street and the zip and city line, giving five lines.
		if (this.streetAdditional.equals(""))
		{
			addressData = String.format("%1$s\n%2$s %3$s\n%4$s", this.streetAndHouseNumber, this.zipCode, this.city, this.country);
		}
		else
		{
			addressData = String.format("%1$s\n%2$s\n%3$s %4$s\n%5$s", this.streetAndHouseNumber, this.streetAdditional, this.zipCode, this.city, this.country);
		}

		String contactData = String.format("Telefon: %1$s\nE-Mail-Adresse: %2$s", this.phoneNumber, this.emailAddress);

		// Only the three lending checkboxes go into this list, which is joined with ", ". If none
		// is checked, the lending-wishes value is empty.
		ArrayList<String> selectedTypes = new ArrayList<String>();

		if (this.mediaTypeBraille)
		{
			selectedTypes.add(ApplicationInstance.getResourceString(R.string.checkBoxLendBraille));
		}

		if (this.mediaTypeDaisy)
		{
			selectedTypes.add(ApplicationInstance.getResourceString(R.string.checkBoxLendDaisy));
		}

		if (this.mediaTypeFilm)
		{
			selectedTypes.add(ApplicationInstance.getResourceString(R.string.checkBoxLendFilm));
		}

		// Each remaining flag becomes the localized yes or no word from resources.
		String downloadAnswer = this.mediaTypeDownload ? ApplicationInstance.getResourceString(R.string.dialogYes) : ApplicationInstance.getResourceString(R.string.dialogNo);
		String brailleLabelAnswer = this.brailleLabel ? ApplicationInstance.getResourceString(R.string.dialogYes) : ApplicationInstance.getResourceString(R.string.dialogNo);
		String acceptLicenseAnswer = this.acceptLicense ? ApplicationInstance.getResourceString(R.string.dialogYes) : ApplicationInstance.getResourceString(R.string.dialogNo);

		String typeData = String.format("Leihw\u00fcnsche: %1$s\nDownload und Streaming: %2$s\nBraille-Label auf Sendungen: %3$s\nNutzungsbedingungen akzeptiert: %4$s",
				TextUtils.join(", ", selectedTypes), downloadAnswer, brailleLabelAnswer, acceptLicenseAnswer);

		// The blocks are separated by blank lines, below a heading line that is followed by a
		// blank line.
		return String.format("Registrierungsanfrage:\n\n%1$s\n\n%2$s\n\n%3$s\n\n%4$s", personData, addressData, contactData, typeData);
	}
}

/*
 * Lists the media types the platform knows. Each has a numeric id, an icon drawable, singular and
 * plural localized labels, and a flag telling whether it has an archive. The labels are read once,
 * when the enum class is initialized, so ApplicationInstance must already have a context when
 * MediaType is first used, and the labels stay in the language active at that moment. A static map
 * built after the constants allows lookup by id.
 */
package de.tordanix.dzb_app.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.util.HashMap;
import java.util.Map;

/**
 * Stellt alle möglichen Medientypen (also Medien, die es in einem Katalog in der Plattform geben kann)
 * dar.
 */
public enum MediaType
{
	AUDIO_BOOK(1, R.drawable.icon_audio, ApplicationInstance.getContext().getResources().getString(R.string.mediaTypeAudioBookSingular), ApplicationInstance.getContext().getResources().getString(R.string.mediaTypeAudioBookPlural), true),
	BRAILLE(2, R.drawable.icon_buch, ApplicationInstance.getContext().getResources().getString(R.string.mediaTypeBrailleBookSingular), ApplicationInstance.getContext().getResources().getString(R.string.mediaTypeBrailleBookPlural), true),
	VIDEO(3, R.drawable.icon_video, ApplicationInstance.getContext().getResources().getString(R.string.mediaTypeVideoSingular), ApplicationInstance.getContext().getResources().getString(R.string.mediaTypeVideoPlural), true),
	JOURNAL(4, R.drawable.icon_zeitschrift, ApplicationInstance.getContext().getResources().getString(R.string.mediaTypeJournalSingular), ApplicationInstance.getContext().getResources().getString(R.string.mediaTypeJournalPlural), false),
	/**
	 * The ids are not contiguous (EBOOK is 7), so lookup by id goes through a map and not through
	 * ordinal().
	 */
	EBOOK(7, R.drawable.icon_buch, ApplicationInstance.getContext().getResources().getString(R.string.mediaTypeEbookSingular), ApplicationInstance.getContext().getResources().getString(R.string.mediaTypeEbookPlural), true);

	private final static Map<Integer, MediaType> valuesById = new HashMap<Integer, MediaType>();

	/**
	 * Enum constants are created before the other static fields, so the map can only be filled in
	 * this block, after values() exists.
	 */
	static
	{
		for (MediaType mediaType : values())
		{
			valuesById.put(mediaType.getId(), mediaType);
		}
	}

	public static MediaType lookUpById(int id)
	{
		// An unknown id, such as 5, returns null.
		return valuesById.get(id);
	}

	private final int id;
	private final int iconImageResource;
	private final String singular;
	private final String plural;
	private final boolean hasArchive;

	private MediaType(int id, int iconImageResource, String singular, String plural, boolean hasArchive)
	{
		this.id = id;
		this.iconImageResource = iconImageResource;
		this.singular = singular;
		this.plural = plural;
		this.hasArchive = hasArchive;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Liefert das mediengebundene Icon (optional).
	 * @return Icon des Medientyps
	 */
	public Bitmap getIcon()
	{
		// Decodes a new Bitmap on every call; the result is not cached.
		return BitmapFactory.decodeResource(ApplicationInstance.getContext().getResources(), this.iconImageResource);
	}
	
	public String getSingular()
	{
		return singular;
	}

	public String getPlural()
	{
		return plural;
	}

	public boolean hasArchive()
	{
		return hasArchive;
	}

	@Override
	public String toString()
	{
		// Because toString returns the plural label, any view that shows a MediaType through
		// toString displays that label.
		return this.getPlural();
	}
}

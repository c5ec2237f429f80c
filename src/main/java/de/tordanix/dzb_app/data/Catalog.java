/*
 * Represents one media-specific catalog as a serializable value that pairs a MediaType with a
 * localized display name and a flag telling whether the catalog offers audio samples. Each static
 * factory builds a new instance on every call and reads the name from the app resources through
 * ApplicationInstance. For this reason instances must be compared with equals and hashCode, which
 * look only at the media type. getCatalogList offers audio, Braille and e-book catalogs.
 * fromMediaType also maps VIDEO and returns null for JOURNAL. The sort and search lists are the
 * same for every catalog.
 */
package de.tordanix.dzb_app.data;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Stellt einen medienspezifischen Katalog (z.B. Hörbuch, Braille-Buch, etc.) der Plattform dar.
 */
public class Catalog implements Serializable
{
	final static private long serialVersionUID = 1L;
	
	private MediaType mediaType;
	private String name;
    private boolean providesAudioSamples;

	/**
	 * Liefert eine Liste aller Katalog-Objekte.
	 * @return Liste aller Kataloge
	 */
	static public ArrayList<Catalog> getCatalogList()
	{
		// The insertion order is the display order. The video catalog is reachable only through
		// fromMediaType or videos().
		ArrayList<Catalog> result = new ArrayList<Catalog>();
		result.add(audioBooks());
		result.add(brailleBooks());
		result.add(eBooks());
		
		return result;
	}
	
	/**
	 * Liefert den zum übergebenen Medientyp gehörenden Katalog.
	 * @param mediaType Medientyp
	 * @return Katalog des übergebenen Medientyps
	 */
	static public Catalog fromMediaType(MediaType mediaType)
	{
		// Switching on a null mediaType throws NullPointerException.
		switch (mediaType)
		{
			case AUDIO_BOOK: return audioBooks();
            case BRAILLE: return brailleBooks();
			case VIDEO: return videos();
			case EBOOK: return eBooks();
		}
		
		// Reached for JOURNAL, which has no catalog.
		return null;
	}

	static public Catalog audioBooks()
	{
		// The name is looked up in the resources each time the factory runs.
		return new Catalog(MediaType.AUDIO_BOOK, ApplicationInstance.getContext().getResources().getString(R.string.catalogAudioBooks), true);
	}

	static public Catalog brailleBooks()
	{
		return new Catalog(MediaType.BRAILLE, ApplicationInstance.getContext().getResources().getString(R.string.catalogBrailleBooks), false);
	}

	static public Catalog videos()
	{
		return new Catalog(MediaType.VIDEO, ApplicationInstance.getContext().getResources().getString(R.string.catalogVideos), true);
	}

	static public Catalog eBooks()
	{
		return new Catalog(MediaType.EBOOK, ApplicationInstance.getContext().getResources().getString(R.string.catalogEbooks), false);
	}
	
	private Catalog(MediaType mediaType, String name, boolean providesAudioSamples)
	{
		this.mediaType = mediaType;
		this.name = name;
        this.providesAudioSamples = providesAudioSamples;
	}
	
	public MediaType getMediaType()
	{
		return this.mediaType;
	}
	
	public String getName()
	{
		return this.name;
	}

	public boolean getProvidesAudioSamples()
	{
		return this.providesAudioSamples;
	}

	/**
	 * Liefert eine Liste aller für den Katalog verfügbaren Sortiermethoden.
	 * @return Liste der verfügbaren Sortiermethoden
	 */
	public ArrayList<SortMethod> getSortMethodList()
	{
		// The list does not depend on mediaType. It offers NAME_ASC through GENRE_ASC, but none of
		// the order-priority, return-date or journal-issue methods of SortMethod.
		ArrayList<SortMethod> result = new ArrayList<SortMethod>();
		result.add(SortMethod.NAME_ASC);
		result.add(SortMethod.NAME_DESC);
		result.add(SortMethod.TITLE_ASC);
		result.add(SortMethod.TITLE_DESC);
		result.add(SortMethod.CATALOG_NR_ASC);
		result.add(SortMethod.CATALOG_NR_DESC);
		result.add(SortMethod.LEND_DATE_ASC);
		result.add(SortMethod.LEND_DATE_DESC);
		result.add(SortMethod.GENRE_ASC);
		
		return result;
	}
	
	public SortMethod getDefaultSortMethod()
	{
		return SortMethod.NAME_ASC;
	}
	
	public ArrayList<SearchCategory> getSearchCategoryList()
	{
		ArrayList<SearchCategory> result = new ArrayList<SearchCategory>();
		result.add(SearchCategory.PERSON_TITLE_AND_ANNOTATION);
		result.add(SearchCategory.PERSON_AND_TITLE);
		result.add(SearchCategory.PERSON);
		result.add(SearchCategory.TITLE);
		result.add(SearchCategory.ANNOTATION);
		result.add(SearchCategory.SPEAKER);
		result.add(SearchCategory.CATALOG_NR);
		
		return result;
	}
	
	public SearchCategory getDefaultSearchCategory()
	{
		return SearchCategory.PERSON_AND_TITLE;
	}
	
	@Override
	public String toString()
	{
		return this.getName();
	}

	@Override
	public int hashCode()
	{
		// Only mediaType contributes, which keeps hashCode consistent with equals. Two separate
		// audioBooks() calls give equal objects with the same hash, namely 31 +
		// AUDIO_BOOK.hashCode().
		final int prime = 31;
		int result = 1;
		result = prime * result + mediaType.hashCode();
		
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (!(obj instanceof  Catalog))
		{
			return false;
		}
		Catalog other = (Catalog)obj;
		// The name and providesAudioSamples are ignored in this comparison.
		return mediaType.equals(other.getMediaType());
	}	
}

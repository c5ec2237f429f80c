/*
 * Describes one order list of a user: its id, display name, media type and counts of lent and
 * ordered entries, parsed from and written to JSON. fromJsonArray groups parsed profiles by media
 * type and appends a synthetic archive profile for each type that supports one. toJsonArray
 * flattens that map back in the same order. Each profile also supplies the sort methods and search
 * categories for its list, with journals getting a reduced set. Identity is id plus media type,
 * which both archive deduplication and Order equality rely on.
 */
package de.tordanix.dzb_app.data.order;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.SearchCategory;
import de.tordanix.dzb_app.data.SortMethod;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String KEY_ID = "profLiNr";
	private static final String KEY_NAME = "profLiName";
	private static final String KEY_TYPE_NR = "typWerkNr";
	private static final String KEY_NUMBER_OF_LENT_ENTRIES = "anzAusleihen";
	private static final String KEY_NUMBER_OF_ORDERED_ENTRIES = "anzBestellungen";

	/**
	 * Profile ids: 36 marks download profiles, which Order.create checks, and 100 is given to
	 * every synthetic archive profile.
	 */
	private static final int ID_DOWNLOAD = 36;
	private static final int ID_ARCHIVE = 100;

	private int id;
	private String name;
	private MediaType mediaType;
	private int numberOfLentEntries;
	private int numberOfOrderedEntries;

	/**
	 * Keys keep the order in which each media type first appears in the array, and each list keeps
	 * array order.
	 */
	public static LinkedHashMap<MediaType, ArrayList<OrderProfile>> fromJsonArray(JSONArray jsonArray) {
		LinkedHashMap<MediaType, ArrayList<OrderProfile>> orderProfileListMap = new LinkedHashMap<MediaType, ArrayList<OrderProfile>>();

		for (int i = 0; i < jsonArray.length(); i++) {
			OrderProfile orderProfile = null;
			// Elements that are not objects, lack a required field or have an unknown media type
			// are skipped instead of failing the whole array.
			try {
				orderProfile = new OrderProfile(jsonArray.getJSONObject(i));
			} catch (JSONException e) {
			}
			if (orderProfile != null) {
				MediaType mediaType = orderProfile.getMediaType();
				ArrayList<OrderProfile> orderProfileList = orderProfileListMap.get(mediaType);
				if (orderProfileList == null) {
					orderProfileList = new ArrayList<OrderProfile>();
					orderProfileListMap.put(mediaType, orderProfileList);
				}
				orderProfileList.add(orderProfile);
			}
		}

		// Only media types with at least one parsed profile get an archive entry. The loop adds to
		// the value lists, not to the key set, so iterating keySet stays valid.
		for (MediaType mediaType : orderProfileListMap.keySet()) {
			OrderProfile archiveOrderProfile = new OrderProfile(mediaType);
			// contains compares by id and media type. An archive profile already present, such as
			// one written by toJsonArray and read back, is therefore not added twice.
			if (mediaType.hasArchive() && !orderProfileListMap.get(mediaType).contains(archiveOrderProfile))
				orderProfileListMap.get(mediaType).add(archiveOrderProfile);
		}

		return orderProfileListMap;
	}

	public static JSONArray toJsonArray(LinkedHashMap<MediaType, ArrayList<OrderProfile>> orderProfileListMap)
			throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (MediaType mediaType : orderProfileListMap.keySet())
			for (OrderProfile orderProfile : orderProfileListMap.get(mediaType))
				jsonArray.put(orderProfile.toJson());
		return jsonArray;
	}

	/**
	 * Throws JSONException for any missing field or an unknown media type id. Every parsed profile
	 * thus has a non-null mediaType, which hashCode and equals dereference.
	 */
	public OrderProfile(JSONObject jsonData) throws JSONException {
		this.id = jsonData.getInt(KEY_ID);
		this.name = jsonData.getString(KEY_NAME);
		this.mediaType = MediaType.lookUpById(jsonData.getInt(KEY_TYPE_NR));
		if (this.mediaType == null)
			throw new JSONException("Missing or invalid " + KEY_TYPE_NR);
		this.numberOfLentEntries = jsonData.getInt(KEY_NUMBER_OF_LENT_ENTRIES);
		this.numberOfOrderedEntries = jsonData.getInt(KEY_NUMBER_OF_ORDERED_ENTRIES);
	}

	/**
	 * Builds the archive profile for a media type, with id 100, zero counts and a name formed as
	 * media type, dash, then the archive label from the string resources.
	 */
	private OrderProfile(MediaType mediaType) {
		this.id = ID_ARCHIVE;
		this.name = String.format("%1$s - %2$s", mediaType.toString(), ApplicationInstance
				.getResourceString(R.string.orderProfileArchive));
		this.mediaType = mediaType;
		this.numberOfLentEntries = 0;
		this.numberOfOrderedEntries = 0;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public int getNumberOfEntries() {
		return numberOfLentEntries + numberOfOrderedEntries;
	}

	public boolean isDownload() {
		return id == ID_DOWNLOAD;
	}

	public boolean isArchive() {
		return id == ID_ARCHIVE;
	}

	/**
	 * Journals get six title, issue and lend-date sorts regardless of archive state. Other types
	 * get nine common sorts plus either return-date sorts for archives or order-priority sorts
	 * otherwise, eleven in total.
	 */
	public ArrayList<SortMethod> getSortMethodList() {
		ArrayList<SortMethod> sortMethodList = new ArrayList<SortMethod>();
		if (mediaType == MediaType.JOURNAL) {
			sortMethodList.add(SortMethod.TITLE_ASC);
			sortMethodList.add(SortMethod.TITLE_DESC);
			sortMethodList.add(SortMethod.JOURNAL_ISSUE_ASC);
			sortMethodList.add(SortMethod.JOURNAL_ISSUE_DESC);
			sortMethodList.add(SortMethod.LEND_DATE_ASC);
			sortMethodList.add(SortMethod.LEND_DATE_DESC);
		} else {
			sortMethodList.add(SortMethod.NAME_ASC);
			sortMethodList.add(SortMethod.NAME_DESC);
			sortMethodList.add(SortMethod.TITLE_ASC);
			sortMethodList.add(SortMethod.TITLE_DESC);
			sortMethodList.add(SortMethod.CATALOG_NR_ASC);
			sortMethodList.add(SortMethod.CATALOG_NR_DESC);
			sortMethodList.add(SortMethod.LEND_DATE_ASC);
			sortMethodList.add(SortMethod.LEND_DATE_DESC);
			sortMethodList.add(SortMethod.GENRE_ASC);

			if (isArchive()) {
				sortMethodList.add(SortMethod.RETURN_DATE_ASC);
				sortMethodList.add(SortMethod.RETURN_DATE_DESC);
			} else {
				sortMethodList.add(SortMethod.ORDER_PRIORITY_ASC);
				sortMethodList.add(SortMethod.ORDER_PRIORITY_DESC);
			}
		}
		return sortMethodList;
	}

	/**
	 * Always returns an entry of getSortMethodList for the same profile: lend date descending for
	 * journals, return date descending for other archives, name ascending otherwise.
	 */
	public SortMethod getDefaultSortMethod() {
		if (mediaType == MediaType.JOURNAL) {
			return SortMethod.LEND_DATE_DESC;
		} else {
			if (isArchive()) {
				return SortMethod.RETURN_DATE_DESC;
			}
		}
		return SortMethod.NAME_ASC;
	}

	public ArrayList<SearchCategory> getSearchCategoryList() {
		ArrayList<SearchCategory> searchCategoryList = new ArrayList<SearchCategory>();
		if (mediaType == MediaType.JOURNAL) {
			searchCategoryList.add(SearchCategory.TITLE);
			searchCategoryList.add(SearchCategory.ANNOTATION);
		} else {
			searchCategoryList.add(SearchCategory.PERSON_TITLE_AND_ANNOTATION);
			searchCategoryList.add(SearchCategory.PERSON_AND_TITLE);
			searchCategoryList.add(SearchCategory.PERSON);
			searchCategoryList.add(SearchCategory.TITLE);
			searchCategoryList.add(SearchCategory.ANNOTATION);
			searchCategoryList.add(SearchCategory.SPEAKER);
			searchCategoryList.add(SearchCategory.CATALOG_NR);
		}
		return searchCategoryList;
	}

	/**
	 * Each default is contained in getSearchCategoryList for the same media type.
	 */
	public SearchCategory getDefaultSearchCategory() {
		if (mediaType == MediaType.JOURNAL)
			return SearchCategory.TITLE;
		else
			return SearchCategory.PERSON_AND_TITLE;
	}

	/**
	 * Archive profiles show the bare name; others append the entry total. For example, name
	 * "Books" with 2 lent and 3 ordered entries gives "Books (5)".
	 */
	@Override
	public String toString() {
		if (isArchive())
			return name;
		else
			return String.format("%1$s (%2$s)", name, getNumberOfEntries());
	}

	/**
	 * Name and counts are left out of hashCode and equals, so refreshed counts do not change a
	 * profile's identity.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + mediaType.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof OrderProfile))
			return false;
		OrderProfile other = (OrderProfile) obj;
		if (id != other.getId())
			return false;
		else if (!mediaType.equals(other.getMediaType()))
			return false;
		return true;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(KEY_ID, id);
		jsonObject.put(KEY_NAME, name);
		jsonObject.put(KEY_TYPE_NR, mediaType.getId());
		jsonObject.put(KEY_NUMBER_OF_LENT_ENTRIES, numberOfLentEntries);
		jsonObject.put(KEY_NUMBER_OF_ORDERED_ENTRIES, numberOfOrderedEntries);
		return jsonObject;
	}
}

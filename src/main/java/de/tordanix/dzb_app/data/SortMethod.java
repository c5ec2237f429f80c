/*
 * Lists the sort orders for book lists. Each pairs a fixed command string with a localized label
 * that is read once, at class initialization, through ApplicationInstance. Every descending
 * variant reuses the command of its ascending partner with the suffix "Ab" (for example name
 * becomes nameAb), and genre exists only in ascending form. Catalog offers only the entries from
 * NAME_ASC to GENRE_ASC, so the remaining six appear only where they are referenced directly.
 */
package de.tordanix.dzb_app.data;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.util.ApplicationInstance;

/**
 * Stellt alle verfügbaren Sortiermethoden für eine Bücherliste dar.
 */
public enum SortMethod
{
    NAME_ASC("name", ApplicationInstance.getContext().getResources().getString(R.string.sortMethodNameAsc)),
    NAME_DESC("nameAb", ApplicationInstance.getContext().getResources().getString(R.string.sortMethodNameDesc)),
    TITLE_ASC("titel", ApplicationInstance.getContext().getResources().getString(R.string.sortMethodTitleAsc)),
    TITLE_DESC("titelAb", ApplicationInstance.getContext().getResources().getString(R.string.sortMethodTitleDesc)),
    CATALOG_NR_ASC("katalogNr", ApplicationInstance.getContext().getResources().getString(R.string.sortMethodCatalogNrAsc)),
    CATALOG_NR_DESC("katalogNrAb", ApplicationInstance.getContext().getResources().getString(R.string.sortMethodCatalogNrDesc)),
    LEND_DATE_ASC("ausleihbarSeit", ApplicationInstance.getContext().getResources().getString(R.string.sortMethodLendDateAsc)),
    LEND_DATE_DESC("ausleihbarSeitAb", ApplicationInstance.getContext().getResources().getString(R.string.sortMethodLendDateDesc)),
    GENRE_ASC("genre", ApplicationInstance.getContext().getResources().getString(R.string.sortMethodGenreAsc)),
        /**
         * Neither this entry nor the five after it are returned by Catalog.getSortMethodList.
         */
        ORDER_PRIORITY_ASC("Bestellung", ApplicationInstance.getContext().getResources().getString(R.string.sortMethodOrderPriorityAsc)),
    ORDER_PRIORITY_DESC("BestellungAb", ApplicationInstance.getContext().getResources().getString(R.string.sortMethodOrderPriorityDesc)),
    RETURN_DATE_ASC("EndDatum", ApplicationInstance.getContext().getResources().getString(R.string.sortMethodReturnDateAsc)),
    RETURN_DATE_DESC("EndDatumAb", ApplicationInstance.getContext().getResources().getString(R.string.sortMethodReturnDateDesc)),
    JOURNAL_ISSUE_ASC("ZeitschriftNr", ApplicationInstance.getContext().getResources().getString(R.string.sortMethodJournalIssueAsc)),
    JOURNAL_ISSUE_DESC("ZeitschriftNrAb", ApplicationInstance.getContext().getResources().getString(R.string.sortMethodJournalIssueDesc)),
        /**
         * The trailing comma before the semicolon is legal Java and ends the list of constants.
         */
        ;
	
    /**
     * The command is the untranslated key. The name is the label as it was translated at class
     * initialization.
     */
    private final String command;
    private final String name;

    SortMethod(String command, String name)
    {
        this.command = command;
        this.name = name;
    }

    public String getCommand()
    {
        return this.command;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        // Views that render a SortMethod through toString show its localized label.
        return this.getName();
    }
}

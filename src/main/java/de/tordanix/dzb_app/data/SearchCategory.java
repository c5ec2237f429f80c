/*
 * Lists the fields a search can run over. Each pairs a fixed command string with a display name
 * that is read from resources when the enum class is initialized, so ApplicationInstance must have
 * a context by then. toString returns the display name. Catalog offers all seven categories in
 * declaration order and uses PERSON_AND_TITLE as its default.
 */
package de.tordanix.dzb_app.data;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.util.ApplicationInstance;

/**
 * Stellt alle verfügbaren Suchkategorien dar.
 * Diese geben an, nach welchen Attributen die Suche aussucht.
 */
public enum SearchCategory
{
    PERSON_TITLE_AND_ANNOTATION("Suchbegriff", ApplicationInstance.getResourceString(R.string.searchCategoryPersonTitleAndAnnotation)),
    PERSON_AND_TITLE("AutorTitel", ApplicationInstance.getResourceString(R.string.searchCategoryPersonAndTitle)),
    PERSON("Autor", ApplicationInstance.getResourceString(R.string.searchCategoryPerson)),
    TITLE("Titel", ApplicationInstance.getResourceString(R.string.searchCategoryTitle)),
    ANNOTATION("Annotation", ApplicationInstance.getResourceString(R.string.searchCategoryAnnotation)),
    SPEAKER("Sprecher", ApplicationInstance.getResourceString(R.string.searchCategorySpeaker)),
    CATALOG_NR("KatalogNummer", ApplicationInstance.getResourceString(R.string.searchCategoryCatalogNr));

    /**
     * Unlike name, the command is fixed and not localized.
     */
    private final String command;
    private final String name;

    SearchCategory(String command, String name)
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
        // Views that render a category through toString show its localized name.
        return this.getName();
    }
}

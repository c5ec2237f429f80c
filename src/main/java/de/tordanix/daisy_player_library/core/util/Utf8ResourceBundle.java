/*
 * Passes ResourceBundle.getBundle a custom Control that searches only properties files and reads
 * each one through a UTF-8 reader. The standard candidate-locale and fallback chain of
 * ResourceBundle.Control still applies; only the loading of each candidate is replaced.
 */
package de.tordanix.daisy_player_library.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads a properties resource bundle from the class path, reading the properties file as UTF-8
 * instead of ISO-8859-1, so umlauts can be written as they are.
 */
public class Utf8ResourceBundle
{
    public static ResourceBundle getBundle(String baseName)
    {
        return ResourceBundle.getBundle(baseName, new Utf8Control());
    }

    private static class Utf8Control extends ResourceBundle.Control
    {
        @Override
        public List<String> getFormats(String baseName)
        {
            // Restricts the search to properties files, so class-based bundles are never looked
            // up.
            return FORMAT_PROPERTIES;
        }

        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IOException
        {
            // Base "i18n.messages" with locale de becomes bundle "i18n.messages_de" and resource
            // "i18n/messages_de.properties".
            String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
            InputStream inputStream = loader.getResourceAsStream(resourceName);
            // Returning null tells ResourceBundle this candidate does not exist, so it tries the
            // next fallback locale.
            if(inputStream == null)
                return null;

            // Try-with-resources closes the reader and the underlying stream once
            // PropertyResourceBundle has read all entries.
            try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                return new PropertyResourceBundle(reader);
            }
        }
    }
}

/*
 * Static helpers for search matching, URL joining, HTTP downloads, ZIP extraction, recursive
 * deletion, JSON and text file persistence, and duration formatting. The JSON readers and writers
 * go through the two synchronized text methods, which share the class monitor, so reads and writes
 * made through them do not overlap. Downloads take their timeouts from the core constants, and the
 * readable duration text comes from the shared string bundle. Three private divisions split a
 * millisecond count into hours, minutes and seconds for both time formatters.
 */
package de.tordanix.daisy_player_library.core.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DPLCoreHelper
{
    /**
     * Copy buffer size for downloads; extraction uses its own 1024-byte buffer.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Returns true only when every whitespace-separated word of the term occurs somewhere in the
     * text, ignoring case. Null or empty text never matches, while a null or empty term matches
     * any non-empty text. For example, "Der Zauberberg" matches "zauber BERG" but not "zauber
     * mann".
     */
    public static boolean textMatchesSearchTerm(String text, String searchTerm)
    {
        if(text == null || text.equals(""))
            return false;

        if(searchTerm != null && !searchTerm.equals(""))
        {
            String[] searchWordArray = searchTerm.split("\\s"); // "\\s" is the regex for whitespace, including tab, space and newline.
            Pattern searchWordPattern;
            Matcher matcher;

            for(String searchWord : searchWordArray)
            {
                // Quoting makes characters such as "." or "(" match literally instead of as regex
                // syntax.
                searchWordPattern = Pattern.compile(Pattern.quote(searchWord), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                matcher = searchWordPattern.matcher(text);
                if(!matcher.find())
                    return false;
            }
        }

        return true;
    }

    public static String combineBaseUrlAndFileNameToUrl(String baseUrl, String fileName) {
        return combineBaseUrlAndFileNameToUrl(baseUrl, fileName, "/");
    }

    public static String combineBaseUrlAndFileNameToUrl(String baseUrl, String fileName, String separator)
    {
        String returnString = baseUrl;

        if(!baseUrl.endsWith(separator))
            returnString += separator;

        returnString += fileName;

        return returnString;
    }

    /**
     * Fetches the base URL plus the file name and writes the body under that name in the download
     * folder, replacing any existing file, then returns it.
     */
    public static File downloadFile(String baseUrl, String fileName, String downloadFolder) throws IOException {
        FileOutputStream outputStream;
        HttpURLConnection httpURLConnection;
        File file = new File(downloadFolder, fileName);
        URL url = new URL(DPLCoreHelper.combineBaseUrlAndFileNameToUrl(baseUrl, fileName));
        if(baseUrl.startsWith("https://"))
            httpURLConnection = (HttpsURLConnection) url.openConnection();
        else
            httpURLConnection = (HttpURLConnection) url.openConnection();

        httpURLConnection.setReadTimeout(DPLCoreConstants.TIMEOUT.READ);
        httpURLConnection.setConnectTimeout(DPLCoreConstants.TIMEOUT.CONNECT);

        httpURLConnection.connect();

        int responseCode = httpURLConnection.getResponseCode();
        // Any status other than 200 ends the call with an IOException carrying the code; the local
        // file is opened only after this check.
        if(responseCode != HttpURLConnection.HTTP_OK)
        {
            httpURLConnection.disconnect();
            throw new IOException("HTTP response code: " + responseCode);
        }

        InputStream extractedInputStream = httpURLConnection.getInputStream();
        outputStream = new FileOutputStream(file);

        byte data[] = new byte[BUFFER_SIZE]; int count;
        // read returns -1 at end of stream, and only the count actually read is written on each
        // pass.
        while ((count = extractedInputStream.read(data)) != -1) {
            outputStream.write(data, 0, count);
        }

        outputStream.flush();
        outputStream.close();

        extractedInputStream.close();

        httpURLConnection.disconnect();

        return file;
    }

    /**
     * Extracts every entry beneath the target folder, creating parent folders as needed and
     * overwriting files with the same name.
     */
    public static void unzipFile(File zipFile, File unzippedFolder) throws IOException {
        InputStream fileInputStream = new FileInputStream(zipFile);
        ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);

        ZipEntry extractedFileEntry;
        while ((extractedFileEntry = zipInputStream.getNextEntry()) != null)
        {
            File newFile = new File(unzippedFolder, extractedFileEntry.getName());

            // prevent ZIP-Directory-Traversal-Vulnerability
            String newFilePath = newFile.getCanonicalPath();
            String unzippedFolderPath = unzippedFolder.getCanonicalPath();
            // Comparing canonical paths rejects entries that resolve outside the folder, such as
            // "../x.txt", and aborts the whole extraction with an IOException; entries already
            // written stay on disk.
            if(!newFilePath.equals(unzippedFolderPath) && !newFilePath.startsWith(unzippedFolderPath + File.separator))
                throw new IOException("Unzip failed due to security exception.");

            // Only the parent is created here, so a directory entry such as "sub/" creates nothing
            // itself; "sub" appears once a file inside it is extracted.
            final File parent = newFile.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();

            if (!extractedFileEntry.isDirectory())
            {
                FileOutputStream fileOutputStream = new FileOutputStream(newFile);

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                final byte[] byteBuffer = new byte[1024];
                int read;
                // Reading the zip stream stops at the end of the current entry, so this loop
                // copies exactly one file's data.
                while ((read = zipInputStream.read(byteBuffer)) != -1)
                {
                    byteArrayOutputStream.write(byteBuffer, 0, read);
                    fileOutputStream.write(byteArrayOutputStream.toByteArray());
                    byteArrayOutputStream.reset();
                }

                fileOutputStream.close();

                zipInputStream.closeEntry();
            }
        }

        zipInputStream.close();
    }

    /**
     * Deletes depth-first, removing children before the folder itself, because a directory can be
     * removed only once it is empty. A null or missing file is ignored, and a plain file is simply
     * deleted.
     */
    public static void deleteFolder(File folder) {
        if(folder == null || !folder.exists())
            return;
        if(folder.isDirectory()) {
            for(File file : folder.listFiles()) {
                deleteFolder(file);
            }
        }
        folder.delete();
    }

    public static JSONObject readJsonObjectFromTextFile(File textFile) throws IOException, JSONException {
        return new JSONObject(readStringFromTextFile(textFile));
    }

    public static JSONArray readJsonArrayFromTextFile(File textFile) throws IOException, JSONException {
        return new JSONArray(readStringFromTextFile(textFile));
    }

    /**
     * Appends "\n" after each line read, so any line ending becomes "\n" and a non-empty result
     * always ends with one; an empty file gives "". Being static synchronized, it shares the class
     * lock with the writer.
     */
    public static synchronized String readStringFromTextFile(File textFile) throws IOException {
        BufferedReader bufferedReader = null;
        String currentLine;
        IOException exception = null;
        StringBuilder text = new StringBuilder();

        try {
            bufferedReader = new BufferedReader(new FileReader(textFile));

            while((currentLine = bufferedReader.readLine()) != null)
                text.append(currentLine + "\n");
        } catch(IOException e) {
            // The IO failure is kept and rethrown only after the reader has been closed in
            // finally.
            exception = e;
        } finally {
            if(bufferedReader != null)
            {
                try {
                    bufferedReader.close();
                } catch(IOException ignore) {}
            }
        }

        if(exception != null)
        {
            throw exception;
        }
        else
        {
            return text.toString();
        }
    }

    public static void writeJsonObjectToTextFile(File textFile, JSONObject jsonObject) throws IOException {
        writeStringToTextFile(textFile, jsonObject.toString());
    }

    public static void writeJsonArrayToTextFile(File textFile, JSONArray jsonArray) throws IOException {
        writeStringToTextFile(textFile, jsonArray.toString());
    }

    /**
     * Replaces the whole file content with the string, creating the file if it is missing. A
     * failure to open or write is rethrown after the writer is closed.
     */
    public static synchronized void writeStringToTextFile(File textFile, String string) throws IOException {
        BufferedWriter bufferedWriter = null;
        IOException exception = null;

        try {
            bufferedWriter = new BufferedWriter(new FileWriter(textFile));

            bufferedWriter.write(string);
        } catch(IOException e) {
            exception = e;
        } finally {
            if(bufferedWriter != null)
            {
                try {
                    bufferedWriter.close();
                } catch(IOException ignore) {}
            }
        }

        if(exception != null)
        {
            throw exception;
        }
    }

    /**
     * Hours do not wrap at 24: 3725000 ms gives "01:02:05", and 90000000 ms gives "25:00:00", or
     * "25:00" without seconds.
     */
    public static String milliSecondsToClockStyleTimeFormat(long milliseconds, boolean includeSeconds)
    {
        if(includeSeconds)
            return String.format("%02d:%02d:%02d", hoursFromMillis(milliseconds), minutesFromMillis(milliseconds), secondsFromMillis(milliseconds));
        else
            return String.format("%02d:%02d", hoursFromMillis(milliseconds), minutesFromMillis(milliseconds));
    }

    /**
     * Joins the non-zero hour and minute parts with ", ". A count of 1 uses the singular template,
     * and other counts use the plural template filled with the count. Seconds, when requested, are
     * always added, even at zero. For 3725000 ms with seconds, the result is the singular hour,
     * the plural minute with 2 and the plural second with 5.
     */
    public static String milliSecondsToReadableTimeFormat(long milliseconds, boolean includeSeconds)
    {
        ArrayList<String> timeFormattedTextArrayList = new ArrayList<String>();
        String concatenatedFormattedText;

        int hours = hoursFromMillis(milliseconds);
        if(hours == 1)
            timeFormattedTextArrayList.add(DPLCoreConstants.StringBundle.getString("timeFormatSingularHour"));
        else if(hours > 1)
            timeFormattedTextArrayList.add(String.format(DPLCoreConstants.StringBundle.getString("timeFormatPluralHour"), hours));

        int minutes = minutesFromMillis(milliseconds);
        if(minutes == 1)
            timeFormattedTextArrayList.add(DPLCoreConstants.StringBundle.getString("timeFormatSingularMinute"));
        else if(minutes > 1)
            timeFormattedTextArrayList.add(String.format(DPLCoreConstants.StringBundle.getString("timeFormatPluralMinute"), minutes));

        if(includeSeconds)
        {
            int seconds = secondsFromMillis(milliseconds);
            if(seconds == 1)
                timeFormattedTextArrayList.add(DPLCoreConstants.StringBundle.getString("timeFormatSingularSecond"));
            else
                timeFormattedTextArrayList.add(String.format(DPLCoreConstants.StringBundle.getString("timeFormatPluralSecond"), seconds));
        }


        // Reached when hours and minutes are both zero and seconds are excluded, for example 45000
        // ms, which yields the plural-minute template filled with 0.
        if(timeFormattedTextArrayList.isEmpty())
        {
            // Covers the case where there are less than 60-seconds left.
            concatenatedFormattedText = String.format(
                    includeSeconds ? DPLCoreConstants.StringBundle.getString("timeFormatPluralSecond") : DPLCoreConstants.StringBundle.getString("timeFormatPluralMinute"),
                    0);
        }
        else {
            // compile final time string
            concatenatedFormattedText = timeFormattedTextArrayList.get(0);
            for(int i = 1; i < timeFormattedTextArrayList.size(); i++)
                concatenatedFormattedText += String.format(", %1$s", timeFormattedTextArrayList.get(i));
        }

        return concatenatedFormattedText;
    }

    private static int hoursFromMillis(long milliseconds)
    {
        // Divides by 3600000 ms per hour; the remainder is left to the minutes and seconds.
        return  (int) (milliseconds / (1000 * 60 * 60));
    }

    private static int minutesFromMillis(long milliseconds)
    {
        // Whole minutes modulo 60: 3725000 ms gives 62 minutes, reduced to 2.
        return (int) (milliseconds / (1000 * 60) % 60);
    }

    private static int secondsFromMillis(long milliseconds)
    {
        // Whole seconds modulo 60: 3725000 ms gives 3725 seconds, reduced to 5.
        return (int) (milliseconds / 1000 % 60);
    }
}

/*
 * Parses the sample DAISY book folder and checks what the parser builds from it: title and author,
 * the navigation levels, the tree of chapters and sections, the page list with its links to par
 * elements, and the audio clip times and total duration. A second test writes only the first half
 * of the sample's ncc.html bytes into a temporary folder. It expects parseBook to throw a
 * BookParserException whose message names ncc.html.
 */
package de.tordanix.daisy_player_library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.tordanix.daisy_player_library.core.data.AudioSequence;
import de.tordanix.daisy_player_library.core.data.Book;
import de.tordanix.daisy_player_library.core.data.NavigationElement;
import de.tordanix.daisy_player_library.core.data.NavigationLevel;
import de.tordanix.daisy_player_library.core.data.Page;
import de.tordanix.daisy_player_library.core.exception.BookParserException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parses the DAISY 2.02 sample book of the test resources and a cut-off copy of its NCC.
 */
public class BookParserTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so the broken copy
     * never reaches the stubs folder.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private static File sampleBookFolder() throws Exception {
        // The path is relative, so it resolves against the working directory; the tests must run
        // from the folder that holds stubs/.
        return new File("stubs/sample_book");
    }

    @Test
    public void parsesSampleBook() throws Exception {
        Book book = new BookParser(sampleBookFolder().getPath(), null).parseBook();

        assertEquals("Ein kleines Testbuch", book.getTitle());
        assertEquals("Erika Mustermann", book.getAuthor());

        List<Integer> levels = new ArrayList<>();
        for (NavigationLevel level : book.getNavigationLevelList()) {
            levels.add(level.getLevel());
        }
        // The expected list skips 3 to 7, so the assertion demands exactly these levels, in this
        // order, and not a filled range from 1 to 9.
        assertEquals(Arrays.asList(1, 2, 8, 9), levels);

        // The root's children are the top-level chapters; the section sits one level below, under
        // chapter one.
        List<NavigationElement> chapters = book.getRootNavigationElement().getChildNavigationElementList();
        assertEquals(2, chapters.size());
        NavigationElement chapterOne = chapters.get(0);
        NavigationElement chapterTwo = chapters.get(1);
        assertEquals("Kapitel 1", chapterOne.getTitle());
        assertEquals("part1.smil", chapterOne.getSmilFileName());
        assertEquals(2, chapterOne.getParElementList().size());
        assertEquals(1, chapterOne.getChildNavigationElementList().size());
        NavigationElement section = chapterOne.getChildNavigationElementList().get(0);
        assertEquals("Abschnitt 1.1", section.getTitle());
        assertEquals(2, section.getNavigationLevel().getLevel());
        assertEquals("Kapitel 2", chapterTwo.getTitle());
        assertEquals("part2.smil", chapterTwo.getSmilFileName());

        List<Page> pages = book.getPageList();
        assertEquals(3, pages.size());
        // The first page is identified only by its id, with no number checked; the numbered pages
        // 1 and 2 follow it.
        assertEquals("dtbookfirstpage", pages.get(0).getId());
        assertEquals("par_1", pages.get(0).getParElement().getId());
        assertEquals("1", pages.get(1).getNumber());
        assertEquals("page-normal", pages.get(1).getpageClass());
        assertEquals("par_2", pages.get(1).getParElement().getId());
        assertEquals("2", pages.get(2).getNumber());
        // Page 2 is tied to par_4, so par_3 carries no page mark.
        assertEquals("par_4", pages.get(2).getParElement().getId());
        // toString gives "Seite " followed by the page number, so page "2" reads "Seite 2".
        assertEquals("Seite 2", pages.get(2).toString());

        AudioSequence first = book.getRootNavigationElement().getFirstAudioSequence();
        assertEquals("aud_1", first.getId());
        assertEquals("audio.mp3", first.getFileName());
        assertEquals(0L, first.getClipBegin());
        assertEquals(1000L, first.getClipEnd());
        AudioSequence chapterTwoStart = chapterTwo.getFirstAudioSequence();
        // Chapter two's first clip starts at 4000 and ends at 5000, and the duration is 6000, so
        // the book's audio runs on past that first clip.
        assertEquals(4000L, chapterTwoStart.getClipBegin());
        assertEquals(5000L, chapterTwoStart.getClipEnd());
        assertEquals(6000L, book.getDuration());
    }

    @Test
    public void refusesCutOffNcc() throws Exception {
        byte[] ncc = Files.readAllBytes(new File(sampleBookFolder(), "ncc.html").toPath());
        File brokenBook = temporaryFolder.newFolder("broken_book");
        // Integer division rounds down, so an NCC of 1001 bytes keeps its first 500 and the
        // document is cut off partway through.
        Files.write(new File(brokenBook, "ncc.html").toPath(), Arrays.copyOf(ncc, ncc.length / 2));

        try {
            new BookParser(brokenBook.getPath(), null).parseBook();
            // fail throws an AssertionError, which is not a BookParserException, so the catch
            // below does not swallow it.
            fail("a cut-off NCC must be refused");
        } catch (BookParserException e) {
            // The message doubles as the assertion text, so a failure shows what the parser
            // actually reported.
            assertTrue(e.getMessage(), e.getMessage().contains("ncc.html"));
        }
    }
}

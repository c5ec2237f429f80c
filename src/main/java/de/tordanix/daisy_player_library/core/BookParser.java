package de.tordanix.daisy_player_library.core;

import static de.tordanix.daisy_player_library.core.util.DPLCoreConstants.StringBundle;
import static de.tordanix.daisy_player_library.core.util.DPLCoreHelper.downloadFile;

import de.tordanix.daisy_player_library.core.data.AudioSequence;
import de.tordanix.daisy_player_library.core.data.Book;
import de.tordanix.daisy_player_library.core.data.NavigationElement;
import de.tordanix.daisy_player_library.core.data.NavigationLevel;
import de.tordanix.daisy_player_library.core.data.Page;
import de.tordanix.daisy_player_library.core.data.ParElement;
import de.tordanix.daisy_player_library.core.data.TextSequence;
import de.tordanix.daisy_player_library.core.exception.BookParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Coordinates the process of downloading and parsing the NCC and SMIL files of DAISY books.<br>
 * 
 * <p>The parseBook() method scans and downloads the NCC file, extracts the book metadata
 * (the title and the author) and the pages and calls the getNavigationElement() method.</p>
 *
 */

public class BookParser {
	
	/**
	 * The local directory of the book.
	 */
	private String localURL;
	
	/**
	 * The remote book URL.
	 */
	private String remoteURL;
	
	/**
	 * Constructor for creating a new instance of {@link BookParser}.
	 *
	 * @param localURL The local directory of the book.
	 * @param remoteURL The remote book URL.
	 */
	public BookParser(String localURL, String remoteURL) {
		this.localURL = localURL;
		this.remoteURL = remoteURL;
	}
	
	/**
	 * Parses the book.
	 *
	 * @return The parsed book.
	 * @throws BookParserException on errors.
	 */
	public Book parseBook() throws BookParserException {
				
		if(localURL == null || localURL.equals("")) {
			String errorMsg = StringBundle.getString("localBookFolderMissing");
			throw new BookParserException(errorMsg);
		}
		File folder = new File(localURL);
		if(!folder.exists()) {
			if(!folder.mkdirs()) {
				String errorMsg = StringBundle.getString("localBookFolderCreationError");
				throw new BookParserException(errorMsg);
			}
		}
				
		File ncc = new File(localURL, "ncc.html");
		// The NCC is downloaded only when it is missing, so a local copy is always used as it is.
		if(!ncc.exists()) {
			if(remoteURL == null || remoteURL.equals("")) {				
				String errorMsg = String.format(StringBundle.getString("remoteBookURLMissing"), ncc.getName());
				throw new BookParserException(errorMsg);
			} else
				try{
					downloadFile(remoteURL, ncc.getName(), localURL);
				} catch (IOException e) {
					String errorMsg = String.format(StringBundle.getString("downloadBookFileFailed"), ncc.getName(), e.getMessage());
					throw new BookParserException(errorMsg);
				}
		}
		
		String title = "Unknown title";
		String author = "Unknown author";
		
		//---- Here, the parser scans the NCC, and extracts the dc:title and the dc:creator. ----------------------
		
		InputStream in = null;
		XmlPullParser parser;
		try {
			in = new FileInputStream(ncc.getPath());
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// The NCC must open with html and then head as the first child, or require throws and
			// parsing stops.
			parser.nextTag();
			//--------- check, if this is an NCC 'wrapped' in a html structure:
			parser.require(XmlPullParser.START_TAG, null, "html");
			parser.nextTag();			
			//--------- start parsing NCC:
			parser.require(XmlPullParser.START_TAG, null, "head");
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				//--------- get title and author:
				if(parser.getName().equals("meta")) {
					parser.require(XmlPullParser.START_TAG, null, "meta");					
					// Only meta elements with a name attribute are checked. If a meta has no
					// content attribute, title or author becomes null.
					if(parser.getAttributeValue(null, "name")!=null) {
						if(parser.getAttributeValue(null, "name").equals("dc:creator")) {
							author = parser.getAttributeValue(null,"content");
						}
						if(parser.getAttributeValue(null, "name").equals("dc:title")) {
							title = parser.getAttributeValue(null, "content");
						}
					}
					// This expects meta to be empty. A child element makes the following require
					// throw.
					parser.nextTag();
					parser.require(XmlPullParser.END_TAG, null, "meta");
				} else {
					skipTag(parser);
				}	
			}
			parser.require(XmlPullParser.END_TAG, null, "head");
			// This leaves the parser on the start of body, which the next block requires.
			parser.nextTag();
		} catch (IOException  | XmlPullParserException e) {
			String errorMsg = String.format(StringBundle.getString("processBookFileFailed"), ncc.getName(), e.getMessage());
			// The open stream goes into the exception, likely so it can be closed there.
			throw new BookParserException(errorMsg, in);
		}
						
		//---- The parser scans the NCC, and extracts the IDs of the navigation elements and the pages. ----------------------------
		
		Book book = new Book(localURL, remoteURL, author, title);
		// This first pass only collects heading target IDs in order. The second pass needs them to
		// know where each navigation element ends.
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<Page> pages = new ArrayList<Page>();
		String id;
		String refLevelWithHref;
		String refLevelText;
		String refLevelHref;
		try {
			parser.require(XmlPullParser.START_TAG, null, "body");
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				// Heading elements h1 to h6 and div are treated as navigation entries, and each
				// must contain an a element first.
				if(parser.getName().equals("h1") || parser.getName().equals("h2") || parser.getName().equals("h3")
						|| parser.getName().equals("h4") || parser.getName().equals("h5") || parser.getName().equals("h6")
						|| parser.getName().equals("div")) {
					
					refLevelWithHref = parser.getName();
					parser.require(XmlPullParser.START_TAG, null, refLevelWithHref);
					parser.nextTag();
					parser.require(XmlPullParser.START_TAG, null, "a");
					// This keeps the fragment after '#'. Without a '#', indexOf gives -1, so
					// substring(0) keeps the whole href.
					refLevelHref = parser.getAttributeValue(null, "href").substring((parser.getAttributeValue(null, "href").indexOf("#") + 1));					
					ids.add(refLevelHref);
					skipTag(parser);
					
					parser.require(XmlPullParser.END_TAG, null, "a");
					parser.nextTag();
					parser.require(XmlPullParser.END_TAG, null, refLevelWithHref);
					
				} else if (parser.getName().equals("span")) {
					
					parser.require(XmlPullParser.START_TAG, null, "span");
					// A span is read as a page marker. Its a element gives the par or text ID
					// where the page starts and, as text, the page number.
					Page page = new Page(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "class"));
					parser.nextTag();
					parser.require(XmlPullParser.START_TAG, null, "a");
					page.setParOrTextElementId(parser.getAttributeValue(null, "href").substring((parser.getAttributeValue(null, "href").indexOf("#") + 1)));
					page.setNumber(readTag(parser));
					pages.add(page);
					parser.require(XmlPullParser.END_TAG, null, "a");
					parser.nextTag();
					parser.require(XmlPullParser.END_TAG, null, "span");
					
				} else {
					skipTag(parser);
				}
			}
			parser.require(XmlPullParser.END_TAG, null, "body");
		} catch (IndexOutOfBoundsException | IOException | NullPointerException | NumberFormatException | XmlPullParserException e) {
			String errorMsg = String.format(StringBundle.getString("processBookFileFailed"), ncc.getName(), e.getMessage());
			throw new BookParserException(errorMsg, in);
		}
		// prepend the front page and link the pages to each other
		if(!pages.isEmpty()) {
			// The front page sits at index 0, ahead of every page found in the NCC. Its empty
			// reference is never compared, because the first par element is bound to it through i
			// == -1 below.
			pages.add(0, new Page("dtbookfirstpage", "page-front", "", StringBundle.getString("frontPageNumber")));
			// Each page links to its neighbours. For three pages, index 1 gets previous 0 and next
			// 2, index 0 has no previous, and index 2 has no next.
			for(int i = 0; i < pages.size(); i++) {
				if(i > 0) {
					pages.get(i).setPreviousPage(pages.get(i-1));
				}
				if(i < (pages.size()-1)) {
					pages.get(i).setNextPage(pages.get(i+1));
				}
			}
		}
		try {
			in.close();
		} catch (IOException e) { }		
		
		// --- parse the body to get the navigation elements and to map them to the pages: ---------------------
		in = null;
		try {
			in = new FileInputStream(ncc.getPath());
			XmlPullParser parser2;
			parser2 = XmlPullParserFactory.newInstance().newPullParser();
			parser2.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser2.setInput(in, null);
			parser2.nextTag();
			parser2.require(XmlPullParser.START_TAG, null, "html");
			parser2.nextTag();
			parser2.require(XmlPullParser.START_TAG, null, "head");
			//skip the head, the important part of the head was already scanned
			skipTag(parser2);
			parser2.require(XmlPullParser.END_TAG, null, "head");
			parser2.nextTag();
			parser2.require(XmlPullParser.START_TAG, null, "body");
			// -1 means no page has been bound yet. The first matching par element moves it to 0,
			// the front page.
			int i = -1;
			while (parser2.nextTag() == XmlPullParser.START_TAG) {
				//diff between refLevel and refLevelWithHref: refLevel uses the string as level, refLevelWithHref uses it as element (within ncc file)
				if(parser2.getName().equals("h1") || parser2.getName().equals("h2") || parser2.getName().equals("h3")
						|| parser2.getName().equals("h4") || parser2.getName().equals("h5") || parser2.getName().equals("h6")
						|| parser2.getName().equals("div")) {
					String refLevelWithHrefStart = parser2.getName();
					parser2.require(XmlPullParser.START_TAG, null, refLevelWithHrefStart);
					id = parser2.getAttributeValue(null, "id");
					int refLevel;
					// The element name sets the level: h1 to h6 give 1 to 6, and div gives 7.
					if(refLevelWithHrefStart.equals("h1")) {
						refLevel = 1;
					} else if (refLevelWithHrefStart.equals("h2")) {
						refLevel = 2;
					} else if (refLevelWithHrefStart.equals("h3")) {
						refLevel = 3;
					} else if (refLevelWithHrefStart.equals("h4")) {
						refLevel = 4;
					} else if (refLevelWithHrefStart.equals("h5")) {
						refLevel = 5;
					} else if (refLevelWithHrefStart.equals("h6")) {
						refLevel = 6;
					} else {
						//if there is no h1 to h6, the last possible level is set
						refLevel = 7;
					}
					parser2.nextTag();
					parser2.require(XmlPullParser.START_TAG, null, "a");
					// The href part before '#' names the SMIL file, and the part after it is the
					// first par or text ID.
					int hashIndex = parser2.getAttributeValue(null, "href").indexOf("#");
					String smilFile = parser2.getAttributeValue(null, "href").substring(0, hashIndex);
					refLevelHref = parser2.getAttributeValue(null, "href").substring(hashIndex + 1);
					// the ID of the following navigation element marks the end of this one
					String nextRefLevelHref = null;
					try {
						// This relies on ids holding the same heading hrefs in document order as
						// this pass. If this href is the last one, get throws and nextRefLevelHref
						// stays null, which makes getNavigationElement collect par elements to the
						// end of the SMIL seq. If the href is not in the list, indexOf gives -1
						// and get(0) returns the first ID.
						nextRefLevelHref = ids.get(ids.indexOf(refLevelHref) + 1);
					} catch (IndexOutOfBoundsException e) { }
					refLevelText = readTag(parser2);
					NavigationElement navigationElement = getNavigationElement(id, smilFile, refLevelHref, nextRefLevelHref, refLevelText, new NavigationLevel(refLevel));
					parser2.require(XmlPullParser.END_TAG, null, "a");
					parser2.nextTag();
					parser2.require(XmlPullParser.END_TAG, null, refLevelWithHrefStart);					
					// A null result is skipped, so it binds no pages and adds no navigation
					// element.
					if(navigationElement != null) {
						if(!pages.isEmpty()) {
							for(ParElement parElement : navigationElement.getParElementList()) {
								// A page is advanced when the next page's reference matches either
								// the par ID or its text ID. While i is -1 the first par element
								// always advances to index 0, so the book's first par element is
								// bound to the prepended front page. The bound i < size-1 keeps i
								// from running past the last page.
								while(i < (pages.size()-1) && (i == -1 || parElement.getId().equals(pages.get(i+1).getParOrTextElementId()) ||
										(parElement.getTextSequence() != null && parElement.getTextSequence().getId().equals(pages.get(i+1).getParOrTextElementId())))) {
									i++;
									pages.get(i).setParElement(parElement);
									// A page is added to the book only once a par element is bound
									// to it. Pages that no par element reaches are left out of the
									// book.
									book.addPage(pages.get(i));
								}
								// Every par element gets the page reached so far, so par elements
								// after a page start and before the next page belong to that page.
								parElement.setParentPage(pages.get(i));
							}
						}
						book.addNavigationElement(navigationElement);
					}
				} else {
					skipTag(parser2);
				}
			}
			parser2.require(XmlPullParser.END_TAG, null, "body");
		} catch (IOException | NumberFormatException | XmlPullParserException e) {
			String errorMsg = String.format(StringBundle.getString("processBookFileFailed"), ncc.getName(), e.getMessage());
			throw new BookParserException(errorMsg, in);
		}
		try {
			in.close();
		} catch (IOException e) { }
		
		// A book is rejected if its root navigation element has no audio, or if no navigation
		// level was recorded.
		if(book.getRootNavigationElement().getFirstAudioSequence() == null) {
			String errorMsg = StringBundle.getString("noAudioSequences");
			throw new BookParserException(errorMsg);
		}
		if(book.getNavigationLevelList().isEmpty()) {
			String errorMsg = StringBundle.getString("noNavLevel");
			throw new BookParserException(errorMsg);
		}
		
		return book;
	}
	
	/**
	 * Extracts a navigation element.
	 *
	 * @param id The ID of the element.
	 * @param smilFile The SMIL file of the element.
	 * @param refURI The ID of the first par element of the element.
	 * @param nextRefURI The ID of the first par element of the following element, or null.
	 * @param title The title of the element.
	 * @param level The {@link NavigationLevel} of the element.
	 * @return The generated {@link NavigationElement}.
	 * @throws BookParserException on errors.
	 */
	private NavigationElement getNavigationElement(String id, String smilFile, String refURI, String nextRefURI, String title, NavigationLevel level) throws BookParserException {
				
		File smil = new File(localURL, smilFile);
		// The SMIL path comes from an href inside the NCC, so it is checked against the book
		// folder before any download or read.
		if(!isInsideFolder(smil, localURL)) {
			String errorMsg = String.format(StringBundle.getString("processBookFileFailed"), smilFile, "file lies outside the book folder");
			throw new BookParserException(errorMsg);
		}
		// A SMIL file already present locally is reused; only missing files are downloaded.
		if(!smil.exists()) {
			if(remoteURL == null || remoteURL.equals("")) {				
				String errorMsg = String.format(StringBundle.getString("remoteBookURLMissing"), smil.getName());
				throw new BookParserException(errorMsg);
			} else {
				try{
					downloadFile(remoteURL, smilFile, localURL);
				} catch (IOException e) {
					String errorMsg = String.format(StringBundle.getString("downloadBookFileFailed"), smilFile, e.getMessage());
					throw new BookParserException(errorMsg);
				}
			}
		}
		
		FileInputStream in = null;
		try {
			in = new FileInputStream(smil.getPath());
			XmlPullParser parser;
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			// start parsing SMIL file
			while (parser.nextTag() == XmlPullParser.START_TAG && !parser.getName().equals("body"))
				skipTag(parser);
			// start parsing body
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "seq");
			NavigationElement navigationElement = new NavigationElement(id, smilFile, title, level, false);
			boolean refIDFound = false;
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("par")) {
					parser.require(XmlPullParser.START_TAG, null, "par");
					ParElement parElement = getParElement(parser, navigationElement, parser.getAttributeValue(null, "id"));	
					// collect the par elements from the referenced one up to the one of the following navigation element
					if(!refIDFound) {
						// The window opens at the par element whose own ID or text ID equals
						// refURI. That element is included.
						if(parElement.getId().equals(refURI) || (parElement.getTextSequence() != null && parElement.getTextSequence().getId().equals(refURI))) {
							refIDFound = true;
						}
					} else {
						// The window closes at the element matching nextRefURI. That element is
						// not added, because refIDFound is false again before the add below. With
						// a null nextRefURI the window stays open to the end of the seq.
						if(parElement.getId().equals(nextRefURI) || (parElement.getTextSequence() != null && parElement.getTextSequence().getId().equals(nextRefURI))) {
							refIDFound = false;
						}
					}
					if(refIDFound) {
						navigationElement.addParElement(parElement);
					}
					parser.require(XmlPullParser.END_TAG, null, "par");
				} else {
					skipTag(parser);
				}
			}
			parser.require(XmlPullParser.END_TAG, null, "seq");
			try {
				in.close();
			} catch (IOException e) { }
			return navigationElement;
		} catch (IOException | NumberFormatException | XmlPullParserException e) {
			String errorMsg = String.format(StringBundle.getString("processBookFileFailed"), smilFile, e.getMessage());
			throw new BookParserException(errorMsg, in);
		} 
	}
	
	/**
	 * Extracts a {@link ParElement}.
	 *
	 * @param parser The current parser.
	 * @param navigationElement The {@link NavigationElement} for the {@link ParElement}.
	 * @param id The ID of the element; a random one is generated if it is null.
	 * @return The generated {@link ParElement}.
	 * @throws BookParserException on errors.
	 * @throws XmlPullParserException on errors.
	 * @throws NumberFormatException on errors.
	 * @throws IOException on errors.
	 */
	private ParElement getParElement(XmlPullParser parser, NavigationElement navigationElement, String id) throws BookParserException, XmlPullParserException, NumberFormatException, IOException {
		
		if(id == null) {
			UUID uuid = UUID.randomUUID();
			// This builds a 32-character hex ID from a random UUID without hyphens, so par
			// elements without an id attribute still get one.
			id = uuid.toString().replaceAll("-", "");
		}
		ParElement parElement = new ParElement(navigationElement, id);
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			if (parser.getName().equals("audio")) {
				parser.require(XmlPullParser.START_TAG, null, "audio");
				parElement.addAudioSequence(getAudioSequence(parElement, parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "src"), parser.getAttributeValue(null, "clip-begin"), parser.getAttributeValue(null, "clip-end")));
				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "audio");
			} else if (parser.getName().equals("seq")) {
				parser.require(XmlPullParser.START_TAG, null, "seq");
				// Inside a nested seq, every child must be an audio element, or require throws.
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					parser.require(XmlPullParser.START_TAG, null, "audio");
					parElement.addAudioSequence(getAudioSequence(parElement, parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "src"), parser.getAttributeValue(null, "clip-begin"), parser.getAttributeValue(null, "clip-end")));
					parser.nextTag();
					parser.require(XmlPullParser.END_TAG, null, "audio");
				}
				parser.require(XmlPullParser.END_TAG, null, "seq");
			} else if (parser.getName().equals("text")) {
				parser.require(XmlPullParser.START_TAG, null, "text");
				// Only the ID is taken from a text element. Its src is passed but not read, and
				// the text stays empty.
				parElement.setTextSequence(getTextSequence(parElement, parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "src")));
				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "text");
			} else {
				skipTag(parser);
			}
		}
		return parElement;
	}
	
	/**
	 * Extracts an {@link AudioSequence}.
	 *
	 * @param parElement The corresponding {@link ParElement} of the {@link AudioSequence}.
	 * @param id The ID of the {@link AudioSequence}.
	 * @param source The source location of the audio file for this {@link AudioSequence}.
	 * @param clipBegin The time position of the begin of the audio chunk for this {@link AudioSequence} in the original audio file.
	 * @param clipEnd The time position of the end of the audio chunk for this {@link AudioSequence} in the original audio file.
	 * @return The generated {@link AudioSequence}.
	 * @throws BookParserException on errors.
	 */
	private AudioSequence getAudioSequence(ParElement parElement, String id, String source, String clipBegin, String clipEnd) throws BookParserException {
		
		long beginTimeMillis;
		try {
			// Everything except digits and dots is removed before parsing. For example,
			// "npt=12.345s" becomes "12.345", which gives 12345 ms. A null or empty value ends as
			// a BookParserException.
			beginTimeMillis = Math.round(Double.parseDouble(clipBegin.replaceAll("[^\\d.]", ""))*1000);
		} catch (NullPointerException | NumberFormatException e) {
			throw new BookParserException(String.format(StringBundle.getString("missingClipBeginOrClipEnd"), source));
		}
		long endTimeMillis;
		try {
			endTimeMillis = Math.round(Double.parseDouble(clipEnd.replaceAll("[^\\d.]", ""))*1000);
		} catch (NullPointerException | NumberFormatException e) {
			throw new BookParserException(String.format(StringBundle.getString("missingClipBeginOrClipEnd"), source));
		}
		return new AudioSequence(parElement, id, source, beginTimeMillis, endTimeMillis);
	}
	
	/**
	 * Extracts a {@link TextSequence} from the book.<br>
	 * The text itself is not extracted; the text of the sequence is left empty.
	 *
	 * @param parElement The corresponding {@link ParElement} of the {@link TextSequence}.
	 * @param id The ID of the {@link TextSequence}.
	 * @param source The source location of the text file for this {@link TextSequence}.
	 * @return The generated {@link TextSequence}.
	 */
	private TextSequence getTextSequence(ParElement parElement, String id, String source) {
		
		return new TextSequence(parElement, id, "");
	}
	
	/**
	 * Reads the textual value from a tag, including the text of nested tags.
	 *
	 * @param parser The current parser.
	 * @return The textual value from the tag.
	 * @throws XmlPullParserException on errors.
	 * @throws IOException on errors.
	 */
	private String readTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		String text = "";
		int counter = 1;
		// counter tracks nesting depth, starting at 1 for the current start tag. For
		// "<a>x<b>y</b></a>", text "xy" is returned, and the parser stops on the closing a tag.
		while (counter != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					counter--;
					break;
				case XmlPullParser.START_TAG:
					counter++;
					break;
				case XmlPullParser.TEXT:
					text += parser.getText();
					break;
			}
		}
		return text;
	}
	
	/**
	 * Checks whether a file lies within the given folder.
	 *
	 * @param file The file to check.
	 * @param folder The folder that must contain the file.
	 * @return true if the file lies within the folder.
	 */
	private boolean isInsideFolder(File file, String folder) {
		try {
			String basePath = new File(folder).getCanonicalPath();
			// A trailing separator makes the prefix test stop at a folder boundary. Without it,
			// "/books/a" would also match "/books/ab/x.smil". Canonical paths resolve ".."
			// segments before the comparison.
			if(!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the folder.
			return false;
		}
	}
	
	/**
	 * Skips a tag in the current parser.
	 *
	 * @param parser The current parser.
	 * @throws XmlPullParserException on errors.
	 * @throws IOException on errors.
	 */
	private void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// This works like readTag but drops text. The parser ends on the matching end tag, which
		// callers then check with require.
		int counter = 1;
		while (counter != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					counter--;
					break;
				case XmlPullParser.START_TAG:
					counter++;
					break;
			}
		}
	}
}

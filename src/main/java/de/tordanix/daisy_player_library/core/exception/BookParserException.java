/*
 * Checked exception for book parsing failures that can also close the stream being parsed.
 */
package de.tordanix.daisy_player_library.core.exception;

import java.io.IOException;
import java.io.InputStream;

public class BookParserException extends Exception
{
    public BookParserException(String message)
    {
        super(message);
    }

    /**
     * Close errors are swallowed so construction never fails; a null stream is skipped.
     */
    public BookParserException(String message, InputStream inputStream) {
        super(message);

        if(inputStream != null) {
            try {
                inputStream.close();
            } catch(IOException ignore) {}
        }
    }
}

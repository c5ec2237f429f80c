package de.tordanix.daisy_player_library.core.data;

/**
 * The &lt;text&gt; element of a &lt;par&gt; element. The parser keeps only its id; the text
 * itself is not read from the book and stays empty.
 */
public class TextSequence {

    private ParElement parentParElement;
    private String id;
    private String text;

    /**
     * Keeps a back reference to its par element. Only the id can be read from outside.
     */
    public TextSequence(ParElement parentParElement, String id, String text) {
        this.parentParElement = parentParElement;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

}

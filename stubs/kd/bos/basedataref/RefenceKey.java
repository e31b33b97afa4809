// Stand-in for the Cosmic platform's reference key of a reference check result, written from this project's calls.
package kd.bos.basedataref;

public class RefenceKey {

    private final String refEntityKey;

    public RefenceKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    /** The entity of the bill that holds the reference. */
    public String getRefEntityKey() {
        return refEntityKey;
    }
}

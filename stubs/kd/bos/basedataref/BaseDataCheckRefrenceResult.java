// Stand-in for the Cosmic platform class BaseDataCheckRefrenceResult, written from this project's calls.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private final RefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(String refEntityKey) {
        this.refenceKey = new RefenceKey(refEntityKey);
    }

    public RefenceKey getRefenceKey() {
        return refenceKey;
    }
}

// Stand-in for the Cosmic platform class KDBizException, written from this project's calls.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}

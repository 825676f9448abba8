package cn.ps1.aolai.utils;

/**
 * Stand-in for the aolai framework's FailedException, written from this project's calls:
 * a failure with an optional reason code, answered as a failure map by FailedAdvice.
 */
public class FailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FailedException() {
        this("invalidParams");
    }

    public FailedException(String code) {
        super(code);
    }

}

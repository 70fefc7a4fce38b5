package com.peldefen.synccursecraft.manifest;

/**
 * A manifest that cannot be read: malformed JSON, a missing or invalid field. The message says
 * which field, so it can be shown to the server operator as it is.
 */
public class ManifestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ManifestException(String message) {
        super(message);
    }

    public ManifestException(String message, Throwable cause) {
        super(message, cause);
    }
}

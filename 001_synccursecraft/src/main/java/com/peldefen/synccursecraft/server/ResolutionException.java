package com.peldefen.synccursecraft.server;

/**
 * A manifest entry that could not be turned into a download: the API failed, refused or answered
 * something unusable.
 */
public class ResolutionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ResolutionException(String message) {
        super(message);
    }

    public ResolutionException(String message, Throwable cause) {
        super(message, cause);
    }
}

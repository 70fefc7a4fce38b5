package com.peldefen.synccursecraft.server;

/**
 * The requested resource does not exist, as opposed to other resolution failures.
 *
 * <p>A distinct type so that callers can tell "not found" apart from other
 * {@link ResolutionException}s without matching on the message.
 */
public class NotFoundException extends ResolutionException {

    private static final long serialVersionUID = 1L;

    /**
     * identifyByHash catches only this type to turn an unknown file into null. Every other
     * ResolutionException still propagates.
     */
    public NotFoundException(final String message) {
        super(message);
    }
}

// Stand-in for Brigadier's parse error: an unknown, incomplete or denied command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandSyntaxException(String message) {
        super(message);
    }
}

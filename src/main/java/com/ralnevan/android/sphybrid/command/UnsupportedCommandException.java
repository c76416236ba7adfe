/*
 * Thrown by CommandExecutorImpl for non-sphybrid urls and unregistered paths.
 */
package com.ralnevan.android.sphybrid.command;

public class UnsupportedCommandException extends Exception {
    public UnsupportedCommandException(String message) {
        super(message);
    }
}

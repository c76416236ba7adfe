/*
 * Maps url paths to commands, runs sphybrid urls and gathers every command's page-side JavaScript.
 */
package com.ralnevan.android.sphybrid.command;

public interface CommandExecutor {
    void register(String path, Command cmd);

    // Runs the command for a "sphybrid://<path>#k=v&k=v" url.
    void execute(String url) throws UnsupportedCommandException;

    String getJSInterfaces();
}

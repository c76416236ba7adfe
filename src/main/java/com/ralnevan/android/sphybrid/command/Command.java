/*
 * A native action the page starts by url: it gives its path and its page-side script, then runs
 * with the url's decoded parameters.
 */
package com.ralnevan.android.sphybrid.command;

import java.util.Map;

import jp.obtarel.dot.Dot;

public interface Command {
    // The path the command is registered under, e.g. "/purchase_item".
    String getName();

    // JavaScript defining the page's window.sphybrid.<function> for this command.
    String getJSInterface();

    void execute(Dot activity, Map<String, String> params);
}

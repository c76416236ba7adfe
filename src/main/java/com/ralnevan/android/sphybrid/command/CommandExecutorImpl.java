/*
 * Keeps the registered commands in a map ordered by registration. execute parses a sphybrid url
 * into a path and a parameter map, then hands both, with the activity, to the matching command.
 * getJSInterfaces joins the commands' scripts in that same order. That script must run in the page
 * before the page can call any window.sphybrid function.
 */
package com.ralnevan.android.sphybrid.command;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.obtarel.dot.Dot;

public class CommandExecutorImpl implements CommandExecutor {
    private static final String SCHEME = "sphybrid://";

    private Dot activity;
    private Map<String, Command> commands = new LinkedHashMap<String, Command>();

    public CommandExecutorImpl(Dot activity) {
        this.activity = activity;
    }

    @Override
    public void register(String path, Command cmd) {
        // Registering a path again replaces its command but keeps the path's first place in the
        // order.
        commands.put(path, cmd);
    }

    /*
     * url: "sphybrid://<path>#k=v&k=v", e.g. "sphybrid:///purchase_item#a=1&cbid=2"; the
     * fragment is optional and its values are URL-decoded.
     */
    @Override
    public void execute(String url) throws UnsupportedCommandException {
        if (url == null || !url.startsWith(SCHEME)) {
            throw new UnsupportedCommandException("not a sphybrid url: " + url);
        }
        String rest = url.substring(SCHEME.length());
        int hash = rest.indexOf('#');
        String path = hash < 0 ? rest : rest.substring(0, hash);

        Command command = commands.get(path);
        if (command == null) {
            throw new UnsupportedCommandException("no command for path: " + path);
        }

        Map<String, String> params = new HashMap<String, String>();
        if (hash >= 0) {
            // Keys are not decoded. A repeated key keeps its last value, and a "flag" with no '='
            // maps to "".
            for (String pair : rest.substring(hash + 1).split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    params.put(pair, "");
                } else {
                    params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        command.execute(activity, params);
    }

    @Override
    public String getJSInterfaces() {
        StringBuilder js = new StringBuilder();
        for (Command command : commands.values()) {
            js.append(command.getJSInterface());
        }
        return js.toString();
    }

    // A value that is not valid URL encoding is kept as it came.
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        } catch (IllegalArgumentException e) {
            return value;
        }
    }
}

/*
 * Decides by URL prefix whether a request should go through the proxy. Rules are space-separated
 * enable=prefix or disable=prefix words, checked in order.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;

public class ProxyRules {
    private String ruleString;
    private ArrayList<String> rules;

    public ProxyRules(String ruleString) {
        this.ruleString = ruleString;
        parseRules(ruleString);
    }

    /**
     * An unchanged string keeps the parsed list; a new string is reparsed and then stored.
     */
    public synchronized void setRules(String ruleString) {
        if (this.ruleString.equals(ruleString))
            return;

        rules = null;
        parseRules(ruleString);
        this.ruleString = ruleString;
    }


    /**
     * Splits on single spaces into the rule list.
     */
    void parseRules(String ruleString) {
        TextUtils.SimpleStringSplitter s = new TextUtils.SimpleStringSplitter(' ');
        s.setString(ruleString);

        rules = new ArrayList<String>();

        for (String e : s) {
            rules.add(e);
        }
    }

    public synchronized boolean isAllowed(String url) {
        boolean def = true;
        for (String s : rules) {
            String match;
            boolean val;

            if (s.startsWith("enable=")) {
                val = true;
                match = s.substring("enable=".length());
            } else {
                val = false;
                match = s.substring("disable=".length());
            }

            if (url.startsWith(match)) {
                return val;
            }

            def = !val;
        }

        return def;
    }
}

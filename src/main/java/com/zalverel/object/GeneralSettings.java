package com.zalverel.object;

/**
 * A link of the settings screen (setting "general_settings"); method is "external", "internal"
 * or "native".
 */
public class GeneralSettings {

    private String label;
    private String link;
    private String method = "";

    public String getLabel() {
        return label;
    }

    public String getLink() {
        return link;
    }

    public String getMethod() {
        return method;
    }
}

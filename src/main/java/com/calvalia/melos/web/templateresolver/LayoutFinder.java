package com.calvalia.melos.web.templateresolver;

/**
 * Layout candidates of a template: the same-name layout, then the default layout of each folder
 * from the template's own up to the root. For "a/b/c": "a/b/c", then "a/b/default", "a/default",
 * "default", then null.
 */
public class LayoutFinder {

    private final String template;
    private final String defaultLayoutName;
    private int end;

    public LayoutFinder(String template, char[] defaultLayoutName) {
        this.template = template;
        this.defaultLayoutName = new String(defaultLayoutName);
        this.end = template.lastIndexOf('/');
    }

    public String getSameNameLayoutUrl() {
        return template;
    }

    public String getLayoutUrl() {
        if (end < -1) {
            return null;
        }
        String url = template.substring(0, end + 1) + defaultLayoutName;
        end = end < 0 ? -2 : template.lastIndexOf('/', end - 1);
        return url;
    }
}

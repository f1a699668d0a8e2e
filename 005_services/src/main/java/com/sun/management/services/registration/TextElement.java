package com.sun.management.services.registration;

/**
 * A descriptor element whose content is its text, which is a key of the application's bundle
 * when the element's "localizable" attribute is true.
 */
abstract class TextElement implements AppDescriptorElement {

    private final String tag;
    private String content = null;
    private boolean localizable = false;

    TextElement(String tag) {
        this.tag = tag;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isLocalizable() {
        return localizable;
    }

    public void setLocalizable(boolean localizable) {
        this.localizable = localizable;
    }

    public void validate() throws RegistrationException {
        if ((content == null) || content.equals(""))
            throw new RegistrationException("\"" + tag + "\" element has no content.");
    }

    public String toString() {
        return "\t" + tag + ":\t\t" + content + (localizable ? " (localizable)" : "") + "\n";
    }
}

package com.sun.web.ui.component;

import javax.faces.component.UICommand;

/**
 * A hyperlink that runs its action when clicked.
 * Properties are kept in the component's state for its renderer.
 */
public class Hyperlink extends UICommand {

    public void setToolTip(String toolTip) {
        getStateHelper().put("toolTip", toolTip);
    }

    public void setTarget(String target) {
        getStateHelper().put("target", target);
    }

    public void setOnClick(String onClick) {
        getStateHelper().put("onClick", onClick);
    }
}

package com.sun.web.common;

import com.sun.web.ui.bean.HelpBackingBean;
import com.sun.web.ui.component.HelpWindow;
import com.sun.web.ui.util.LogUtil;

import java.io.Serializable;

/**
 * This class encapsulates the <code>HelpWindow</code> component and
 * serves as its backing bean.
 */
public class ConsoleHelpBean extends HelpBackingBean
implements Serializable
{
    /**
     * <p>Default name of base class containing localized messages for use in this <code>
     * ConsoleHelpBean</code>.</p>
     */
    private static String DEFAULT_BASENAME = "com.sun.web.common.resources.Resources";

    /**
     * This variable holds the HTTP unsecure port.
     */
    private static int CONSOLE_UNSECUREPORT = -1;

    /**
     * Default HTTP unsecure port.
     */
    private static final int DEFAULT_UNSECUREPORT = 6788;


    /**
     * <p>Base name of class containing localized messages for use in this <code>ConsoleHelpBean
     * </code>.</p>
     */
    private String baseName = DEFAULT_BASENAME;    //See the constant above for real value

    /**
     * <p>Path to file containing base resource names.</p>
     */
    private String bundleJar = null;

    /**
     * This array holds the secondary product name image specified in the
     * application(s). The first element is used as the masthead image URL.
     */
    private String[] secondaryImage = null;

    /**
     * <p>Value for the <code>help file</code> property.</p>
     */
    private String helpFile = null;

    /**
     * <p>Alt text for the <code>mastheadImageUrl</code> property.</p>
     */
    private String mastheadDescription = null;

    /**
     * <p>Value for the <code>mastheadImageUrl</code> property.</p>
     */
    private String mastheadImageUrl = null;

    /**
     * <p>Value for the <code>linkIcon</code> property.</p>
     */
    private boolean linkIcon = false;


    /**
     * <p>Value for the <code>windowTitle</code> property.</p>
     */
    private String windowTitle = "help.windowTitle";

    /**
     * <p>Localized value of the <code>windowTitle</code> property.</p>
     */
    private String windowTitleValue = null;


    /**
     * <p>Value for the <code>helpTooltip</code> property.</p>
     */
    private String helpTooltip = "masthead.helpTooltip";

    /**
     * <p>Localized value of the <code>helpTooltip</code> property.</p>
     */
    private String helpTooltipValue = "masthead.helpTooltip";

    private String helpTarget = "com_sun_web_console_help_target";

    /**
     * <p>Value for the <code>imageURL</code> property.</p>
     */
    private String imageURL = null;

    /**
     * <p>Value for the <code>textPosition</code> property.</p>
     */
    private String textPosition = null;

    /**
     * <p>Value for the <code>linkText</code> property.</p>
     */
    private String linkText = null;

    /**
     * <p>Value for the <code>pageTitle</code> property.</p>
     * */
    private String pageTitle = "help.pageTitle";

    /**
     * <p>Localized value of the <code>pageTitle</code> property.</p>
     * */
    private String pageTitleText = null;

    /**
     * <p>Value for the <code>visible</code> property.</p>
     */
    private boolean visible = true;

    /**
     * <p>Value for the <code>align</code> property.</p>
     */
    private String align = null;

    /**
     * <p>Value for the <code>border</code> property.</p>
     */
    private int border = 0;

    /**
     * <p>Value for the <code>hspace</code> property.</p>
     */
    private int hspace = 0;

    /**
     * <p>Value for the <code>vspace</code> property.</p>
     */
    private int vspace = 0;

    /**
     * <p>Value for the <code>height</code> property.</p>
     */
    private int height = 0;

    /**
     * <p>Value for the <code>width</code> property.</p>
     */
    private int width = 0;

    /**
     * <p>Value for the <code>helpIcon</code> property.</p>
     */
    private String helpIcon = null;

    /**
     * <p>Value for the <code>altText</code> property.</p>
     */
    private String altText = null;

    /**
     * <p>Value for the <code>style</code> property.</p>
     */
    private String style = null;

    /**
     * <p>Value for the <code>styleClass</code> property.</p>
     */
    private String styleClass = null;


    /**
     * HelpWindow corresponding to this bean.
     */
    private HelpWindow helpWindow = null;

    /**
     * Default constructor.
     */
    public ConsoleHelpBean() {
        LogUtil.fine("INSTANTIATING HELPBEAN");

        try {
            // The port comes from the com.sun.web.console.unsecureport system property on every
            // instantiation. If the property is missing, getProperty returns null and parseInt
            // throws. Non-numeric text also throws. In both cases the default 6788 is used. The
            // field is static, so the last bean built sets it for every instance.
            CONSOLE_UNSECUREPORT =
                Integer.parseInt(System.getProperty("com.sun.web.console.unsecureport"));
        } catch (Exception e) {
            CONSOLE_UNSECUREPORT = DEFAULT_UNSECUREPORT;
        }

        // The resolved port is handed to the parent help bean before any other setup.
        super.setHttpPort(CONSOLE_UNSECUREPORT);

        // Get the secondary image specific to the console framework
        secondaryImage = ConsoleUtil.getProductNameImage("secondary");

        // get the base name using the console utility class.
        baseName = ConsoleUtil.getBaseName();

        if (baseName == null) {
            // baseName is null if there is no console specific menu resource file.
            baseName = DEFAULT_BASENAME;
        }

        // set the jsf jsp path
        super.setJspPath("/faces");

        // If the lookup returns the key itself, e.g. "help.pageTitle", the key is treated as
        // absent from baseName and looked up again in DEFAULT_BASENAME. When baseName already is
        // the default, the retry repeats the same lookup.
        pageTitleText = ConsoleUtil.getMessage(baseName, pageTitle);
        if (pageTitleText.equals(pageTitle)) {
            pageTitleText = ConsoleUtil.getMessage(DEFAULT_BASENAME, pageTitle);
        }

        // set the help file
        helpFile = null;

        // Set the mastheadDescription to app context
        mastheadDescription = ConsoleUtil.getAppContext();

        // Set the mastheadImageUrl to secondaryImage[0]
        if (secondaryImage != null) {
            // Only the first element is used, so a non-null array is expected to hold at least one
            // entry.
            mastheadImageUrl = secondaryImage[0];
        }

        // This uses the same fallback as the page title: a result equal to the key is retried in
        // DEFAULT_BASENAME.
        windowTitleValue = ConsoleUtil.getMessage(baseName, windowTitle);
        if (windowTitleValue.equals(windowTitle)) {
            windowTitleValue = ConsoleUtil.getMessage(DEFAULT_BASENAME, windowTitle);
        }

        // This uses the same fallback again. The value resolved here is what createHelpWindowBean
        // pushes as the initial tooltip.
        helpTooltipValue = ConsoleUtil.getMessage(baseName, helpTooltip);
        if (helpTooltipValue.equals(helpTooltip)) {
            helpTooltipValue = ConsoleUtil.getMessage(DEFAULT_BASENAME, helpTooltip);
        }

        // Set the imageURL to null
        imageURL = null;

        // Set the helpIcon to null
        helpIcon = null;

        // Set the textPosition to null
        textPosition = null;

        // Set the linkText to null
        linkText = null;

        // Set the align to null
        align = null;

        // Set the border to 0
        border = 0;

        // Set the hspace to 0
        hspace = 0;

        // Set the vspace to 0
        vspace = 0;

        // Set the height to 0
        height = 0;

        // Set the width to 0
        width = 0;

        // Set the altText to null
        altText = null;

        // Create the HelpWindow Bean based on the above values
        createHelpWindowBean();

        LogUtil.fine("DONE INSTANTIATING HELPBEAN");
    }


    /**
     * Returns the helpWindow object created using this helpbean
     */
    public HelpWindow getHelpWindow() {
        return helpWindow;
    }

    /**
     * <p>Setter for helpWindow.</p>
     * */
    public void setHelpWindow(HelpWindow helpWindow) {
        this.helpWindow = helpWindow;
    }


    /**
     * <p>Getter for bundle.</p>
     * */
    public String getBundle() {
        return this.baseName;
    }


    /**
     * <p>Setter for bundle.</p>
     * */
    public void setBundle(String baseName) {
        this.baseName = baseName;
        // Only the tooltip is re-resolved against the new bundle. The page and window titles keep
        // the text resolved from the previous one.
        setTooltips();
    }

    /**
     * <p>Getter for bundleJar.</p>
     * */
    public String getBundleJar() {

        return bundleJar;
    }


    /**
     * <p>Setter for bundleJar.</p>
     * */
    public void setBundleJar(String bundleJar) {
        this.bundleJar = bundleJar;
    }

    /**
     * <p>Return the help File.</p>
     * */
    public String getHelpFile() {
        return helpFile;
    }

    /**
     * <p>Setter for helpFile.</p>
     * */
    public void setHelpFile(String help) {
        helpFile = help;
        // Each setter mirrors its new value into helpWindow so the field and the component stay in
        // step. Every one of them relies on helpWindow having been created.
        helpWindow.setHelpFile(helpFile);
    }

    /**
     * <p>Return the linkIcon flag.
     * If 'true', display icon.
     * If 'false', display linkText.</p>
     * */
    public boolean isLinkIcon() {
        return linkIcon;
    }

    /**
     * <p>Setter for linkIcon.</p>
     * */
    public void setLinkIcon(boolean icon) {
        linkIcon = icon;
        helpWindow.setLinkIcon(linkIcon);
    }

    /**
     * <p>Return Link text.</p>
     */
    public String getLinkText() {
        return linkText;
    }

    /**
     * <p>Setter for linkText.</p>
     */
    public void setLinkText(String linkText) {
        this.linkText = linkText;
        helpWindow.setLinkText(this.linkText);
    }


    /**
     * <p>Return the Image Description (alt Text for masthead Image)</p>
     * */
    public String getMastheadDescription() {
        return mastheadDescription;
    }

    /**
     * <p>Setter for mastheadDescription.</p>
     * */
    public void setMastheadDescription(String mad) {
        mastheadDescription = mad;
        helpWindow.setMastheadImageDescription(mastheadDescription);
    }

    /**
     * <p>Return the Image URL for Masthead.</p>
     * */
    public String getMastheadImageUrl() {
        return mastheadImageUrl;
    }


    /**
     * <p>Setter for mastheadImageUrl.</p>
     * */
    public void setMastheadImageUrl(String mastheadUrl) {
        mastheadImageUrl = mastheadUrl;
        helpWindow.setMastheadImageUrl(mastheadImageUrl);
    }


    /**
     * <p>Return Page Title.</p>
     * */
    public String getPageTitle() {
        return pageTitle;
    }


    /**
     * <p>Setter for pageTitle.</p>
     * */
    public void setPageTitle(String pageTitle) {
        // A null title is ignored and the previous title is kept. Unlike the constructor and
        // setWindowTitle, this lookup has no retry against DEFAULT_BASENAME.
        if (pageTitle != null) {
            this.pageTitle = pageTitle;
            pageTitleText = ConsoleUtil.getMessage(baseName, this.pageTitle);
            helpWindow.setPageTitle(pageTitleText);
        }
    }

    public boolean isVisible() {
        return visible;
    }


    /**
     * <p>Setter for visible.</p>
     * */
    public void setVisible(boolean visible) {
        this.visible = visible;
        helpWindow.setVisible(visible);
    }


    /**
     * <p>Return window Title.</p>
     * */
    public String getWindowTitle() {
        return windowTitle;
    }

    /**
     * <p>Setter for windowTitle.</p>
     */
    public void setWindowTitle(String windowTitle) {
        // A null title is ignored and the previous title and window text are kept.
        if (windowTitle != null) {
            this.windowTitle = windowTitle;
            windowTitleValue = ConsoleUtil.getMessage(baseName, this.windowTitle);
            if (windowTitleValue.equals(this.windowTitle)) {
                // At this point the parameter and this.windowTitle hold the same key.
                windowTitleValue = ConsoleUtil.getMessage(DEFAULT_BASENAME, windowTitle);
            }

            helpWindow.setWindowTitle(windowTitleValue);
        }
    }

    /**
     * <p>Get the align.</p>
     */
    public String getAlign() {
        return align;
    }

    /**
     * <p>Setter for align.</p>
     */
    public void setAlign(String align) {
        this.align = align;
        helpWindow.setAlign(align);
    }

    /**
     * <p>Get the border.</p>
     */
    public int getBorder() {
        return border;
    }

    /**
     * <p>Setter for border.</p>
     */
    public void setBorder(int border) {
        this.border = border;
        helpWindow.setBorder(border);
    }


    /**
     * <p>Get the help Icon.</p>
     */
    public String getHelpIcon() {
        return helpIcon;
    }

    /**
     * <p>Setter for helpIcon.</p>
     */
    public void setHelpIcon(String helpIcon) {
        this.helpIcon = helpIcon;
        helpWindow.setIcon(this.helpIcon);
    }

    /**
     * <p>Get the text position.</p>
     */
    public String getTextPosition() {
        return textPosition;
    }

    /**
     * <p>Setter for textPosition.</p>
     */
    public void setTextPosition(String textPosition) {
        this.textPosition = textPosition;
        helpWindow.setTextPosition(this.textPosition);
    }

    /**
     * <p>Get the hspace.</p>
     */
    public int getHspace() {
        return hspace;
    }

    /**
     * <p>Setter for hspace.</p>
     */
    public void setHspace(int hspace) {
        this.hspace = hspace;
        helpWindow.setHspace(this.hspace);
    }

    /**
     * <p>Get the vspace.</p>
     */
    public int getVspace() {
        return vspace;
    }

    /**
     * <p>Setter for vspace.</p>
     */
    public void setVspace(int vspace) {
        this.vspace = vspace;
        helpWindow.setVspace(this.vspace);
    }

    /**
     * <p>Get the altText.</p>
     */

    public String getAltText() {
        return altText;
    }

    /**
     * <p>Setter for altText.</p>
     */
    public void setAltText(String altText) {
        this.altText = altText;
        helpWindow.setAlt(this.altText);
    }

    /**
     * <p>Get the height.</p>
     */
    public int getHeight() {
        return height;
    }

    /**
     * <p>Setter for height.</p>
     */
    public void setHeight(int height) {
        this.height = height;
        helpWindow.setHeight(this.height);
    }

    /**
     * <p>Get the width.</p>
     */

    public int getWidth() {
        return width;
    }

    /**
     * <p>Setter for width.</p>
     */
    public void setWidth(int width) {
        this.width = width;
        helpWindow.setWidth(this.width);
    }

    /**
     * This method returns the helpTarget which is the popUp window
     * name used for help.
     * @return String popUp window name
     */
    public String getHelpTarget() {
        return helpTarget;
    }

    /**
     * This method sets the helpTarget string which is the popUp window
     * name used for help.
     * @param targetFrame popUp window name.
     */
    public void setHelpTarget(String targetFrame) {
        helpTarget = targetFrame;
    }

    /**
     * <p>Return helpTooltip string for ToolTip</p>
     * */
    public String getHelpTooltip() {
        return helpTooltip;
    }

    /**
     * <p>Set helpTooltip to return as the ToolTip value.</p>
     * */
    public void setHelpTooltip(String helpTooltip) {
        // A null key is ignored. The new key is looked up in baseName only, with no
        // DEFAULT_BASENAME fallback.
        if (helpTooltip != null) {
            this.helpTooltip = helpTooltip;

            helpTooltipValue = ConsoleUtil.getMessage(baseName, this.helpTooltip);

            helpWindow.setToolTip(helpTooltipValue);
        }
    }

    /**
     * <p>Get the imageURL.</p>
     */
    public String getImageURL() {
        return imageURL;
    }

    /**
     * <p>Setter for imageURL.</p>
     */
    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;

        helpWindow.setImageURL(this.imageURL);
    }

    /**
     * <p>Get the style.</p>
     */
    public String getStyle() {
        return style;
    }

    /**
     * <p>Setter for style.</p>
     */
    public void setStyle(String style) {
        this.style = style;
        helpWindow.setStyle(style);
    }

    /**
     * <p>Get the style class.</p>
     */
    public String getStyleClass() {
        return styleClass;
    }

    /**
     * <p>Setter for styleClass.</p>
     */
    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
        helpWindow.setStyleClass(styleClass);
    }


    /**
     * <p>Convenience method that sets the help tooltip from the current bundle</p>
     */
    private void setTooltips() {
        // This uses the current helpTooltip key, so a key set earlier through setHelpTooltip is
        // resolved again against the new bundle.
        helpTooltipValue = ConsoleUtil.getMessage(baseName, helpTooltip);
        helpWindow.setToolTip(helpTooltipValue);
    }


    /**
     * This method creates and populates the sub-tag HelpWindow.
     */
    private void createHelpWindowBean() {

        try {
            // This runs last in the constructor because it copies the fields set there. Later
            // changes reach the window only through the setters.
            helpWindow = new HelpWindow();
            // Immediate makes JSF process this component during the Apply Request Values phase
            // rather than after validation.
            helpWindow.setImmediate(true);

            // Set Masthead product name
            if (secondaryImage != null) {
                // This is set first from the image array and overwritten below when
                // mastheadImageUrl is non-null. Coming from the constructor, both hold
                // secondaryImage[0].
                helpWindow.setMastheadImageUrl(secondaryImage[0]);
            }

            // Always set link icon
            helpWindow.setLinkIcon(linkIcon);

            // Setting the help-file attribute.
            if (this.helpFile != null) {
                helpWindow.setHelpFile(helpFile);
            }

            // Setting masthead description attribute.
            if (mastheadDescription != null) {
                helpWindow.setMastheadImageDescription(mastheadDescription);
            }

            // Setting masthead image url attribute.
            if (mastheadImageUrl != null) {
                helpWindow.setMastheadImageUrl(mastheadImageUrl);
            }

            // Setting the imageURL attribute.
            if (this.imageURL != null) {
                helpWindow.setImageURL(this.imageURL);
            }

            // Window title, tooltip and page title are always set, even when null. The optional
            // attributes around them are only set when present.
            helpWindow.setWindowTitle(windowTitleValue);

            helpWindow.setToolTip(helpTooltipValue);

            if (this.textPosition != null) {
                helpWindow.setTextPosition(this.textPosition);
            }

            if (this.linkText != null) {
                helpWindow.setLinkText(this.linkText);
            }

            // Setting pageTitle
            helpWindow.setPageTitle(pageTitleText);

            // Set align
            if (this.align != null) {
                helpWindow.setAlign(this.align);
            }

            // Set visible
            helpWindow.setVisible(this.visible);

            // Set border
            if (this.border > 0) {
                // Zero and negative values are skipped here, which leaves HelpWindow's own
                // default. The public setters push any value, including zero.
                helpWindow.setBorder(this.border);
            }

            // Set HSpace
            if (this.hspace > 0) {
                helpWindow.setHspace(this.hspace);
            }

            // Set VSpace
            if (this.vspace > 0) {
                helpWindow.setVspace(this.vspace);
            }

            // Set Height
            if (this.height > 0) {
                helpWindow.setHeight(this.height);
            }

            // Set Width
            if (this.width > 0) {
                helpWindow.setWidth(this.width);
            }

            // Set Help Icon
            if (this.helpIcon != null) {
                helpWindow.setIcon(helpIcon);
            }

            // Set AltText
            if (this.altText != null) {
                helpWindow.setAlt(this.altText);
            }

            LogUtil.fine("Instantiated helpWindow object...");
        } catch (Exception e) {
            // Any failure leaves helpWindow null and is only logged. The constructor still
            // completes, and getHelpWindow then returns null.
            helpWindow = null;
            LogUtil.severe("Problem instantiating helpWindow " +
                e.getMessage());
        }
    }


}

package com.sun.web.common;

import com.sun.web.ui.component.Hyperlink;
import com.sun.web.ui.component.Masthead;
import com.sun.web.ui.util.LogUtil;
import com.sun.web.ui.util.ThemeUtilities;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.faces.FactoryFinder;
import javax.faces.application.Application;
import javax.faces.application.ApplicationFactory;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;

/**
 * The AdminUI MastheadBean class.
*/
public class ConsoleMastheadBean implements Serializable {

    private static final String TOP_TARGET = "_top";
    /**
     * Default version window size in pixels, 650 wide by 500 high.
     */
    private static final int DEFAULT_HEIGHT = 500;
    private static final int DEFAULT_WIDTH = 650;
    private static final String DEFAULT_DISPLAY_URL = 
        "/com_sun_web_ui/jsp/version/version_30.jsp";
    private static String DEFAULT_BASENAME = 
        "com.sun.web.common.resources.Resources";
    
    String[] imageInfo = null;

    // Resource bundle base name
    private String baseName = DEFAULT_BASENAME;

    // bundleJar
    private String bundleJar = null;

    // consoleHyperlink
    private Hyperlink consoleHyperlink = null;

    // logoutHyperlink
    private Hyperlink logoutHyperlink = null;

    // versionHyperlink
    private Hyperlink versionHyperlink = null;

    // alarmCounts
    private int[] alarmCounts = null;

    // brandImageDescription
    private String brandImageDescription = null;

    // brandImageURL
    private String brandImageURL = null;

    // brandImageHeight
    private int brandImageHeight = 35;

    // brandImageWidth
    private int brandImageWidth = 285;

    // corporateImageDescription
    private String corporateImageDescription = null;

    // corporateImageURL
    private String corporateImageURL = null;

    // corporateImageHeight
    private int corporateImageHeight = 35;

    // corporateImageWidth
    private int corporateImageWidth = 285;

    // dateTime
    private boolean dateTime = false;

    // jobCount
    private int jobCount = 0;

    // notificationMsg
    private String notificationMsg = null;

    // productImageDescription
    private String productImageDescription = null;

    // productImageURL
    private String productImageURL = null;

    // productImageHeight
    private int productImageHeight = 40;

    // productImageWidth
    private int productImageWidth = 285;

    // secondary
    private boolean secondary = false;

    // serverInfo
    private String serverInfo = "localhost";

    // serverInfoLabel
    private String serverInfoLabel = null;

    // userInfo
    private String userInfo = "foo";

    // userInfoLabel
    private String userInfoLabel = null;

    // logoutTooltip
    private String logoutTooltip = "masthead.logoutTooltip";

    // logoutTooltip
    private String logoutTooltipValue = null;

    // consoleTooltip
    private String consoleTooltip = "masthead.consoleTooltip";

    // consoleTooltip
    private String consoleTooltipValue = null; 

    // versionTooltip
    private String versionTooltip = "masthead.versionTooltip";

    // versionTooltip
    private String versionTooltipValue = null;
    
    // versionJSPFile
    private String versionJSPFile = null;

    // VersionWindowWidth
    private int versionWindowWidth = DEFAULT_WIDTH;

    // VersionWindowHeight
    private int versionWindowHeight = DEFAULT_HEIGHT;

    // Version target
    private String versionTarget = "com_sun_web_console_versionWindow";

    // Help target
    private String helpTarget = "com_sun_web_console_helpWindow";

    // Help tooltip
    private String helpTooltip = "masthead.helpTooltip";

    // Help tooltip
    private String helpTooltipValue = null; 

    // style
    private String style = null;

    // styleClass
    private String styleClass = null; 

    // utilities
    private Hyperlink[] utilities = null; 

    // showUserRole
    private boolean showUserRole = true;

    // showServer
    private boolean showServer = true;

    // showHelp
    private boolean showHelp = true;

    /**
     * This is built once by the constructor. Most setters write both the field and this component,
     * so the two stay in step only while it is non-null.
     */
    private Masthead masthead = null;

    /** 
     * Default constructor.
     */
    public ConsoleMastheadBean() {
        LogUtil.info("Instatiation ConsoleMastheadBean");

        // Product name image and resource bundle
        imageInfo = ConsoleUtil.getProductNameImage("primary");
        baseName = ConsoleUtil.getBaseName();
        // This falls back to the built-in bundle when ConsoleUtil supplies no base name.
        if (baseName == null ) {
            baseName = DEFAULT_BASENAME;;
        }

        // Now setup some stuff
        FacesContext context = FacesContext.getCurrentInstance();
        ApplicationFactory afactory = (ApplicationFactory)FactoryFinder.getFactory(FactoryFinder.APPLICATION_FACTORY);
        Application application = afactory.getApplication();

        // Tooltips
        setTooltips();

        // The JSPFile
        versionJSPFile = new StringBuffer().append("/").append(ConsoleUtil.getAppContext()).append("/faces").append(DEFAULT_DISPLAY_URL).toString(); 


        // Console hyperlink
        consoleHyperlink = new Hyperlink();
        // An immediate action runs during the Apply Request Values phase. It therefore skips
        // validation of the rest of the page's inputs.
        consoleHyperlink.setImmediate(true);
        consoleHyperlink.setToolTip(consoleTooltipValue);
        // The "_top" target loads the result into the whole browser window rather than into a
        // frame.
        consoleHyperlink.setTarget(TOP_TARGET);

        // Logout hyperlink
        logoutHyperlink = new Hyperlink();
        logoutHyperlink.setImmediate(true);
        logoutHyperlink.setToolTip(logoutTooltipValue);
        logoutHyperlink.setTarget(TOP_TARGET);
        String logoutMessage = 
            ThemeUtilities.getTheme(context).getMessage("masthead.logoutMessage");
        StringBuffer logoutMsg =  new StringBuffer();
        // The theme message is placed between single quotes without escaping, so it must not
        // contain a single quote. If the user cancels the confirm dialog, returning false stops
        // the link from firing.
        logoutMsg.append("if (!confirm('");
        logoutMsg.append(logoutMessage).append("')) return false;");
        logoutHyperlink.setOnClick(logoutMsg.toString());

        // Version hyperlink
        versionHyperlink = new Hyperlink();
        versionHyperlink.setImmediate(true);
        // The onclick string is built once, from the current file, target and size. The setters
        // for those values rebuild it, since a change to a field alone does not reach the link.
        versionHyperlink.setOnClick(getVersionOnClick());
        versionHyperlink.setToolTip(versionTooltipValue);

        // The others
        this.alarmCounts = null;
        // These repeat the field initial values so that createMastheadBean sees a known state.
        // Only the product image fields are changed after this point.
        this.brandImageDescription = "";
        this.brandImageURL = null;
        this.brandImageHeight = 35;
        this.brandImageWidth = 285;
        this.corporateImageDescription = "";
        this.corporateImageURL = null;
        this.corporateImageHeight = 35;
        this.corporateImageWidth = 285;
        this.dateTime = false;
        this.jobCount = 0;
        // The app context doubles as the product image's description text.
        this.productImageDescription = ConsoleUtil.getAppContext();
        // This fallback height of 35 overrides the field's initial 40. It is what the masthead
        // gets when imageInfo is null or its height entry is not a number.
        this.productImageHeight = 35;
        this.productImageWidth = 285;
        // When non-null, imageInfo is read as URL, height and width at indexes 0, 1 and 2, so it
        // needs at least three entries.
        if (imageInfo != null) {
            productImageURL = imageInfo[0];
            try {
                // A non-numeric height keeps the fallback of 35 instead of failing construction.
                productImageHeight = Integer.parseInt(imageInfo[1]);
            } catch (NumberFormatException e) {
             }
            try {
                // A non-numeric width keeps the fallback of 285 instead of failing construction.
                productImageWidth = Integer.parseInt(imageInfo[2]);
            } catch (NumberFormatException e) { 
            }
        }

        // productImageURL
        if (productImageURL == null)
            productImageURL = "";
        
        // ServerInfo
        try {
            // If the local host name cannot be resolved, "localhost" is shown instead.
            this.serverInfo = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException uhe) {
            this.serverInfo = "localhost";
        }

        // UserInfo
        this.userInfo = ConsoleUtil.getUserInfo();

        // Create a bean equivalent to add to the page as a new
        // component...
        createMastheadBean();
        LogUtil.info("Done instantiating ConsoleMastheadBean");
    }

    public Masthead getMasthead() {
	return this.masthead;
    }

    public void setMasthead(Masthead masthead) {
	this.masthead = masthead;
    }

    // Console hyperlink clicked
    public String consoleClicked() {
	// The returned string is used as the JSF navigation outcome.
	return ConsoleUtil.consoleClicked();
    }

    // Logout hyperlink clicked
    public String logoutClicked() {
	LogUtil.info("LOGOUT...");
	// The returned string is used as the JSF navigation outcome.
	return ConsoleUtil.logoutClicked();
    }
    
    // Logout hyperlink
    public Hyperlink getLogoutHyperLink() {
	LogUtil.info("LOGOUT...");
	return this.logoutHyperlink;
    }
    
    // Logout hyperlink
    public void setLogoutHyperLink(Hyperlink logoutHyperlink) {
	this.logoutHyperlink = logoutHyperlink;
    }

    // Console hyperlink
    public Hyperlink getConsoleHyperLink() {
	return this.consoleHyperlink;
    }
    
    // Console hyperlink
    public void setConsoleHyperLink(Hyperlink consoleHyperlink) {
	this.consoleHyperlink = consoleHyperlink;
    }

    // Version hyperlink
    public Hyperlink getVersionHyperLink() {
	return this.versionHyperlink;
    }
    
    // Version hyperlink
    public void setVersionHyperLink(Hyperlink versionHyperlink) {
	this.versionHyperlink = versionHyperlink;
    }

    // Version hyperlink clicked
    public String versionClicked() {
	// The version window is opened client-side by the onclick script. This action only supplies a
	// fixed non-null outcome.
	return " ";
    }

    // Resource bundle base name.
    public String getBundle() {
	return this.baseName;
    }
    
    public void setBundle(String baseName) {
	this.baseName = baseName;
        // This recomputes only the stored tooltip values. The hyperlinks keep their current
        // tooltips until the matching set*Tooltip call pushes a value again.
        setTooltips();
    }

    // Users bundleJar
    public String getBundleJar() {
	return this.bundleJar;
    }
    
    public void setBundleJar(String bundleJar) {
	this.bundleJar = bundleJar;
    }

    // The following have accesors/modifiers...

    /**
     * The array of ints for the alarm counts. 
     * @return alarmCounts An array of ints representing the alrm counts
     */
    public int[] getAlarmCounts() {
        return alarmCounts;
    }
    
    /**
     * Set the alarm attribute. 
     * @param alarmCounts This can be null, bad for display.
     */
    public void setAlarmCounts(int[] alarmCounts) {
        this.alarmCounts = alarmCounts;
        // Null is forwarded as is.
        masthead.setAlarmCounts(alarmCounts);
    }

    /**
     * Get the image description attribute.
     * @return brandImageDescription A String of the description of the image.
     */
    public String getBrandImageDescription() {
        return brandImageDescription;
    }
    
    /**
     * Set the image description attribute.
     * @param brandImageDescription A String describing the image.
     */
    public void setBrandImageDescription(String brandImageDescription) {
        this.brandImageDescription = brandImageDescription;
        masthead.setBrandImageDescription(this.brandImageDescription);
    }

    /**
     * The image URL.
     * @return brandImageURL A String for the URL for the picture.
     */
    public String getBrandImageURL() {
        return brandImageURL;
    }
    
    /**
     * Set the image URL.
     * @param brandImageURL A String for the URL.
     */
    public void setBrandImageURL(String brandImageURL) {
        this.brandImageURL = brandImageURL;
        masthead.setBrandImageURL(this.brandImageURL);
    }
    
    /**
     * The image height.
     * @return brandImageHeight The integer height of the brand image.
     */
    public int getBrandImageHeight() {
        return brandImageHeight;
    }
    
    /**
     * Set the image height.
     * @param brandImageHeight The integer height, in pixels, of the brand image.
     */
    public void setBrandImageHeight(int brandImageHeight) {
        this.brandImageHeight = brandImageHeight;
        masthead.setBrandImageHeight(this.brandImageHeight);
    }
    
    /**
     * The image width,
     * @return brandImageWidth AN integer representing the image width, in pixels.
     */
    public int getBrandImageWidth() {
        return brandImageWidth;
    }
    
    /**
     * Set the brand image width.
     * @param brandImageWidth AN integer representing the image width, in pixels.
     */
    public void setBrandImageWidth(int brandImageWidth) {
        this.brandImageWidth = brandImageWidth;
        masthead.setBrandImageWidth(this.brandImageWidth);
    }
        
    /**
     * The description.
     * @return corporateImageDescription A String to use as the corp description
     */
    public String getCorporateImageDescription() {
        return corporateImageDescription;
    }
    
    /**
     * Set the corp description.
     * @param corporateImageDescription A String to use as the corp description
     */
    public void setCorporateImageDescription(String corporateImageDescription) {
        this.corporateImageDescription = corporateImageDescription;
        masthead.setCorporateImageDescription(this.corporateImageDescription);
    }
    
    /**
     * The corp brand image height.
     * @return corporateImageHeight An integer representing the image height, in pixels.
     */
    public int getCorporateImageHeight() {
        return corporateImageHeight;
    }
    
    /**
     * Set the corp brand image height.
     * @param corporateImageHeight An integer representing the image height, in pixels.
     */
    public void setCorporateImageHeight(int corporateImageHeight) {
        this.corporateImageHeight = corporateImageHeight;
        masthead.setCorporateImageHeight(this.corporateImageHeight);
    }
    
    /**
     * The image URL.
     * @return corporateImageURL A String representing the image URL.
     */
    public String getCorporateImageURL() {
        return corporateImageURL;
    }
    
    /**
     * Set the image URL.
     * @param corporateImageURL A String representing the image URL.
     */
    public void setCorporateImageURL(String corporateImageURL) {
        this.corporateImageURL = corporateImageURL;
        masthead.setCorporateImageURL(this.corporateImageURL);
    }
    
    /**
     * The corp image width.
     * @return corporateImageWidth An integer representing the corp image width, in pixels.
     */
    public int getCorporateImageWidth() {
        return corporateImageWidth;
    }

    /**
     * Set corp image width.
     * @param corporateImageWidth An integer representing the corp image width, in pixels.
     */
    public void setCorporateImageWidth(int corporateImageWidth) {
        this.corporateImageWidth = corporateImageWidth;
        masthead.setCorporateImageWidth(this.corporateImageWidth);
    }

    /**
     * The dateTime.
     * @return boolean The dateTime attribute on the Masthead.
     */
    public boolean isDateTime() {
        return dateTime;
    }

    /**
     * Set the datetime on masthead.
     * @param dateTime Whether the masthead shows the date and time.
     */
    public void setDateTime(boolean dateTime) {
        this.dateTime = dateTime;
        masthead.setDateTime(this.dateTime);
    }
    
    /**
     * The job counts.
     * @return jobCount An integer value indicating the number of jobs being run.
     */
    public int getJobCount() {
        return jobCount;
    }
    
    /**
     * Set the job count.
     * @param jobCount An integer value indicating the number of jobs being run.
     */
    public void setJobCount(int jobCount) {
        this.jobCount = jobCount;
        // Zero and negative counts are stored but not forwarded, so the masthead keeps whatever
        // count it had before.
        if (this.jobCount > 0) 
            masthead.setJobCount(this.jobCount);
    }

    /**
     * The notification msg.
     * @return notificationMsg The notification message.
     */
    public String getNotificationMsg() {
        return notificationMsg;
    }
    
    /**
     * Set the notification msg.
     * @param notificationMsg The notification message.
     */
    public void setNotificationMsg(String notificationMsg) {
        // A null message is ignored entirely and the stored message stays as it was. A blank
        // message is stored but not forwarded, so the masthead keeps its previous message.
        if (notificationMsg != null) {
            this.notificationMsg = notificationMsg;
            if (this.notificationMsg.trim().length() > 0) {
                masthead.setNotificationMsg(this.notificationMsg);
            }
        }
    }

    /**
     * The product name image.
     * @return productImageDescription A String value naming the product.
     */
    public String getProductImageDescription() {
        return productImageDescription;
    }
    
    /**
     * Set the product name image.
     * @param productImageDescription A String value naming the product.
     */
    public void setProductImageDescription(String productImageDescription) {
        this.productImageDescription = productImageDescription;
        masthead.setProductImageDescription(this.productImageDescription);
    }
    
    /**
     * The product image.
     * @return productImageURL A String value representing the product URL.
     */
    public String getProductImageURL() {
        return productImageURL;
    }
    
    /**
     * Set the product image.
     * @param productImageURL A String value representing the product URL.
     */
    public void setProductImageURL(String productImageURL) {
        this.productImageURL = productImageURL;
        masthead.setProductImageURL(this.productImageURL);
    }

    /**
     * The product image height.
     * @return productImageHeight An integer value reprenting the height in pixels.
     */
    public int getProductImageHeight() {
        return productImageHeight;
    }
    
    /**
     * Set the product image height.
     * @param productImageHeight An integer value reprenting the height in pixels.
     */
    public void setProductImageHeight(int productImageHeight) {
        this.productImageHeight = productImageHeight;
        masthead.setProductImageHeight(this.productImageHeight);
    }
    
    /**
     * The product image width.
     * @return productImageWidth An interger value representing the width in pixels.
     */
    public int getProductImageWidth() {
        return productImageWidth;
    }

    /**
     * Set the product image width.
     * @param productImageWidth An interger value representing the width in pixels.
     */
    public void setProductImageWidth(int productImageWidth) {
        this.productImageWidth = productImageWidth;
        masthead.setProductImageWidth(this.productImageWidth);
    }
        
    /**
     * Are we a secondary masthead.
     * @return <code>true</code> if we are a secondary masthead, <code>false</code> otherwise
     */
    public boolean isSecondary() {
        return secondary;
    }
    
    /**
     * Are we a secondary.
     * @param secondary <code>true</code> if masthead is secondary, <code>false</code> if no.
     */
    public void setSecondary(boolean secondary) {
        this.secondary = secondary;
        masthead.setSecondary(this.secondary);
    }
    
    /**
     * The server info.
     * @return serverInfo The host we are running on.
     */
    public String getServerInfo() {
        return serverInfo;
    }
    
    /**
     * Set the server info.
     * @param serverInfo The host we are running on.
     */
    public void setServerInfo(String serverInfo) {
        this.serverInfo = serverInfo;
        masthead.setServerInfo(this.serverInfo);
    }
    
    /**
     * The server info label.
     * @return serverInfoLabel A label to indicate the server.
     */
    public String getServerInfoLabel() {
        return serverInfoLabel;
    }
    
    /**
     * Set the server info.
     * @param serverInfoLabel A label to indicate the server.
     */
    public void setServerInfoLabel(String serverInfoLabel) {
        this.serverInfoLabel = serverInfoLabel;
        masthead.setServerInfoLabel(this.serverInfoLabel);
    }

    /**
     * Style info.
     * @return style A CSS style identifier.
     */
    public String getStyle() {
        return style;
    }
    
    /**
     * Set the CSS style value.
     * @param style A CSS style identifier.
     */
    public void setStyle(String style) {
        this.style = style;
        masthead.setStyle(style);
    }

    /**
     * Style class info.
     * @return styleClass A CSS style class.
     */
    public String getStyleClass() {
        return styleClass;
    }  
    
    /**
     * Set the CSS style class value.
     * @param styleClass A CSS style class.
     */
    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
        masthead.setStyleClass(styleClass);
    }
    
    /**
     * User Information.
     * @return userInfo Who is logged in.
     */
    public String getUserInfo() {
        return userInfo;
    }
    
    /**
     * Set the user info.
     * @param userInfo Who is logged in.
     */
    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
        masthead.setUserInfo(this.userInfo);
    }

    /**
     * User information label.
     * @return userInfoLabel A label to indicate the user.
     */
    public String getUserInfoLabel() {
        return userInfoLabel;
    }
    
    /**
     * Set the user info label.
     * @param userInfoLabel A label to indicate the user.
     */
    public void setUserInfoLabel(String userInfoLabel) {
        this.userInfoLabel = userInfoLabel;
        masthead.setUserInfoLabel(this.userInfoLabel);
    }

    /**
     * Utility hyperlinks.
     * @return utilities The utility hyperlinks.
     */
    public Hyperlink[] getUtilities() {
        return utilities;
    }  
    
    /**
     * Set the utility hyperlinks.
     * @param utilities The utility hyperlinks.
     */
    public void setUtilities(Hyperlink[] utilities) {
        // The utilities are only stored. Unlike most setters here, they are not passed to the
        // masthead.
        this.utilities = utilities;
    }

    /**
     * Logout tooltip.
     * @return logoutTooltip A tooltip for help
     */
    public String getLogoutTooltip() {
        return logoutTooltip;
    }  
    
    /**
     * Set the logout tooltip.
     * @param logoutTooltip A tooltip for help
     */
    public void setLogoutTooltip(String logoutTooltip) {
    	if (logoutTooltip != null) {
	        this.logoutTooltip = logoutTooltip;
	        // Unlike setTooltips, this looks the key up only in baseName, with no fallback to the
	        // default bundle. A null key keeps the previous key and value, but the hyperlink is
	        // still updated with that previous value.
	        this.logoutTooltipValue = ConsoleUtil.getMessage(baseName, logoutTooltip); 
	    }
        this.logoutHyperlink.setToolTip(this.logoutTooltipValue);
    }

    /**
     * Console tooltip.
     * @return consoleTooltip A tooltip for help
     */
    public String getConsoleTooltip() {
        return consoleTooltip;
    }  
    
    /**
     * Set the console tooltip.
     * @param consoleTooltip A tooltip for help
     */
    public void setConsoleTooltip(String consoleTooltip) {
    	if (consoleTooltip != null) {
	        this.consoleTooltip = consoleTooltip;
	        // This looks the key up only in baseName, with no fallback to the default bundle. A
	        // null key leaves the stored key and value unchanged.
	        this.consoleTooltipValue = ConsoleUtil.getMessage(baseName, consoleTooltip); 
	    }
        this.consoleHyperlink.setToolTip(this.consoleTooltipValue);
    }

    /**
     * Version tooltip.
     * @return versionTooltip A tooltip for the version link
     */
    public String getVersionTooltip() {
        return versionTooltip;
    }  
    
    /**
     * Set the version tooltip.
     * @param versionTooltip A tooltip for the version link
     */
    public void setVersionTooltip(String versionTooltip) {
    	if (versionTooltip != null) {
	        this.versionTooltip = versionTooltip;
	        // This looks the key up only in baseName, with no fallback to the default bundle. A
	        // null key leaves the stored key and value unchanged.
	        this.versionTooltipValue = ConsoleUtil.getMessage(baseName, versionTooltip); 
	    }
        this.versionHyperlink.setToolTip(this.versionTooltipValue);
    }

    /**
     * Version window width
     * @return versionWindowWidth Version window width
     */
    public int getVersionWindowWidth() {
        return versionWindowWidth;
    }
  
    /**
     * Set the version window width
     * @param versionWindowWidth Version window width
     */
    public void setVersionWindowWidth(int versionWindowWidth) {
        this.versionWindowWidth = versionWindowWidth;
        // The width is baked into the onclick string, so the script must be rebuilt for the change
        // to take effect.
        this.versionHyperlink.setOnClick(getVersionOnClick());
    }

    /**
     * Version window height
     * @return versionWindowHeight Version window Height
     */
    public int getVersionWindowHeight() {
        return versionWindowHeight;
    }
  
    /**
     * Set the version window height
     * @param versionWindowHeight Version window Height
     */
    public void setVersionWindowHeight(int versionWindowHeight) {
        this.versionWindowHeight = versionWindowHeight;
        // The height is baked into the onclick string, so the script must be rebuilt for the
        // change to take effect.
        this.versionHyperlink.setOnClick(getVersionOnClick());
    } 

    /**
     * Version JSP file
     * @return versionJSPFile Version JSP file
     */
    public String getVersionJSPFile() {
        return versionJSPFile;
    }
  
    /**
     * Set the version JSP file
     * @param versionJSPFile Version JSP file
     */
    public void setVersionJSPFile(String versionJSPFile) {
        this.versionJSPFile = versionJSPFile;
        // The file path is baked into the onclick string, so the script must be rebuilt for the
        // change to take effect.
        this.versionHyperlink.setOnClick(getVersionOnClick());
    }

    /**
     * Version target
     * @return versionTarget Version target
     */
    public String getVersionTarget() {
        return versionTarget;
    }
  
    /**
     * Set the version target
     * @param versionTarget Version target
     */
    public void setVersionTarget(String versionTarget) {
        this.versionTarget = versionTarget;
        // The window name is baked into the onclick string, so the script must be rebuilt for the
        // change to take effect.
        this.versionHyperlink.setOnClick(getVersionOnClick());
    }

    /**
     * Help target
     * @return helpTarget Help target
     */
    public String getHelpTarget() {
        return helpTarget;
    }
  
    /**
     * Set the help target
     * @param helpTarget Help target
     */
    public void setHelpTarget(String helpTarget) {
        this.helpTarget = helpTarget;
    }

    /**
     * JavaScript that opens the version window.
     */
    public String getVersionOnClick() {
        // This builds the script that opens the version page in a named window. With the defaults
        // it yields "javascript: var versionWin =
        // window.open('<jsp>','com_sun_web_console_versionWindow', 'scrollbars,
        // resizable,width=650,height=500'); versionWin.focus(); return false;". The trailing
        // "return false" keeps the browser from following the link itself.
        StringBuffer versionOnClick = new StringBuffer();
        versionOnClick .append("javascript: var versionWin = window.open('");
        versionOnClick .append(getVersionJSPFile()).append("','");
        versionOnClick .append(this.versionTarget).append("', ");
        versionOnClick .append("'scrollbars, resizable,width=");
        versionOnClick .append(this.versionWindowWidth).append(",height=");
        versionOnClick .append(this.versionWindowHeight).append("'); ");
        versionOnClick .append("versionWin.focus(); return false;");
        return versionOnClick.toString();
    } 

    /**
     * Help tooltip.
     * @return helpTooltip A tooltip for help
     */
    public String getHelpTooltip() {
        return helpTooltip;
    }  
    
    /**
     * Set the help tooltip.
     * @param helpTooltip A tooltip for help
     */
    public void setHelpTooltip(String helpTooltip) {
    	if (helpTooltip != null) {
	        this.helpTooltip = helpTooltip;
	        // The help tooltip is only stored here. No hyperlink in this class carries it, so
	        // nothing else is updated.
	        this.helpTooltipValue = ConsoleUtil.getMessage(baseName, helpTooltip); 
	    }
    }
    
    /**
     * User role rendering.
     * @return showUserRole Render the user role label inside the Masthead.
     */
    public boolean getShowUserRole() {
        return showUserRole;
    }
    
    /**
     * Set User role label rending.
     * @param showUserRole Render the user role label inside the Masthead.
     */
    public void setShowUserRole(boolean showUserRole) {
        this.showUserRole = showUserRole;
        // Hiding clears the user info and label on the masthead only. Passing true later does not
        // restore them, so setUserInfo and setUserInfoLabel must be called again.
        if (!this.showUserRole) {
            masthead.setUserInfo(null);
            masthead.setUserInfoLabel(null);
        }
   }

    /**
     * Server info rendering.
     * @return showServer Render the server info inside the Masthead.
     */
    public boolean getShowServer() {
        return showServer;
    }
    
    /**
     * Set server info rending.
     * @param showServer Render the server info inside the Masthead.
     */
    public void setShowServer(boolean showServer) {
        this.showServer = showServer;
        // Hiding clears the server info and label on the masthead only. Passing true later does
        // not restore them, so setServerInfo and setServerInfoLabel must be called again.
        if (!this.showServer) {
            masthead.setServerInfoLabel(null);
            masthead.setServerInfo(null);
        }
   }

    /**
     * Help link rendering.
     * @return showHelp Render the help link inside the Masthead.
     */
    public boolean getShowHelp() {
        return showHelp;
    }
    
    /**
     * Set help link rending.
     * @param showHelp Render the help link inside the Masthead.
     */
    public void setshowHelp(boolean showHelp) {
        this.showHelp = showHelp;
        try {
        	// Removing the "helpLink" facet is not undone by passing true later. Any exception
        	// during removal is ignored, so the flag still changes.
        	if (!this.showHelp)
            	masthead.getFacets().remove("helpLink");
        } catch (Exception e) {
        }
   }

    /**
     * Helper to create the MastHead bean... </p>
     */
    private void createMastheadBean() {
	LogUtil.info("Creating new Masthead component...");
	try {
	    masthead = new Masthead();
	    masthead.setAlarmCounts(alarmCounts);
	    // Brand and corporate images are passed to the masthead only when their URL is set. The
	    // constructor leaves both URLs null, so only the setters can show these images.
	    if (brandImageURL != null) {
	    	masthead.setBrandImageDescription(brandImageDescription);
	    	masthead.setBrandImageHeight(brandImageHeight);
	    	masthead.setBrandImageURL(brandImageURL);
	    	masthead.setBrandImageWidth(brandImageWidth);
	    }
	    if (corporateImageURL != null) {
	    	masthead.setCorporateImageDescription(corporateImageDescription);
	    	masthead.setCorporateImageHeight(corporateImageHeight);
	    	masthead.setCorporateImageURL(corporateImageURL);
	    	masthead.setCorporateImageWidth(corporateImageWidth);
	    }
	    masthead.setDateTime(dateTime);
	    masthead.setProductImageDescription(productImageDescription);
	    masthead.setProductImageHeight(productImageHeight);
	    masthead.setProductImageURL(productImageURL);
	    masthead.setProductImageWidth(productImageWidth);
	    masthead.setSecondary(secondary);
	    masthead.setServerInfo(serverInfo);
	    masthead.setServerInfoLabel(serverInfoLabel);
	    masthead.setStyle(style);
	    masthead.setStyleClass(styleClass);
	    masthead.setUserInfo(userInfo);
	    masthead.setUserInfoLabel(userInfoLabel);

	    // Setup hyperlinks
	    ApplicationFactory afactory = (ApplicationFactory)FactoryFinder.getFactory(FactoryFinder.APPLICATION_FACTORY);
	    Application application = afactory.getApplication();

	    // Deal with Links
	    MethodBinding action = 
		    application.createMethodBinding(
			    "#{mastheadBean.consoleClicked}", 
			    null);
	    if (consoleHyperlink != null) {
	    	consoleHyperlink.setAction(action);
	    	// The hyperlinks are attached as facets under fixed names. setshowHelp removes
	    	// "helpLink" by the same kind of name.
	    	masthead.getFacets().put("consoleLink", consoleHyperlink);
	    }
	    action = 
		    application.createMethodBinding(
			    "#{mastheadBean.versionClicked}", 
			    null);
	    if (versionHyperlink != null) {
	    	versionHyperlink.setAction(action);
	    	masthead.getFacets().put("versionLink", versionHyperlink);
	    }
	    action = 
		    application.createMethodBinding(
			    "#{mastheadBean.logoutClicked}", 
			    null);
	    if (logoutHyperlink != null) {
	    	logoutHyperlink.setAction(action);
	    	masthead.getFacets().put("logoutLink", logoutHyperlink);
	    }

	    LogUtil.info("Done creating new Masthead component...");
	} catch (Exception ex) {
	    LogUtil.severe(ex.getMessage());
	    masthead = null;
	}
    }

    /**
     * This fills the four tooltip values from the current keys and baseName. The constructor calls
     * it before any hyperlink exists, so the values are ready when each link is built.
     */
    private void setTooltips() {
    	// Read RB tooltips, falling back to the default bundle
        consoleTooltipValue = ConsoleUtil.getMessage(baseName, consoleTooltip); 
        // A value equal to its key is treated as a lookup miss, so the key is looked up again in
        // the default bundle. Only the first lookup uses baseName, which means a custom bundle
        // needs only the keys it overrides.
        if (consoleTooltipValue.equals(consoleTooltip)) {
            consoleTooltipValue = 
                ConsoleUtil.getMessage(DEFAULT_BASENAME, consoleTooltip);
	}
        versionTooltipValue = ConsoleUtil.getMessage(baseName, versionTooltip); 
        if (versionTooltipValue.equals(versionTooltip)) {
            versionTooltipValue = 
                ConsoleUtil.getMessage(DEFAULT_BASENAME, versionTooltip);
	}
        helpTooltipValue = ConsoleUtil.getMessage(baseName, helpTooltip); 
        if (helpTooltipValue.equals(helpTooltip)) {
            helpTooltipValue = 
                ConsoleUtil.getMessage(DEFAULT_BASENAME, helpTooltip);
	}
        logoutTooltipValue = ConsoleUtil.getMessage(baseName, logoutTooltip); 
        if (logoutTooltipValue.equals(logoutTooltip)) {
            logoutTooltipValue = 
                ConsoleUtil.getMessage(DEFAULT_BASENAME, logoutTooltip);
	}
        
    }
}

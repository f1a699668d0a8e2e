package com.sun.management.services.registration;

/**
 * Class ManagementApp presents information needed for the Management
 * Registration Service to configure a management application.
 */

public class ManagementApp implements AppDescriptorElement {
    //
    // Instance members of element ManagementApp
    //

    private Name            name = null ;
    /**
     * Required: validate rejects a null or empty pluginName.
     */
    private String          pluginName = null ;
    /**
     * Icon, shortDescription and description are optional, but validate checks each one that is
     * present.
     */
    private Icon            icon = null ;
    private ShortDescription    shortDescription = null ;
    private Description     description = null ;
    /**
     * The three product names are optional and never validated. The constructor without product
     * names leaves them null.
     */
    private String          primaryProductName = null ;
    private String          secondaryProductName = null ;
    private String          versionProductName = null ;
    /**
     * Help and masthead are optional and never validated. toString leaves them out entirely when
     * null.
     */
    private Help            help = null ;
    private Masthead        masthead = null ;

    // Instance members of attributes of ManagementApp
 
    private String          version = null ;
    /**
     * Category, packageName, bundle and bundleJar are required, as is version: validate rejects
     * null or an empty string for each.
     */
    private String          category = null ;
    private String          packageName = null ;
    private String          bundle = null ;
    private String          bundleJar = null ;

    /**
     * nativeDir is set only through setNativeDir. No constructor takes it and validate does not
     * check it, so it may stay null even on an object that passes validation.
     */
    private String          nativeDir = null ;

    /**
     * Public no-argument constructor.
     */
    public ManagementApp() {
          super();
    }
    
    /**
     * Constructor for ManagementApp without product names.
     *
     * @param name The "name" element in appDescriptor.xml.
     * @param pluginName The "pluginName" element in appDescriptor.xml.
     * @param icon The "icon" element in appDescriptor.xml.
     * @param shortDescription The "shortDescription" element in
     * appDescriptor.xml.
     * @param description The "description" element in appDescriptor.xml.
     * @param masthead The "masthead" element in appDescriptor.xml.
     * @param help The "help" element in appDescriptor.xml.
     * @param version The "version" attribute in appDescriptor.xml.
     * @param category The "category" attribute in appDescriptor.xml.
     * @param _package The "package" attribute in appDescriptor.xml.
     * @param bundle The "bundle" attribute in appDescriptor.xml.
     * @param bundleJar The "bundleJar" attribute in appDescriptor.xml.
     */
    public ManagementApp(Name name, String pluginName,
			 Icon icon, ShortDescription shortDescription,
			 Description description, Masthead masthead, 
			 Help help, 
			 String version, String category,
			 String _package, String bundle, String bundleJar) {
	// Passes null for primaryProductName, secondaryProductName and versionProductName, so toString
	// shows "(null)" for each of them.
	this(name, pluginName, icon, shortDescription, description, 
	     null, null, null, masthead, help, version, category, _package,
	     bundle, bundleJar);
    }

    /**
     * Constructor for ManagementApp with product names.
     *
     * @param name The "name" element in appDescriptor.xml.
     * @param pluginName The "pluginName" element in appDescriptor.xml.
     * @param icon The "icon" element in appDescriptor.xml.
     * @param shortDescription The "shortDescription" element in
     * appDescriptor.xml.
     * @param description The "description" element in appDescriptor.xml.
     * @param primaryProductName The "primaryProductName" element in
     * appDescriptor.xml.
     * @param secondaryProductName The "secondaryProductName" element in
     * appDescriptor.xml.
     * @param versionProductName The "versionProductName" element in
     * appDescriptor.xml.
     * @param masthead The "masthead" element in appDescriptor.xml.
     * @param help The "help" element in appDescriptor.xml.
     * @param version The "version" attribute in appDescriptor.xml.
     * @param category The "category" attribute in appDescriptor.xml.
     * @param _package The "package" attribute in appDescriptor.xml.
     * @param bundle The "bundle" attribute in appDescriptor.xml.
     * @param bundleJar The "bundleJar" attribute in appDescriptor.xml.
     */
    public ManagementApp(Name name, String pluginName,
     			 Icon icon, ShortDescription shortDescription,
			 Description description, String primaryProductName,
			 String secondaryProductName, String versionProductName,
     			 Masthead masthead, Help help, String version,
			 String category, String _package, String bundle,
			 String bundleJar) {
        // No checks are made here. Call validate before relying on required fields, since any
        // argument may be null.
        this.name = name;
        this.pluginName = pluginName;
        this.icon = icon;
        this.shortDescription = shortDescription;
        this.description = description;
        this.primaryProductName = primaryProductName;
        this.secondaryProductName = secondaryProductName;
        this.versionProductName = versionProductName;
        this.help = help;
        this.masthead = masthead;
        this.version = version;
        this.category = category;
        // "package" is a Java keyword, so the parameter is named _package and the field
        // packageName. The accessors keep the attribute name (getPackage/setPackage).
        this.packageName = _package;
        this.bundle = bundle;
        this.bundleJar = bundleJar;
    }

    /**
     * @return The "name" element in appDescriptor.xml.
     */
    public Name getName() {
        return name;
    }
    /**
     * Sets the "name" element in appDescriptor.xml.
     */
    public void setName(Name name) {
        this.name = name;
    }

    /**
     * @return The "pluginName" element in appDescriptor.xml.
     */
    public String getPluginName() {
        return pluginName;
    }

    /**
     * Sets the "pluginName" element in appDescriptor.xml.
     */
    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    /**
     * @return The "icon" element in appDescriptor.xml.
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * Sets the "icon" element in appDescriptor.xml.
     */
    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    /**
     * @return The "shortDescription" element in appDescriptor.xml.
     */
    public ShortDescription getShortDescription() {
        return shortDescription;
    }

    /**
     * Sets the "shortDescription" element in appDescriptor.xml.
     */
    public void setShortDescription(ShortDescription shortDescription) {
        this.shortDescription = shortDescription;
    }

    /**
     * @return The "description" element in appDescriptor.xml.
     */
    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    /**
     * @return The "primaryProductName" element in appDescriptor.xml.
     */
    public String getPrimaryProductName() {
	return primaryProductName;
    }
    /**
     * Sets the "primaryProductName" element in appDescriptor.xml.
     */
    public void setPrimaryProductName(String primaryProductName) {
	this.primaryProductName = primaryProductName;
    }

    /**
     * @return The "secondaryProductName" element in appDescriptor.xml.
     */
    public String getSecondaryProductName() {
	return secondaryProductName;
    }
    /**
     * Sets the "secondaryProductName" element in appDescriptor.xml.
     */
    public void setSecondaryProductName(String secondaryProductName) {
	this.secondaryProductName = secondaryProductName;
    }

    /**
     * @return The "versionProductName" element in appDescriptor.xml.
     */
    public String getVersionProductName() {
	return versionProductName;
    }
    /**
     * Sets the "versionProductName" element in appDescriptor.xml.
     */
    public void setVersionProductName(String versionProductName) {
	this.versionProductName = versionProductName;
    }

    /**
     * @return The "masthead" element in appDescriptor.xml.
     */
    public Masthead getMasthead() {
        return masthead;
    }

    /**
     * Sets the "masthead" element in appDescriptor.xml.
     */
    public void setMasthead(Masthead masthead) {
        this.masthead = masthead;
    }

    /**
     * @return The "help" element in appDescriptor.xml.
     */
    public Help getHelp() {
        return help;
    }

    /**
     * Sets the "help" element in appDescriptor.xml.
     */
    public void setHelp(Help help) {
        this.help = help;
    }


    /**
     * @return the "version" attribute of the "managementApp" element
     * in appDescriptor.xml.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the "version" attribute in appDescriptor.xml.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return The "category" attribute in appDescriptor.xml.
     */
    public String getCategory() {
        return category;
    }

    /**
     * Sets the "category" attribute in appDescriptor.xml.
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * @return The "package" attribute in appDescriptor.xml.
     */
    public String getPackage() {
        return packageName;
    }

    /**
     * Sets the "package" attribute in appDescriptor.xml.
     */
    public void setPackage(String packageName) {
        this.packageName = packageName;
    }


    /**
     * @return The "bundle" attribute in appDescriptor.xml.
     */
    public String getBundle()  {
        return bundle;
    }

    /**
     * Sets the "bundle" attribute in appDescriptor.xml.
     */
    public void setBundle(String bundle) {
        this.bundle = bundle;
    }


    /**
     * @return The "bundleJar" attribute in appDescriptor.xml.
     */
    public String getBundleJar()  {
	return bundleJar;
    }
    public void setBundleJar(String bundleJar) {
	this.bundleJar = bundleJar;
    }

    
    /**
     * @return The "nativeDir" attribute in appDescriptor.xml.
     */
    public String getNativeDir() {
	return nativeDir;
    }
    /**
     * Sets the "nativeDir" attribute in appDescriptor.xml.
     */
    public void setNativeDir(String nativeDir) {
	this.nativeDir = nativeDir;
    }

    //
    // Verify if all required fields are set
    //
    public void validate() 
	throws RegistrationException {

	//
	// name
	//
	if (name == null)
	    throw new RegistrationException(
			    "ManagementApp: \"name\" element is not set.");
	else
	    name.validate();
	//
	// pluginName
	//
	if ((pluginName == null) || pluginName.equals(""))
	    throw new RegistrationException(
		    "ManagementApp: \"pluginName\" element is not set.");
	// 
	// icon
	//
	if (icon != null)
	    icon.validate();

	// 
	// shortDescription
	//
	if (shortDescription != null)
	    shortDescription.validate();

	// 
	// description
	//
	if (description != null)
	    description.validate();

	//
	// version
	//
	if ((version == null) || version.equals(""))
	    throw new RegistrationException(
	            "ManagementApp: \"version\" attribute is not set.");
	//
	// category
	//
	if ((category == null) || category.equals(""))
	    throw new RegistrationException(
		    "ManagementApp: \"category\" attribute is not set.");

	//
	// package
	//
	if ((packageName == null) || packageName.equals(""))
	    throw new RegistrationException(
		    "ManagementApp: \"packageName\" attribute is not set.");
	//
	// bundle
	// 
	if ((bundle == null) || bundle.equals(""))
	    throw new RegistrationException(
		    "ManagementApp: \"bundle\" attribute is not set.");

	//
	// bundleJar
	// 
	if ((bundleJar == null) || bundleJar.equals(""))
	    throw new RegistrationException(
		    "ManagementApp: \"bundleJar\" attribute is not set.");
    }

    /**
     * Returns a String representation of the object.
     */
    
    public String toString() {
        StringBuffer b = new StringBuffer ("\n    managementApp:\n");

	// Name and pluginName must be non-null before toString is called, as validate requires. Both
	// are dereferenced without a check and would throw NullPointerException.
	b.append(name.toString());
	b.append("\tpluginName:\t\t").
			append(pluginName.toString()).append("\n");
	// A missing optional element is printed from a default-constructed instance, so its section
	// still appears in the output.
	b.append((icon != null) ? icon.toString() : new Icon().toString()); 
	b.append((shortDescription != null) ? shortDescription.toString() : 
			new ShortDescription().toString());
	b.append((description != null) ? description.toString() : 
			new Description().toString());
	// A null product name is shown as the literal "(null)" rather than being skipped.
	b.append("\tpriProd:\t\t").
		append(primaryProductName != null ? 
			primaryProductName : "(null)").
		append("\n");
	b.append("\tsecProd:\t\t").
		append(secondaryProductName != null ? 
			secondaryProductName : "(null)").
		append("\n");
	b.append("\tverProd:\t\t").
		append(versionProductName != null ? 
			versionProductName : "(null)").
		append("\n");
	// These values are appended without null checks. StringBuffer.append(String) writes "null" for
	// a null value, so an unset nativeDir shows as "null".
	b.append("\n\tversion:\t\t").
	    append(getVersion()).append("\n").
	append("\tcategory:\t\t").
	    append(getCategory()).append("\n").
	append("\tpackage:\t\t").
	    append(getPackage()).append("\n").
	append("\tnativeDir:\t\t").
	    append(getNativeDir()).append("\n").
	append("\tbundle:\t\t\t").
	    append(getBundle()).append("\n");
	// Unlike the attributes above, bundleJar gets no line at all when null.
	if (bundleJar != null) {
	    b.append("\tbundleJar:\t\t").append(bundleJar).append("\n");
	}
	// Masthead and help are appended only when present, so they add nothing for a null value.
	if (masthead != null)
	    b.append(masthead.toString());
	if (help != null)
	    b.append(help.toString());

	return b.toString();
    }
}

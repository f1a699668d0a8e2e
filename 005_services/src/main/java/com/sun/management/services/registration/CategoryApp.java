package com.sun.management.services.registration;

import com.sun.management.services.authorization.AuthorizationService;
import com.sun.management.services.authorization.AuthorizationServiceFactory;

import java.security.Permission;

import javax.security.auth.Subject;

/**
 * The purpose of this element is to represent an application.
 */
public class CategoryApp implements CategoryElement
{
	/**
	 * The friendly name of the application
	 */
	private String appname;

	/**
	 * The description of the application
	 */
	private String appdesc;

	/**
	 * The name of the category for this application
	 */
	private String catname;

	/**
	 * The plugin name used when this application is launched
	 */
	private String plugname;

	/**
	 * The bundle name used for localization
	 */
	private String bundlename;

	/**
	 * The key name used for localized text
	 */
	private String keyname;

	/**
	 * The key description used for localized text
	 */
	private String keydesc;

	/**
	 * The key tooltip used for localized text
	 */
	private String keytip;

	/**
	 * The URL associated with this element
	 */
	private String url;

	/**
	 * The authorization service type that restricts access to this application
	 */
	private String authType;

	/**
	 * The permission needed to be granted access to this application
	 */
	private Permission authPerm;

	/**
	 * Indicates whether the name should be extracted from the resource bundle
	 */
	private boolean bNameLocalizable;

	/**
	 * Indicates whether the desc should be extracted from the resource bundle
	 */
	private boolean bDescLocalizable;

	/**
	 * The locale specific name.
	 */
	private String locname;

	/**
	 * A localized tooltip used for UI components
	 */
	private String loctip;

	/**
	 * The locale specific description.
	 */
	private String locdesc;

	/**
	 * Constructor.  This class represents an application.
	 * 
	 * @param appName The application name
	 * @param category The category name for which this application should
	 * be displayed in.
	 */
	public CategoryApp(String appName, String category)
	{
		appname = appName;
		appdesc = null;
		catname = category;
		plugname = null;
		bundlename = null;
		keyname = null;
		keydesc = null;
		keytip = null;
		url = null;
		authType = null;
		authPerm = null;
		locname = null;
		locdesc = null;
		loctip = null;
		bNameLocalizable = false;
		bDescLocalizable = false;
	}

	/**
	 * Return the name of the application.
	 * 
	 * @return The name of the element
	 */
	public String getName()
	{
		return appname;
	}

	/**
	 * Return the localized application name.  This method will return the 
	 * standard application name if the localized name is not set. 
	 *
	 * @return The name of the application
	 */
	public String getLocalizedName()
	{
		return (locname == null) ? appname : locname;
	}

	/**
	 * Set the localized application name.  The locale specific name is
	 * already localized and no lookup in the resource bundle is necessary.
	 *
	 * @param name The locale specific name
	 */
	public void setLocalizedName(String name)
	{
		locname = name;
		return;
	}

	/**
	 * Return the localized tooltip.  This method will return null
	 * if the localized tooltip is not set. 
	 *
	 * @return The tooltip associated with the element or null if not defined
	 */
	public String getLocalizedTooltip()
	{
		return loctip;
	}

	/**
	 * Set the localized tooltip.  The locale specific tooltip is
	 * already localized and no lookup in the resource bundle is necessary.
	 *
	 * @param tooltip The locale specific tooltip
	 */
	public void setLocalizedTooltip(String tooltip)
	{
		loctip = tooltip;
		return;
	}

	/**
	 * Return the name of the category.
	 * 
	 * @return The name of the category
	 */
	public String getCategoryName()
	{
		return catname;
	}

	/**
	 * Return the register name of the element.  This name is the key
	 * to lookup localized text.
	 *
	 * @return The name of the element
	 */
	public String getNameKey()
	{
		return keyname;
	}

	/**
	 * Return the register tooltip of the element.  This tooltip is the key
	 * to lookup localized text.
	 *
	 * @return The tooltip of the element or null if not defined
	 */
	public String getTooltipKey()
	{
		return keytip;
	}

	/**
	 * Returns an array of category elements. This method will 
	 * return an empty array since an application is always the leaf 
	 * element within a category tree structure.
	 * 
	 * @return an array of category elements
	 */
	public CategoryElement[] getElements()
	{
		return new CategoryElement[0];
	}

	/**
	 * Returns an array of subcategories.  This method will 
	 * return an empty array since an application is always the leaf 
	 * element within a category tree structure.
	 * 
	 * @return an array of subcategories
	 */
	public CategoryElement[] getSubcategories()
	{
		return new CategoryElement[0];
	}

	/**
	 * Returns an array of application elements.  This method will 
	 * return an empty array since an application is always the leaf 
	 * element within a category tree structure.
	 * 
	 * @return an array of application elements
	 */
	public CategoryElement[] getApplications()
	{
		return new CategoryElement[0];
	}

	/**
	 * Indicates whether the name should be extracted from the localized
	 * resource bundle.
	 * 
	 * @return true when the name should be extracted from the resource bundle
	 */
	public boolean isNameLocalizable()
	{
		return bNameLocalizable;
	}

	/**
	 * Set a flag indicating whether this application name can be 
	 * extracted from the localized resource bundle based on a key lookup.
	 * 
	 * @param bLocalizable  true when this application name can be 
	 * extracted from the localized resource bundle based on a key lookup;
	 * else false.
	 */
	void setNameLocalizable(boolean bLocalizable)
	{
		bNameLocalizable = bLocalizable;
	}

	/**
	 * Indicates whether the description should be extracted from the 
	 * localized resource bundle.
	 * 
	 * @return true when the description should be extracted from the resource bundle
	 */
	public boolean isDescLocalizable()
	{
		return bDescLocalizable;
	}

	/**
	 * Return the bundle name used by this element.
	 * 
	 * @return The bundle name or null if not defined
	 */
	public String getBundleName()
	{
		return bundlename;
	}

	/**
	 * Return the plugin name to use for this application
	 * 
	 * @return The plugin name
	 */
	public String getPluginName()
	{
		return plugname;
	}

	/**
	 * Return the URL of the decriptor.
	 * 
	 * @return The URL of the decriptor
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * Return the description of the application
	 * 
	 * @return The description of the application
	 */
	public String getLocalizedDesc()
	{
		// Return the localized value else the default.
		return (this.locdesc == null) ? appdesc : locdesc;
	}

	/**
	 * Set a locale specific description.  The set value will be returned 
	 * during a call to getLocalizedDesc.
	 * 
	 * @param  desc The locale specific description.
	 */
	public void setLocalizedDesc(String desc)
	{
		locdesc = desc;
	}

	/**
	 * Return the key used to lookup the localized description.
	 * 
	 * @return The description key of the element
	 */
	public String getDescKey()
	{
		return keydesc;
	}

	/**
	 * Check whether the given subject may access this application.
	 * 
	 * @param subject The subject to check
	 * @return true when no authorization type is set, or the permission
	 * is granted by the authorization service
	 */
	boolean checkAccess(Subject subject)
	{
		// If the authorization type has not be specified
		//     OR
		// If it has been specified and the permission is granted
		//
		boolean bAccess = true;

		if ((authType != null) && (authType.length() > 0))
		{
			AuthorizationService as = null;
			bAccess = false;

			try
			{
				as = AuthorizationServiceFactory.getAuthorizationService(authType);
			}
			catch(Exception ex)
			{
				as = null;
			}

			if (as != null)
			{
				try
				{
					bAccess = as.checkPermission(subject, authPerm);
				}
				catch(Exception ex)
				{
					bAccess = false;
				}
			}
		}

		return bAccess;
	}

	/*
	 * Create a copy of this application.
	 *
	 * Internal use only.
	 */
	CategoryElement copy()
	{
		CategoryApp app = new CategoryApp(appname, catname);
		app.setPluginName(plugname);
		app.setBundleName(bundlename);
		app.setUrl(url);
		app.setNameKey(keyname);
		app.setNameLocalizable(bNameLocalizable);
		app.setDesc(appdesc);
		app.setDescKey(keydesc);
		app.setDescLocalizable(bDescLocalizable);
		app.setTooltipKey(keytip);
		app.setAuthType(authType);
		app.setAuthPerm(authPerm);
		return app;
	}

	/**
	 * Add this element. This method is explicitily a no op.
	 * 
	 * internal use only
	 * 
	 * @param element The element
	 */
	void addElement(CategoryElement element)
	{
	}

	/**
	 * Set the plugin name to use for this application.
	 * 
	 * @param name The plugin name used for this application
	 */
	void setPluginName(String name)
	{
		plugname = name;
	}

	/**
	 * Set the bundle name to use for this application.
	 * 
	 * @param bundle The bundle name used for this application
	 */
	void setBundleName(String bundle)
	{
		bundlename = bundle;
	}

	/**
	 * Set the URL to use for this application.
	 * 
	 * @param u The url used for this application
	 */
	void setUrl(String u)
	{
		url = u;
	}

	/**
	 * Set the key used to lookup the localized name.
	 * 
	 * @param key The key used to lookup the localized name
	 */
	void setNameKey(String key)
	{
		keyname = key;
	}

	/**
	 * Set the key used to lookup the localized description.
	 * 
	 * @param key The key used to lookup the localized description
	 */
	void setDescKey(String key)
	{
		keydesc = key;
	}

	/**
	 * Set a flag indicating whether this application description can be 
	 * extracted from the localized resource bundle based on a key lookup.
	 * 
	 * @param bLocalizable  true when this application description can be 
	 * extracted from the localized resource bundle based on a key lookup;
	 * else false.
	 */
	void setDescLocalizable(boolean bLocalizable)
	{
		bDescLocalizable = bLocalizable;
	}

	/**
	 * Set the key used to lookup the localized tooltip.
	 * 
	 * @param key The key used to lookup the localized tooltip
	 */
	void setTooltipKey(String key)
	{
		keytip = key;
	}

	/**
	 * Set the authorization service type used to restrict access to this application.
	 * 
	 * @param role The authorization service type
	 */
	void setAuthType(String role)
	{
		authType = role;
	}

	/**
	 * Set the permission used to restrict access to this application.
	 * 
	 * @param perm The permission used to restrict access to this application
	 */
	void setAuthPerm(Permission perm)
	{
		authPerm = perm;
	}

	/**
	 * Sets the description of the application.
	 * 
	 * @param desc The description of the application
	 */
	void setDesc(String desc)
	{
		this.appdesc = desc;
	}
}

package com.sun.management.services.registration;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The purpose of this class is to construct a category element.
 */
public class Category implements CategoryElement
{
	/**
	 * The category name.
	 */
	private String catname;

	/*
	 * Indicates whether this category was created as a "System Category".
	 */
	private boolean bSyscat;

	/*
	 * The locale specific name.
	 */
	private String locname;

	/*
	 * The tooltip key used for localized text.
	 */
	private String keytip;

	/*
	 * The locale specific tooltip.
	 */
	private String loctooltip;

	/*
	 * An ArrayList of children CategoryElement elements.
	 */
	private ArrayList elements;

	/*
	 * Display order number.
	 */
	private int ordernum;
	
	/*
	 * The key used to lookup localized text.
	 */
	private String keyname;

	/**
	 * Construct a new category given the category name.
	 * 
	 * @param name The category name
	 */
	Category(String name)
	{
		catname = name;
		ordernum = 0;
		bSyscat = false;
		elements = new ArrayList();
		
		// Default key name is the name with lower case and underscore delimeter.
		keyname = "category.name." + catname.replace(' ', '_').toLowerCase();
		
		// Default key tooltip is the name with lower case and underscore delimeter.
		keytip = "category.tooltip." + catname.replace(' ', '_').toLowerCase();

		locname = null;
		loctooltip = null;
	}

	/**
	 * Return the name of the category.
	 *
	 * @return The name of the category
	 */
	public String getName()
	{
		return catname;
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
	 * Return the localized category name.  This method will return the 
	 * standard category name if the localized name is not set. 
	 *
	 * @return The name of the category
	 */
	public String getLocalizedName()
	{
		return (locname == null) ? catname : locname;
	}

	/**
	 * Set the localized category name.  The locale specific name is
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
	 * Return the localized category tooltip.  This method will return the 
	 * standard category name if the localized tooltip is not set. 
	 *
	 * @return The tooltip associated with the category
	 */
	public String getLocalizedTooltip()
	{
		return (loctooltip == null) ? catname : loctooltip;
	}

	/**
	 * Set the localized category tooltip.   The locale specific tooltip is
	 * already localized and no lookup in the resource bundle is necessary.
	 *
	 * @param tooltip The locale specific tooltip
	 */
	public void setLocalizedTooltip(String tooltip)
	{
		loctooltip = tooltip;
		return;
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
	 * @return The tooltip of the element
	 */
	public String getTooltipKey()
	{
		return keytip;
	}

	/*
	 * Create a copy of this category, without its child elements.
	 *
	 * Internal use only.
	 */
	CategoryElement copy()
	{
		Category cat = new Category(catname);
		cat.setOrderNumber(ordernum);
		cat.setSystemCategory(bSyscat);
		return cat;
	}

	/**
	 * Returns an array of category elements.
	 * 
	 * @return an array of category elements
	 */
	public CategoryElement[] getElements()
	{
		CategoryElement[] res;

		if ((elements != null) && (elements.size() > 0))
		{
			res = new CategoryElement[elements.size()];
			res = (CategoryElement[]) elements.toArray(res);
		}
		else
		{
			res = new CategoryElement[0];
		}
		return res;
	}

	/**
	 * Returns an array of subcategories.
	 * 
	 * @return an array of subcategories
	 */
	public CategoryElement[] getSubcategories()
	{
		ArrayList subcats = new ArrayList();
		CategoryElement[] res;

		if ((elements != null) && (elements.size() > 0))
		{
			for (Iterator i = elements.iterator(); i.hasNext(); )
			{
				Object element = i.next();

				if (element instanceof Category)
					subcats.add(element);
			}
		}

		res = new CategoryElement [subcats.size()];
		if (subcats.size() > 0)
		{
			res = (CategoryElement[]) subcats.toArray(res);
		}
		return res;
	}

	/**
	 * Returns an array of application elements or an empty array 
	 * if none exist.
	 * 
	 * @return an array of application elements
	 */
	public CategoryElement[] getApplications()
	{
		ArrayList apps = new ArrayList();
		CategoryElement[] res;

		if ((elements != null) && (elements.size() > 0))
		{
			for (Iterator i = elements.iterator(); i.hasNext(); )
			{
				Object element = i.next();

				if (element instanceof CategoryApp)
					apps.add(element);
			}
		}

		res = new CategoryElement [apps.size()];
		if (apps.size() > 0)
		{
			res = (CategoryElement[]) apps.toArray(res);
		}
		return res;
	}

	/**
	 * Add an element, a subcategory or application, to this category.
	 *
	 * @param element The nested element
	 */
	void addElement(CategoryElement element)
	{
		// Create the list once a value is added.
		if (elements == null)
		{
			elements = new ArrayList();
		}

		elements.add(element);
	}

	/**
	 * Return the display order number of  the category.
	 * 
	 * @return The display order number of  the category
	 */
	public int getOrderNumber()
	{
		return ordernum;
	}

	/**
	 * Set the display order number of  the category.
	 * 
	 * @param order The display order number of  the category
	 */
	void setOrderNumber(int order)
	{
		ordernum = order;
	}

	/**
	 * Indicates whether this category was created as a System Category
	 * 
	 * @return true when this category was created as a System Category
	 */
	public boolean isSystemCategory()
	{
		return bSyscat;
	}

	/**
	 * Sets whether this category was created as a System Category
	 * 
	 * @param bSys true when this category was created as a System Category
	 */
	void setSystemCategory(boolean bSys)
	{
		bSyscat = bSys;
	}

	/**
	 * Set the category name.
	 * 
	 * @param name The category name.
	 */
	void setName(String name)
	{
		catname = name;
		return;
	}
}

/*
 * Holds the masthead settings of a JSF component for its renderer: product, brand and corporate
 * images, user and server information, a notification message and alarm and job counts. Each
 * setter puts its value into the StateHelper under a key spelled like the property, so it survives
 * state saving between requests. getFamily returns a fixed family string that pairs the component
 * with its renderer. Each of the three images has its own group of URL, description, height and
 * width keys, and the renderer must read these exact strings.
 */
package com.sun.web.ui.component;

import javax.faces.component.UIComponentBase;

/**
 * The page masthead: product, brand and corporate images, user and server
 * information, alarm and job counts; its links are the facets.
 * Properties are kept in the component's state for its renderer.
 */
public class Masthead extends UIComponentBase {

    /**
     * JSF finds the renderer by this family together with the renderer type, so changing the
     * string detaches the component from its renderer.
     */
    public String getFamily() {
        return "com.sun.web.ui.Masthead";
    }

    /**
     * Stored as given; nothing here checks the array's length or its contents, and null is passed
     * straight to the state.
     */
    public void setAlarmCounts(int[] alarmCounts) {
        getStateHelper().put("alarmCounts", alarmCounts);
    }

    public void setBrandImageDescription(String brandImageDescription) {
        getStateHelper().put("brandImageDescription", brandImageDescription);
    }

    /**
     * Image heights and widths are boxed to Integer; no range is enforced, so zero or negative
     * sizes reach the renderer unchanged.
     */
    public void setBrandImageHeight(int brandImageHeight) {
        getStateHelper().put("brandImageHeight", brandImageHeight);
    }

    public void setBrandImageURL(String brandImageURL) {
        getStateHelper().put("brandImageURL", brandImageURL);
    }

    public void setBrandImageWidth(int brandImageWidth) {
        getStateHelper().put("brandImageWidth", brandImageWidth);
    }

    public void setCorporateImageDescription(String corporateImageDescription) {
        getStateHelper().put("corporateImageDescription", corporateImageDescription);
    }

    public void setCorporateImageHeight(int corporateImageHeight) {
        getStateHelper().put("corporateImageHeight", corporateImageHeight);
    }

    public void setCorporateImageURL(String corporateImageURL) {
        getStateHelper().put("corporateImageURL", corporateImageURL);
    }

    public void setCorporateImageWidth(int corporateImageWidth) {
        getStateHelper().put("corporateImageWidth", corporateImageWidth);
    }

    /**
     * Stored as a Boolean under "dateTime", the key the renderer must read.
     */
    public void setDateTime(boolean dateTime) {
        getStateHelper().put("dateTime", dateTime);
    }

    /**
     * No bound is checked, so a negative job count is stored as given.
     */
    public void setJobCount(int jobCount) {
        getStateHelper().put("jobCount", jobCount);
    }

    public void setNotificationMsg(String notificationMsg) {
        getStateHelper().put("notificationMsg", notificationMsg);
    }

    public void setProductImageDescription(String productImageDescription) {
        getStateHelper().put("productImageDescription", productImageDescription);
    }

    public void setProductImageHeight(int productImageHeight) {
        getStateHelper().put("productImageHeight", productImageHeight);
    }

    public void setProductImageURL(String productImageURL) {
        getStateHelper().put("productImageURL", productImageURL);
    }

    public void setProductImageWidth(int productImageWidth) {
        getStateHelper().put("productImageWidth", productImageWidth);
    }

    /**
     * Stored as a Boolean under "secondary"; it has no effect in this class beyond the state
     * entry.
     */
    public void setSecondary(boolean secondary) {
        getStateHelper().put("secondary", secondary);
    }

    public void setServerInfo(String serverInfo) {
        getStateHelper().put("serverInfo", serverInfo);
    }

    public void setServerInfoLabel(String serverInfoLabel) {
        getStateHelper().put("serverInfoLabel", serverInfoLabel);
    }

    public void setStyle(String style) {
        getStateHelper().put("style", style);
    }

    public void setStyleClass(String styleClass) {
        getStateHelper().put("styleClass", styleClass);
    }

    public void setUserInfo(String userInfo) {
        getStateHelper().put("userInfo", userInfo);
    }

    public void setUserInfoLabel(String userInfoLabel) {
        getStateHelper().put("userInfoLabel", userInfoLabel);
    }
}

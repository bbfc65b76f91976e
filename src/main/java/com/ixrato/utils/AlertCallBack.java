/*
 * Declares the two button callbacks that Utility.showAlert forwards taps to.
 */
package com.ixrato.utils;

/**
 * Callback for the buttons of an alert shown with {@link Utility#showAlert}.
 */
public interface AlertCallBack {

    public void onOkClick();

    public void onCancelClick();

}

/*
 * Stand-in for FlycoTabLayout's tab listener (com.flyco.tablayout), a library no registry here serves.
 */
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {

    void onTabSelect(int position);

    void onTabReselect(int position);
}

/*
 * One-method callback interface that receives a boolean expanded flag.
 */
package com.rendanix.expandcollapsecardview;

public interface ExpandCollapseListener {
    void onExpandChanged(boolean expanded);
}

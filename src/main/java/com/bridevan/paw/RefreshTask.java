/*
 * Runs on the UI thread for a DelayedRefresh, handing its three flags to the activity's
 * GuiUpdateNextItem.
 */
package com.bridevan.paw;

class RefreshTask implements Runnable {
    final DelayedRefresh owner;

    RefreshTask(DelayedRefresh owner) {
        this.owner = owner;
    }

    public void run() {
        owner.activity.GuiUpdateNextItem(owner.flag1, owner.flag2, owner.flag3);
    }
}

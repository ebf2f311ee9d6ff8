/*
 * Waits briefly off the UI thread, then posts a RefreshTask carrying its three flags to the UI
 * thread, which passes them on to MainActivity.GuiUpdateNextItem.
 */
package com.bridevan.paw;

class DelayedRefresh implements Runnable {
    final MainActivity activity;
    final Boolean flag1;
    final Boolean flag2;
    final Boolean flag3;

    DelayedRefresh(MainActivity activity, Boolean arg1, Boolean arg2, Boolean arg3) {
        this.activity = activity;
        this.flag1 = arg1;
        this.flag2 = arg2;
        this.flag3 = arg3;
    }
    public void run() {
        try {
            // The 100 ms sleep runs on whatever thread calls run; an interrupt is swallowed and
            // only cuts the wait short.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        activity.runOnUiThread(new RefreshTask(this));
    }
}

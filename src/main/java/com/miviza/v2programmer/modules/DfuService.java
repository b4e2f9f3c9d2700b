package com.miviza.v2programmer.modules;

import android.app.Activity;

import com.miviza.v2programmer.ui.activity.LauncherActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The app's firmware update service; Nordic's DfuBaseService does the update.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return LauncherActivity.class;
    }
}

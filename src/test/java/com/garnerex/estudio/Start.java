package com.garnerex.estudio;

import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * The app's start under Robolectric, the Android host here: opens each screen from its launcher
 * entry, runs the services that it starts, and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.reset();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends ListActivity> screen =
                    Class.forName(entry.activityInfo.name).asSubclass(ListActivity.class);
            ListActivity activity = Robolectric.buildActivity(screen,
                    new Intent(launcher).setClassName(app, entry.activityInfo.name)).setup().get();
            Host.runStartedServices();
            System.out.println(activity.getTitle());
            ListAdapter rows = activity.getListAdapter();
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
                System.out.println("    " + row.get("title") + " - " + row.get("description"));
            }
        }
    }
}

package com.miderel.apps.mpa.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (not a test; see README "Start"): runs the manifest's launcher activity under
 * Robolectric, the Android host here, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSplash {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> type =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        StringBuilder out = new StringBuilder("\nActivity: " + activity.getClass().getName() + "\n");
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content.getChildCount() > 0) {
            View view = content.getChildAt(0);
            out.append("  shows: ").append(view.getClass().getSimpleName());
            if (view instanceof ImageView) {
                int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                out.append(" drawable/").append(activity.getResources().getResourceEntryName(id));
            }
            out.append('\n');
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
            out.append("  ").append(String.valueOf(shadowOf(dialog).getMessage()).replace("\n", "\n  "))
                    .append('\n');
            for (int which : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL,
                    AlertDialog.BUTTON_POSITIVE }) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE)
                    out.append("  [").append(button.getText()).append("]\n");
            }
        }
        System.out.println(out);
    }
}

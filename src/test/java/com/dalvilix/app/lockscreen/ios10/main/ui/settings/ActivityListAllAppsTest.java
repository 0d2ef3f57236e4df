/*
 * Robolectric test for the app picker screen: it installs two packages in the shadow package
 * manager, stores the selected apps as a JSON array in preferences, opens the activity, then taps
 * rows and checks the saved string, the toast and each row's status icon. AsyncTask work runs
 * inline, so the list is loaded by the time setup and a looper idle return.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.settings;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Installed apps by name, each marked add or remove; a tap toggles it, a malformed list is left alone. */
@RunWith(RobolectricTestRunner.class)
public class ActivityListAllAppsTest {

    /**
     * Preference key whose value is a JSON array of selected package names.
     */
    private static final String SELECTED = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.notificationtypeselectedapps";
    private final Application app = RuntimeEnvironment.getApplication();
    private ListView list;

    @Before
    public void setUp() {
        // Runs each AsyncTask's background work directly on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Installed in reverse order, so Alpha coming first below shows the adapter orders its
        // rows rather than keeping install order.
        install("com.b.zeta", "Zeta");
        install("com.a.alpha", "Alpha");
    }

    @Test
    public void tapsAddOrRemoveSelectedApps() {
        PreferenceUtil.saveStringInSharedPreferences(app, SELECTED, "[\"com.b.zeta\"]");
        open();
        int alpha = position("com.a.alpha"), zeta = position("com.b.zeta");
        assertTrue(alpha < zeta);
        assertEquals(R.drawable.app_list_add, status(alpha));
        assertEquals(R.drawable.app_list_remove, status(zeta));

        // Adding appends to the end of the array; idling runs the posted list refresh before the
        // icon is checked.
        shadowOf(list).performItemClick(alpha);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[\"com.b.zeta\",\"com.a.alpha\"]", PreferenceUtil.readStringFromSharedPreferences(app, SELECTED, ""));
        assertEquals("App added to the list", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.app_list_remove, status(position("com.a.alpha")));

        // The position is looked up again because the tap above refreshed the list.
        shadowOf(list).performItemClick(position("com.b.zeta"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[\"com.a.alpha\"]", PreferenceUtil.readStringFromSharedPreferences(app, SELECTED, ""));
        assertEquals("App removed from the list", ShadowToast.getTextOfLatestToast());

        // Unparseable JSON: the tap must show an error toast and leave the stored string exactly
        // as it was.
        PreferenceUtil.saveStringInSharedPreferences(app, SELECTED, "[oops");
        shadowOf(list).performItemClick(alpha);
        assertEquals("[oops", PreferenceUtil.readStringFromSharedPreferences(app, SELECTED, ""));
        assertEquals("Could not read the list of selected apps", ShadowToast.getTextOfLatestToast());
    }

    private void open() {
        list = Robolectric.buildActivity(ActivityListAllApps.class).setup().get().getListView();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns -1 when no row holds the package.
     */
    private int position(String packageName) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((ApplicationInfo) adapter.getItem(i)).packageName.equals(packageName)) return i;
        return -1;
    }

    private int status(int position) {
        // Builds a fresh row with no view to reuse, so the icon reflects the adapter's current
        // state.
        ImageView status = list.getAdapter().getView(position, null, list).findViewById(R.id.imageAppListStatus);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A non-localized label gives the app its name without needing string resources.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}

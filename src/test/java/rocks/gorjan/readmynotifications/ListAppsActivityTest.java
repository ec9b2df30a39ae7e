/*
 * Robolectric tests for the app's launcher screen, which loads the installed apps in the
 * background and shows each one as a row with an icon, a label and a checkbox. Before each test,
 * five fake packages are installed through the shadow package manager. open() starts whatever
 * activity the manifest marks as launcher and waits until the list adapter appears. rows()
 * flattens the adapter's rows into one string. The tests check that string against the
 * "filteredApps" preference, both as read on start and as written back when rows are tapped.
 */
package rocks.gorjan.readmynotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListAppsActivityTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void installApps() {
        context = RuntimeEnvironment.getApplication();
        // Same preferences file the screen reads and writes, named by the app_code string, so
        // tests can seed and inspect "filteredApps".
        prefs = context.getSharedPreferences(context.getString(R.string.app_code), Context.MODE_PRIVATE);
        install(context, "b.beta", "beta", "1");
        install(context, "z.zed", "Zed", "1");
        install(context, "a.alpha", "Alpha", "1");
        // The null versionName and the "com.hidden" label below never show up in any expected row
        // string, so these two packages check which apps the list leaves out.
        install(context, "n.noversion", "No version", null);
        install(context, "c.hidden", "com.hidden", "1");
    }

    /**
     * Registers a minimal PackageInfo with the shadow package manager; nonLocalizedLabel is what
     * the list shows as the label. NotificationListenerTest reuses this to give a package a name.
     */
    static void install(Context context, String pkg, String label, String versionName) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionName = versionName;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(p);
    }

    /** Starts the manifest's launcher activity and waits for the background load to fill the list. */
    private ListView open() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Resolves the launcher activity from the manifest, so the test does not depend on the
        // activity's class.
        String name = context.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        assertEquals(context.getString(R.string.app_name),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ListView list = activity.findViewById(R.id.mobile_list);
        // Polls for at most 250 × 20 ms, about five seconds, idling the main looper each time so a
        // result posted from the background load gets delivered.
        for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.loadingProgress).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        return list;
    }

    /** Each row's label and checkbox, as "label=checked", in list order. */
    private String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so no recycled state leaks
            // between rows.
            View row = adapter.getView(i, null, list);
            assertNotNull(((ImageView) row.findViewById(R.id.itemIcon)).getDrawable());
            s.append(((TextView) row.findViewById(R.id.itemTitle)).getText()).append('=')
                    .append(((CheckBox) row.findViewById(R.id.itemCheck)).isChecked()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void listsAppsSortedByLabelAllCheckedWithoutSavedChoice() throws Exception {
        // Expected order is case-sensitive: the capitalised "Alpha" and "Zed" come before
        // lowercase "beta". With no saved value, every row is checked.
        assertEquals("Alpha=true Zed=true beta=true", rows(open()));
    }

    @Test
    public void showsSavedChoice() throws Exception {
        prefs.edit().putString("filteredApps", "a.alpha;b.beta").commit();
        assertEquals("Alpha=true Zed=false beta=true", rows(open()));
        // An empty saved string means no app is chosen, which is different from having no value at
        // all.
        prefs.edit().putString("filteredApps", "").commit();
        assertEquals("Alpha=false Zed=false beta=false", rows(open()));
    }

    @Test
    public void tappingRowsTogglesAndSaves() throws Exception {
        ListView list = open();
        // Row 1 is Zed in the sorted order. Unchecking it saves the other two packages, joined by
        // ';'.
        View zed = list.getAdapter().getView(1, null, list);
        // The box itself is not clickable, so a tap on it reaches the row
        assertFalse(zed.findViewById(R.id.itemCheck).isClickable());
        zed.performClick();
        assertFalse(((CheckBox) zed.findViewById(R.id.itemCheck)).isChecked());
        assertEquals("a.alpha;b.beta", prefs.getString("filteredApps", null));
        list.getAdapter().getView(0, null, list).performClick();
        list.getAdapter().getView(2, null, list).performClick();
        // Unchecking Alpha and beta as well leaves "", and checking beta again saves just
        // "b.beta".
        assertEquals("", prefs.getString("filteredApps", null));
        list.getAdapter().getView(2, null, list).performClick();
        assertEquals("b.beta", prefs.getString("filteredApps", null));
    }
}

/*
 * Shows a checklist of installed apps and saves which ones the user picks under the "filteredApps"
 * preference, as package names joined with semicolons. When the activity is created, populateApps
 * starts a worker thread. That thread loads packages through getInstalledApps, drops those whose
 * label starts with "com.", sets each entry's checked flag from the saved preference in
 * filterApps, and sorts the list by label. It then posts an adapter to the UI thread, which hides
 * the progress indicator and shows the list. Each row click toggles that row and rewrites the
 * whole preference from every checked entry in the adapter's list, using the same preferences file
 * that filterApps reads.
 */
package rocks.gorjan.readmynotifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ListAppsActivity extends AppCompatActivity {

    /**
     * Row data for one package; checked starts from the saved filter and is then changed in place
     * by row clicks.
     */
    class PInfo {
        public Drawable icon;
        String appname = "";
        String pname = "";
        String versionName = "";
        int versionCode = 0;
        boolean checked = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_apps);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        populateApps();
    }

    /**
     * When getSysPackages is false, any package with a null versionName is skipped; label and icon
     * are loaded through the package manager for each kept package, and populateApps calls this
     * from its worker thread.
     */
    private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
        ArrayList<PInfo> res = new ArrayList<PInfo>();
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if ((!getSysPackages) && (p.versionName == null)) {
                continue;
            }
            PInfo newInfo = new PInfo();
            newInfo.appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
            newInfo.pname = p.packageName;
            newInfo.versionName = p.versionName;
            newInfo.versionCode = p.versionCode;
            newInfo.icon = p.applicationInfo.loadIcon(getPackageManager());
            res.add(newInfo);
        }
        return res;
    }

    /**
     * Returns a new list holding the same PInfo objects, so setting checked also changes the
     * entries of allApps.
     */
    public ArrayList<PInfo> filterApps(ArrayList<PInfo> allApps) {
        ArrayList<PInfo> filteredApps = new ArrayList<PInfo>();
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.app_code), MODE_PRIVATE);
        filteredApps.addAll(allApps);
        String savedFilter = sharedPref.getString("filteredApps", null);
        // A missing key means no choice was ever saved, so every app starts checked.
        if (savedFilter == null) {
            // Mark all true if nothing is selected before
            for (PInfo pInfo : filteredApps) {
                pInfo.checked = true;
            }
        } else {
            // only mark those selected true
            LinkedList<String> wantedPackages = new LinkedList<String>();
            // A saved "a.b;c.d" gives two names and a package is checked only on an exact name
            // match; an empty saved string splits into one empty name, so no package is checked.
            Collections.addAll(wantedPackages, savedFilter.split(";"));
            for (PInfo pInfo : filteredApps){
                pInfo.checked = wantedPackages.contains(pInfo.pname);
            }
        }
        return filteredApps;
    }

    public void populateApps() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Passing false leaves out packages without a version name.
                ArrayList<PInfo> apps = getInstalledApps(false);
                ArrayList<PInfo> trueApps = new ArrayList<PInfo>();
                for (PInfo pInfo : apps) {
                    // Apps whose display label begins with "com." are not listed.
                    if (!pInfo.appname.startsWith("com.")) {
                        trueApps.add(pInfo);
                    }
                }
                trueApps = filterApps(trueApps);
                // String.compareTo is case-sensitive, so "Zoom" sorts before "alarm".
                Collections.sort(trueApps, new Comparator<PInfo>() {
                    @Override
                    public int compare(PInfo o1, PInfo o2) {
                        return o1.appname.compareTo(o2.appname);
                    }
                });
                // The adapter is built on the worker thread, but the view changes are posted to
                // the UI thread because Android views may only be changed there.
                final CustomAppsAdapter adapter = new CustomAppsAdapter(getApplicationContext(),
                        R.layout.listview_item, trueApps);
                final ListView listView = findViewById(R.id.mobile_list);
                ListAppsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.loadingProgress).setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        listView.setAdapter(adapter);
                    }
                });
            }
        };
        Thread mythread = new Thread(runnable);
        mythread.start();
    }

    /**
     * Keeps its own list of the same PInfo objects; the row click handler reads and writes their
     * checked flags.
     */
    private class CustomAppsAdapter extends ArrayAdapter<PInfo> {

        private ArrayList<PInfo> list=new ArrayList<PInfo>();

        CustomAppsAdapter(Context context, int textViewResourceId, ArrayList<PInfo> rowDataList) {
            super(context, textViewResourceId, rowDataList);
            this.list.addAll(rowDataList);
        }

        @Override
        public View getView(final int position, final View convertView, ViewGroup parent) {
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.app_code), MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPref.edit();
            final ViewHolder holder;
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call, so the listener set below is tied only to
            // this position.
            View itemView = inflater.inflate(R.layout.listview_item, null);
            holder = new ViewHolder();

            holder.listViewHolder = itemView.findViewById(R.id.listViewHolder);
            holder.title = itemView.findViewById(R.id.itemTitle);
            holder.icon = itemView.findViewById(R.id.itemIcon);
            holder.icon.setTag(position);
            holder.checkBox = itemView.findViewById(R.id.itemCheck);
            holder.checkBox.setTag(position);
            holder.title.setText(list.get(position).appname);
            holder.checkBox.setChecked(list.get(position).checked);
            holder.icon.setImageDrawable(list.get(position).icon);
            // A click anywhere on the row toggles the box, stores the new state on the entry, and
            // rebuilds the saved filter from the whole list.
            holder.listViewHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.checkBox.toggle();
                    list.get(position).checked = holder.checkBox.isChecked();
                    // Checked packages a and b give "a;b;", and the trailing ";" is cut to leave
                    // "a;b"; if none are checked, "" is stored rather than removing the key, so
                    // the next load shows all unchecked.
                    String checkedPackages = "";
                    for(PInfo pi : list){
                        if(pi.checked){
                            checkedPackages += pi.pname + ";";
                        }
                    }
                    if(checkedPackages.length() > 0){
                        checkedPackages = checkedPackages.substring(0, checkedPackages.length()-1);
                    }
                    editor.putString("filteredApps", checkedPackages);
                    // commit writes synchronously before the click handler returns.
                    editor.commit();
                }
            });

            return(itemView);
        }

    }

    /**
     * Holds the views of one row while getView fills it in.
     */
    static class ViewHolder {
        CheckBox checkBox;
        TextView title;
        ImageView icon;
        LinearLayout listViewHolder;
    }
}

package com.raltavik.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** 目标应用名单：已装应用列表 + 勾选选择 + 搜索。 */
public class TargetAppsActivity extends Activity {

    /**
     * One row per launcher activity; a package with several launcher activities shows up once per
     * activity.
     */
    private static class AppRow {
        String label;
        String pkg;
    }

    private final List<AppRow> all = new ArrayList<>();
    private final List<AppRow> shown = new ArrayList<>();
    private Set<String> selected = new HashSet<>();

    private AppAdapter adapter;
    private ListView listApps;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_target_apps);

        // The saved targets load before the adapter exists, so the first getView already shows the
        // stored checks.
        selected = Prefs.targets(this);
        loadApps();

        listApps = findViewById(R.id.listApps);
        adapter = new AppAdapter();
        listApps.setAdapter(adapter);
        listApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // pos indexes the filtered `shown` list, not `all`, so toggling works while a
                // search is active.
                AppRow r = shown.get(pos);
                if (selected.contains(r.pkg)) {
                    selected.remove(r.pkg);
                } else {
                    selected.add(r.pkg);
                    // seedZone runs only when a package is added; removing it leaves whatever was
                    // seeded.
                    Prefs.seedZone(TargetAppsActivity.this, r.pkg);
                }
                // The whole set is written back after every single toggle.
                Prefs.setTargets(TargetAppsActivity.this, selected);
                // Only the clicked row's checkbox is updated; rows sharing the same package
                // refresh on their next getView.
                CheckBox cb = v.findViewById(R.id.itemCheck);
                cb.setChecked(selected.contains(r.pkg));
                LogBus.d((selected.contains(r.pkg) ? "加入规则：" : "移出规则：") + r.pkg);
            }
        });

        EditText etSearch = findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is trimmed and lowercased with Locale.ROOT to match the lowercasing in
                // filter(); a null text counts as empty.
                filter(s == null ? "" : s.toString().trim().toLowerCase(Locale.ROOT));
            }
            @Override public void afterTextChanged(Editable e) {}
        });

        filter("");
    }

    private void loadApps() {
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN, null);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolves = pm.queryIntentActivities(launcher, 0);
        all.clear();
        for (ResolveInfo ri : resolves) {
            String pkg = ri.activityInfo.packageName;
            // Hides this app itself and packages under com.android.
            if (pkg.equals(getPackageName())) continue;
            if (pkg.startsWith("com.android.")) continue; // 过滤系统自带
            if (pkg.equals("com.google.android.packageinstaller")) continue;
            AppRow a = new AppRow();
            a.pkg = pkg;
            CharSequence name = ri.loadLabel(pm);
            // Falls back to the package name when there is no label.
            a.label = name == null ? pkg : name.toString();
            all.add(a);
        }
        // Labels sort by Chinese-locale collation; equal labels fall back to package order, so the
        // list order is deterministic.
        final Collator cn = Collator.getInstance(Locale.CHINA);
        Collections.sort(all, new Comparator<AppRow>() {
            @Override public int compare(AppRow x, AppRow y) {
                int c = cn.compare(x.label, y.label);
                return c != 0 ? c : x.pkg.compareTo(y.pkg);
            }
        });
    }

    /**
     * An empty query keeps every row; otherwise a row stays when its label or package contains the
     * query.
     */
    private void filter(String q) {
        shown.clear();
        for (AppRow a : all) {
            if (q.isEmpty()
                    || a.label.toLowerCase(Locale.ROOT).contains(q)
                    || a.pkg.toLowerCase(Locale.ROOT).contains(q)) {
                shown.add(a);
            }
        }
        // adapter is null only before onCreate assigns it.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private class AppAdapter extends BaseAdapter {
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int p) { return shown.get(p); }
        /**
         * The id is the position in the current filter, so it changes when the query changes.
         */
        @Override public long getItemId(int p) { return p; }

        @Override public View getView(int pos, View convert, ViewGroup parent) {
            View v = convert;
            // Recycled rows are reused, so every field is rebound below, including the checkbox.
            if (v == null) {
                v = LayoutInflater.from(TargetAppsActivity.this)
                        .inflate(R.layout.item_app, parent, false);
            }
            AppRow a = shown.get(pos);
            TextView label = v.findViewById(R.id.itemLabel);
            TextView pkg = v.findViewById(R.id.itemPackage);
            CheckBox cb = v.findViewById(R.id.itemCheck);
            label.setText(a.label);
            pkg.setText(a.pkg);
            cb.setChecked(selected.contains(a.pkg));
            return v;
        }
    }
}

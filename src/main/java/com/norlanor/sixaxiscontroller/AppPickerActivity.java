/*
 * Lets the user choose an installed application and returns its package name to the calling
 * activity. onCreate shows the list view and starts a background task. The task loads all
 * installed applications, sorts them by display label and, back on the main thread, sets them on
 * the list through an AppInfoAdapter. Tapping a row puts that application's package name in the
 * "name" extra of the result, sets RESULT_OK and finishes the activity.
 */
package com.norlanor.sixaxiscontroller;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.c;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

public class AppPickerActivity	extends c
{
    private ListView appList;

    /**
     * Loads and sorts applications in doInBackground, off the main thread. onPostExecute then runs
     * on the main thread and calls showApps, the only place the list view is touched.
     */
    private class AppLoadTask extends AsyncTask<Void, Void, List<ApplicationInfo>>
    {
        @Override
        protected List<ApplicationInfo> doInBackground(Void... params)
        {
            List<ApplicationInfo> apps = getPackageManager()
                    .getInstalledApplications(PackageManager.GET_META_DATA);

            // Sorts in place using labels resolved through the package manager. Doing it here
            // keeps the per-app label lookups off the main thread.
            Collections.sort(
                apps,
                new ApplicationInfo.DisplayNameComparator(
                    getPackageManager()));

            return apps;
        }

        protected void onProgress(Void... params)
        {
        }

        protected void showApps(List<ApplicationInfo> apps)
        {
            AppInfoAdapter adapter = new AppInfoAdapter(AppPickerActivity.this, apps);
            appList.setAdapter(adapter);
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            onProgress(values);
        }

        @Override
        protected void onPostExecute(List<ApplicationInfo> result)
        {
            showApps(result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_picker);

        appList = (ListView) findViewById(R.id.app_picker_list);

        new AppLoadTask().execute();

        appList.setOnItemClickListener(
            new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The item is read back through the adapter, so position indexes the same
                    // sorted list the task produced.
                    AppInfoAdapter adapter = (AppInfoAdapter) parent.getAdapter();
                    ApplicationInfo appInfo = (ApplicationInfo) adapter.getItem(position);

                    Intent data = new Intent();
                    data.putExtra("name", appInfo.packageName);

                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        );
    }
}

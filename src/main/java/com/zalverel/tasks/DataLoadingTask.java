/*
 * Loads settings in the background and then tells an AllDataLoadingCallback it has finished. Only
 * LoadingType.ALL triggers the load, which calls CommonFunctions.getSettings. Any exception is
 * printed and swallowed, so onLoadedSuccessfully fires whether or not the load worked.
 */
package com.zalverel.tasks;

import android.os.AsyncTask;

import com.zalverel.application.BaseApplication;
import com.zalverel.interfaces.AllDataLoadingCallback;
import com.zalverel.tools.CommonFunctions;

public class DataLoadingTask extends AsyncTask<Void, Void, Void> {

    public enum LoadingType {
        ALL
    }
    private LoadingType loadingType;
    private AllDataLoadingCallback allDataLoadingCallback;

    public DataLoadingTask(LoadingType loadingType, AllDataLoadingCallback allDataLoadingCallback) {
        this.loadingType = loadingType;
        this.allDataLoadingCallback = allDataLoadingCallback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (loadingType == LoadingType.ALL) {
                loadSettingsAndSaveToPreferences();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void o) {
        super.onPostExecute(o);
        // Called unconditionally, so the callback passed to the constructor must be non-null.
        allDataLoadingCallback.onLoadedSuccessfully();
    }

    private void loadSettingsAndSaveToPreferences() {
        CommonFunctions.getSettings(BaseApplication.getContext());
    }
}

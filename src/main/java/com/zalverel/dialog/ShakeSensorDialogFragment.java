package com.zalverel.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.zalverel.application.BaseApplication;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.Utils;
import com.vrfitness.android.R;

/**
 * Dialog to switch the app to demo mode with another site's plugin
 */
public class ShakeSensorDialogFragment extends DialogFragment {

    /**
     * Argument key for the address shown when neither saved state nor lastUrl supplies one.
     */
    public static final String ADDRESS = "address";

    private EditText input;
    /**
     * Set by restored state or by the alert's OK handler; when non-null it takes precedence over
     * the ADDRESS argument.
     */
    private String lastUrl;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // An empty saved string is ignored, so clearing the field falls back to the argument
            // or the stored setting.
            String tmpUrl = savedInstanceState.getString("savedUrl", "");
            if (tmpUrl.length() > 0) {
                lastUrl = tmpUrl;
            }
        }

        if (lastUrl == null) {
            // Requires an arguments bundle; if it holds no ADDRESS, lastUrl stays null and the
            // stored root_url is used.
            lastUrl = getArguments().getString(ADDRESS);
        }

        input = new EditText(getActivity());
        // Requests a URI keyboard without suggestions, so typed addresses are not autocorrected.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        SharedPreferences preferences = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        if (lastUrl == null) {
            String defaultUrl = preferences.getString("root_url", "http://");
            input.setText(defaultUrl);
        } else {
            input.setText(lastUrl);
        }
        // Puts the cursor after the prefilled text so the user can append to it.
        input.setSelection(input.getText().length());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.demo_mode)
                .setMessage(R.string.demo_mode_inst)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Editable value = input.getText();
                        // Empty input never reaches the network check; the alert reopens the
                        // dialog with an empty address.
                        if (value.toString().length() == 0) {
                            showDemoModeAlert(getActivity(),
                                    getActivity().getResources().getString(R.string.demo_mode_wrong_url), value.toString());
                        } else {
                            String rootUrl = value.toString();
                            if (!rootUrl.startsWith("http://") && !rootUrl.startsWith("https://"))
                                rootUrl = "http://" + rootUrl;
                            // Plain concatenation with no slash handling, so the root and the
                            // plugin path must fit together as written.
                            String pluginUrl = rootUrl + SettingsUtils.getPluginUrl();
                            ZalverelAPI api = new ZalverelAPI();
                            // A null version is the only failure the code checks; any non-null
                            // value, even an empty one, counts as a found plugin.
                            String pluginVersion = api.getPluginVersion(pluginUrl);
                            boolean urlOk = true;
                            if (pluginVersion == null) {
                                showDemoModeAlert(getActivity(),
                                        getActivity().getResources().getString(R.string.demo_mode_no_plugin), value.toString());
                                urlOk = false;
                            }

                            if (urlOk) {
                                SharedPreferences.Editor editor = SettingsUtils.getSettingsPreference(BaseApplication.getContext()).edit();
                                editor.putString("root_url", rootUrl);
                                editor.putString("plugin_url", pluginUrl);
                                // apply updates the in-memory preferences at once and writes them
                                // to disk in the background.
                                editor.apply();
                                Toast.makeText(BaseApplication.getContext(), R.string.demo_mode_enabled, Toast.LENGTH_LONG).show();

                                // Runs only after both URLs have been stored, and only when the
                                // plugin check succeeded.
                                Utils.cleanCacheAndRestartApp(getActivity());
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel dismisses the dialog without changing any setting.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // input is null until onCreateDialog has run, so nothing is saved before the dialog
        // exists.
        if (input != null) {
            outState.putString("savedUrl", input.getText().toString());
        }
    }

    /**
     * Show demo mode alert with a message, then show this dialog again
     *
     * @param activity activity to show the dialogs in
     * @param title    message of alert
     * @param address  initial address
     */
    private void showDemoModeAlert(final Activity activity, String title, final String address) {
        // The alert's OK reopens this fragment rather than a new one, so the lastUrl field set in
        // the handler is still there when onCreateDialog runs again.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.demo_mode)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Assigned before show() so that onCreateDialog prefers this text over the
                        // ADDRESS argument.
                        lastUrl = address;
                        show(activity.getFragmentManager(), "ShakeSensorDialog");
                    }
                }).show();
    }
}

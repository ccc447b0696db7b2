/*
 * Settings screen for push notifications: a master switch and one switch row per notification tag.
 * init reads the tag list and the stored checked and unchecked tag sets, builds a ListView of
 * Switch rows tinted from stored colours, and restores each row's state. A row click copies the
 * switch state into the ListView's check state, then saveSettings rewrites both sets from every
 * row, sets the all-tags flag and calls NotificationManager.updateTags. The master switch stores
 * the push flag, sets the OneSignal subscription, toggles NotificationManager and enables or dims
 * the tag list.
 */
package com.zalverel.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import com.zalverel.activity.HomepageActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.push.NotificationManager;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.utils.Utils;
import com.onesignal.OneSignal;
import com.vrfitness.android.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushSettingsFragment extends Fragment {
    /**
     * Keys of the two string sets in "ZalverelPreferences"; a tag is in one set or the other after
     * each save.
     */
    public static final String CHECKED_TAGS = "checkedTags";
    public static final String UNCHECKED_TAGS = "uncheckedTags";
    public static final String TAG_ALL = "all";
    Switch on_off_push;
    ListView tag_list;
    /**
     * names and tags are parallel: row i shows names.get(i) and stores tags.get(i).
     */
    ArrayList<String> names;
    ArrayList<String> tags;
    SharedPreferences settings;
    ArrayAdapter<String> tagAdapter;
    MySharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_push_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init(view);
    }

    private void init(final View mView) {
        settings = BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        // Both sets default to empty and are only read here; saveSettings writes new sets instead
        // of changing these.
        final Set<String> checkedTags = settings.getStringSet(CHECKED_TAGS, new HashSet<String>());
        final Set<String> uncheckedTags = settings.getStringSet(UNCHECKED_TAGS, new HashSet<String>());

        names = new ArrayList<>();
        tags = new ArrayList<>();

        List<CommonFunctions.PushNotification> notificationList = CommonFunctions.getPushNotificationList();

        for (int i = 0; i < notificationList.size(); i++) {
            CommonFunctions.PushNotification item = notificationList.get(i);
            names.add(item.label);
            tags.add(item.tag);
        }

        on_off_push = (Switch) mView.findViewById(R.id.button_push_notifications);

        // Colours are stored strings defaulting to empty and go to selectorForColor; the master
        // switch tints only its thumb, while rows tint thumb and track.
        final String active_switch_color = settings.getString("settings_active_switch_color", "");
        final String inactive_switch_color = settings.getString("settings_inactive_switch_color", "");
        final String active_switch_background_color = settings.getString("settings_active_switch_background_color", "");
        final String inactive_switch_background_color = settings.getString("settings_inactive_switch_background_color", "");

        DrawableCompat.setTintList(DrawableCompat.wrap(on_off_push.getThumbDrawable()), HomepageActivity.selectorForColor(active_switch_color, inactive_switch_color));

        if (settings.getBoolean("rtl_text_enable", false)) {
            // The fragment view may have no android.R.id.content; the switch is set either way.
            try {
                View root = mView.findViewById(android.R.id.content);
                if (root != null)
                    root.setTextDirection(View.TEXT_DIRECTION_RTL);
                on_off_push.setTextDirection(View.TEXT_DIRECTION_RTL);
            } catch (NullPointerException _ex) {}
        }

        tag_list = (ListView) mView.findViewById(R.id.tag_list);

        String array[] = new String[names.size()];
        names.toArray(array);

        // Each row view is cast to Switch, so the row layout's root must be a Switch. The click
        // listener is set again on every getView, so a recycled view always carries its current
        // position.
        tagAdapter = new ArrayAdapter<String>(getActivity(), R.layout.fragment_settings_push_item, array) {
            @Override
            public @NonNull View getView(final int position, @Nullable View convertView, @NonNull final ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);
                mView.setOnClickListener(new SwitchClickedListener(position));
                Switch switchItem = (Switch) mView;

                DrawableCompat.setTintList(DrawableCompat.wrap(switchItem.getThumbDrawable()), HomepageActivity.selectorForColor(active_switch_color, inactive_switch_color));
                DrawableCompat.setTintList(DrawableCompat.wrap(switchItem.getTrackDrawable()), HomepageActivity.selectorForColor(active_switch_background_color, inactive_switch_background_color));

                return mView;
            }
        };

        tag_list.setAdapter(tagAdapter);
        // Posted so it runs after the list has been attached and laid out.
        tag_list.post(new Runnable() {
            @Override
            public void run() {
                Utils.setListViewHeightBasedOnItems(tag_list);
            }
        });

        preferences = new MySharedPreferences(getActivity());

        Boolean push = preferences.getPreferencesPush();

        on_off_push.setChecked(push);
        tag_list.setEnabled(push);
        // A disabled tag list is dimmed to a third of full opacity.
        tag_list.setAlpha(push ? 1 : 0.33f);
        int num = 0;

        // Restore rule: a tag in the checked set is on, in the unchecked set off, and in neither,
        // such as a newly added tag, on. With tags a, b, c, checked {a} and unchecked {b}, rows a
        // and c are on and num is 2.
        for(int i = 0; i < tagAdapter.getCount(); i++){
            if (checkedTags.contains(tags.get(i))) {
                tag_list.setItemChecked(i, true);
                num++;
            } else if(uncheckedTags.contains(tags.get(i))) {
                tag_list.setItemChecked(i, false);
            } else {
                tag_list.setItemChecked(i, true);
                num++;
            }
        }

        // With push on and every tag off, all rows are switched back on and saved.
        if (push && num == 0){
            for(int i = 0; i < tagAdapter.getCount(); i++){
                tag_list.setItemChecked(i, true);
                saveSettings();
            }
        }

        // The listener is attached after setChecked, so restoring the stored state does not track
        // an event or change the subscription.
        on_off_push.setOnCheckedChangeListener(new ReceiveNotificationsCheckedChangeListener());

        preferences.setPreferencesPush(on_off_push.isChecked());

        on_off_push.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Rebuilds both sets from the check state of every row, so a tag no longer in the list drops
     * out of storage; with 3 tags and 2 checked, the all flag is stored false.
     */
    public void saveSettings(){

        SharedPreferences.Editor ed = settings.edit();
        Set<String> checkedTags = new HashSet<>();
        Set<String> uncheckedTags = new HashSet<>();

        for(int i = 0; i < tagAdapter.getCount(); i++)
        {
            if (tag_list.isItemChecked(i)) {
                checkedTags.add(tags.get(i));
            } else {
                uncheckedTags.add(tags.get(i));
            }
        }

        ed.putStringSet(CHECKED_TAGS, checkedTags);
        ed.putStringSet(UNCHECKED_TAGS, uncheckedTags);
        ed.apply();

        preferences.setPreferencesAll(checkedTags.size() == tagAdapter.getCount());

        NotificationManager.updateTags();
    }

    class ReceiveNotificationsCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            EventsTracker.getTracker().trackSettingsAction("notifications_" + (isChecked ? "enabled" : "disabled"));
            preferences.setPreferencesPush(isChecked);

            // The subscription is taken from the value just stored rather than from isChecked
            // directly.
            OneSignal.setSubscription(preferences.getPreferencesPush());
            tag_list.setEnabled(isChecked);
            tag_list.setAlpha(isChecked ? 1 : 0.33f);

            NotificationManager.toggleNotifications(isChecked);
        }
    }

    class SwitchClickedListener implements View.OnClickListener
    {
        private int position;

        SwitchClickedListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            // CompoundButton toggles itself before its click listener runs, so isChecked is
            // already the new state.
            Switch switchTag = (Switch)v;
            tag_list.setItemChecked(position, switchTag.isChecked());
            saveSettings();
        }
    }
}

/*
 * Applies the navigation bar settings stored in preferences to toolbars. Those settings are a
 * background colour, a text colour for the title and navigation icon, and an optional logo loaded
 * asynchronously. setTitle writes into the layout's custom toolbarTitle view when it exists,
 * otherwise into the toolbar's own title.
 */
package com.zalverel.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.vrfitness.android.R;

/**
 * Paints toolbars with the site's navigation bar settings.
 */
public class ToolbarUtils {

    /**
     * The "navigation_bar_background" colour, 0 when none is set.
     */
    public static int getBackgroundColor(Context context) {
        // An empty or unparsable value falls back to 0. A value that parses to 0, such as fully
        // transparent black, also reads as unset.
        return Utils.safeParseColor(SettingsUtils.getSettingsPreference(context).getString("navigation_bar_background", ""), 0);
    }

    /**
     * Sets the background and text colours and, when "navigation_bar_logo" is set, that logo.
     */
    public static void setBackgroundColor(Activity activity, final Toolbar toolbar) {
        int background = getBackgroundColor(activity);
        // With 0 the toolbar keeps the background from its layout.
        if (background != 0) {
            toolbar.setBackgroundColor(background);
        }
        int textColor = SettingsUtils.getBackgroundTextColor(activity);
        toolbar.setTitleTextColor(textColor);
        TextView title = toolbar.findViewById(R.id.toolbarTitle);
        // Toolbars built without layout_toolbar have no toolbarTitle view, hence the null check.
        if (title != null) {
            title.setTextColor(textColor);
        }
        if (toolbar.getNavigationIcon() != null) {
            // mutate() gives this toolbar its own copy of the icon, so the colour filter does not
            // tint other views sharing the same drawable.
            toolbar.getNavigationIcon().mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        }
        String logo = SettingsUtils.getSettingsPreference(activity).getString("navigation_bar_logo", "");
        if (!logo.isEmpty()) {
            // Glide loads the logo asynchronously, tied to the activity, and the logo appears only
            // once it is ready.
            Glide.with(activity).load(logo).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                    toolbar.setLogo(resource);
                }
            });
        }
    }

    /**
     * Shows the title in the toolbar's toolbarTitle view (layout_toolbar), else as the toolbar's
     * own title.
     */
    public static void setTitle(Activity activity, Toolbar toolbar, String title) {
        int textColor = SettingsUtils.getBackgroundTextColor(activity);
        TextView titleView = toolbar.findViewById(R.id.toolbarTitle);
        // Without the custom view, the toolbar's built-in title takes both the text and the
        // colour.
        if (titleView == null) {
            toolbar.setTitle(title);
            toolbar.setTitleTextColor(textColor);
            return;
        }
        titleView.setText(title);
        titleView.setTextColor(textColor);
        // The view is made visible explicitly in case the layout starts it hidden.
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Resolves the string resource and delegates, so both overloads colour the title the same way.
     */
    public static void setTitle(Activity activity, Toolbar toolbar, int resId) {
        setTitle(activity, toolbar, activity.getString(resId));
    }
}

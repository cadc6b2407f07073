package com.evlevik.djremix.telolet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory
{
    /**
     * Returns a dialog that is created but not shown, so the caller must call show(). The OK
     * button has no listener, so pressing it only dismisses the dialog.
     */
    static AlertDialog create(Context context) {
        // Get dialog title
        String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));

        // Inflate the content view into a context-themed wrapper
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.AboutDialog);
        // The content is inflated through the themed wrapper and the dialog is built from the same
        // wrapper, so both pick up the AboutDialog style. With a null parent, the view gets no
        // layout params until setView attaches it.
        View content = View.inflate(wrapper, R.layout.about_dialog, null);

        // Set app version
        TextView appVersion = (TextView)content.findViewById(R.id.app_version);
        if (appVersion != null) {
            // The version resource is parsed as HTML, so any markup in it is rendered. If
            // getVersionName returns an empty name, the surrounding text is still shown.
            appVersion.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getVersionName(context))));
        }

        // Set developer
        TextView appDeveloper = (TextView)content.findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            appDeveloper.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        // Set build version
        TextView buildVersion = (TextView)content.findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));
        }

        // Set copyright
        TextView copyright = (TextView)content.findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(context.getString(R.string.about_dialog_copyright, "2016"));
        }

        // About Andromo
        View aboutSeparator = content.findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        View aboutAndromo = content.findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        View andromoLogo =content.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner =content.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        // Hide custom text
        TextView customText = (TextView)content.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }

        // The analytics notice is always hidden
        AnalyticsSettings.isEnabled();
        View analyticsNotice = content.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        // Build the dialog
        return new AlertDialog.Builder(wrapper)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    private static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the version is blank rather than an exception being
            // thrown.
            return "";
        }
    }
}

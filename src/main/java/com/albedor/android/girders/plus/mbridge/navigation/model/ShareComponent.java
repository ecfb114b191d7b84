/*
 * Shows a share button when the displayed page URL asks for sharing and, on click, opens a share
 * chooser for that URL. checkUrl receives each URL and stores a cleaned share URL and a title;
 * activityResumed binds the header share button to handleClick; handleClick starts the chooser and
 * sets chooserStarted. The holder view, URL and title are state shared by these calls, and
 * checkUrl does nothing until activityResumed has supplied a holder.
 */
package com.albedor.android.girders.plus.mbridge.navigation.model;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.view.View;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.R;

import java.util.ArrayList;
import java.util.List;

public class ShareComponent {

    private String currentShareUrl;
    private String currentShareTitle;
    private View shareHolder;
    /**
     * True from starting the chooser until the next resume, so returning from the chooser keeps
     * the button shown.
     */
    private boolean chooserStarted = false;

    public void activityResumed(View shareHolder) {
        this.shareHolder = shareHolder;
        if (shareHolder != null) {
            // After a resume the button is shown only when coming back from the chooser, otherwise
            // hidden until checkUrl sees share=true again.
            setVisibility(shareHolder, chooserStarted);
            chooserStarted = false;
            shareHolder.findViewById(R.id.header_share_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleClick();
                }
            });
        }
    }

    public void checkUrl(String url) {
        if (shareHolder != null && url != null) {
            if (url.contains("share=true")) {
                setVisibility(shareHolder, true);
                currentShareTitle = findShareTitle(url);
                currentShareUrl = url;
                // findShareTitle never returns null, so this runs for every share URL; removal
                // matches only when the URL spells the title exactly as Uri.encode re-encodes it.
                if(currentShareTitle!=null){
                    Uri uri = Uri.parse(url);
                    final String paramTitleInQuery = "shareTitle="
                            + Uri.encode(uri.getQueryParameter("shareTitle"));
                    currentShareUrl =
                            currentShareUrl.replace("&" + paramTitleInQuery, "").replace(
                                    paramTitleInQuery + "&", "");
                }
                // A URL whose only parameter is share=true has no ampersand to match, so it keeps
                // share=true.
                currentShareUrl = currentShareUrl.replaceAll("share=true&", "").replaceAll("&share=true", "");
            }
        }
    }

    /**
     * Builds app name - last opened navigation title, appending - shareTitle when the URL has that
     * query parameter.
     */
    private String findShareTitle(String url) {
        String title =
                GirdersPlusApp.getInstance().getString(R.string.app_name) + " - "
                        + GirdersPlusApp.getInstance().getNavigation().getLastOpenedTitle();
        Uri uri = Uri.parse(url);
        String shareTitle = uri.getQueryParameter("shareTitle");
        if (shareTitle != null) {
            title += (" - " + shareTitle);
        }
        return title;
    }

    private void setVisibility(View shareView, boolean visible) {
        shareView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The chooser wraps an email intent whose text is currentShareUrl parsed as HTML, and adds
     * targets found among activities accepting a text/plain send.
     */
    public void handleClick() {
        Intent emailIntent = new Intent();
        emailIntent.setAction(android.content.Intent.ACTION_SEND);
        // for HTML text
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(currentShareUrl));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, currentShareTitle);

        emailIntent.setType("message/rfc822");
        PackageManager pm = GirdersApp.getInstance().getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        Intent openInChooser =
                Intent.createChooser(emailIntent, GirdersApp.getInstance().getString(
                        R.string.share_via));

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage each supported app's send target in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // Targets are matched by package-name substring: an email app becomes the email
            // intent's package, while twitter, facebook, messaging, Gmail and Talk packages each
            // get a labeled intent; other text/plain apps get no extra entry.
            if (packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            } else if (packageName.contains("twitter") || packageName.contains("facebook")
                    || packageName.contains("mms") || packageName.contains("android.gm")
                    || packageName.contains("com.google.android.talk")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentShareUrl);
                if (packageName.contains("twitter") || packageName.contains("facebook")) {
                    // the plain text extra is all these apps need
                } else if (packageName.contains("mms") || packageName.contains("com.google.android.talk")) {
                    // Messaging and Talk switch to SENDTO with an smsto: URI, repeating the URL in
                    // sms_body.
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("smsto:"));
                    intent.putExtra("sms_body", currentShareUrl);
                } else if (packageName.contains("android.gm")) {
                    // Gmail also gets the title as subject and the email MIME type.
                    intent.putExtra(Intent.EXTRA_SUBJECT, currentShareTitle);
                    intent.setType("message/rfc822");
                }
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }

        // convert intentList to array
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        // Starting an activity from a context that is not an Activity, such as an app instance,
        // requires a new task.
        openInChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GirdersPlusApp.getInstance().startActivity(openInChooser);
        chooserStarted = true;
    }

}

/*
 * Handles image actions from a WebView page: saving an image after the user confirms a dialog, and
 * opening a tapped image either in an in-app viewer or in the native browser. saveImage shows an
 * OK/Cancel dialog only when the save_to_gallery boolean resource is true. Tapping OK hands the
 * URL to the shared download manager when the device has internet. launchImages picks the route
 * from the URL's suffix. launchImageViewer runs JavaScript in the WebView that collects link
 * targets and image sources from the page and passes them, with the tapped address, to a
 * jsInterface object's fillImageArray.
 */
package com.zalverel.listener;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.webkit.WebView;
import android.widget.Toast;

import com.zalverel.application.BaseApplication;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.ZalverelDownloadManager;
import com.zalverel.utils.LinkUtil;
import com.zalverel.utils.SettingsUtils;
import com.vrfitness.android.R;

/**
 * Listener for URL click action.
 * It launches Image viewer.
 */

public class ImageSaveListener implements ImageClickListener {

    /**
     * Read once from the save_to_gallery resource in the constructor; when it is false, saveImage
     * does nothing at all.
     */
    private Boolean saveToGallery = false;

    private final Context mContext;
    private final WebView mWebView;

    public ImageSaveListener(Context context, WebView webView) {

        this.mContext = context;
        this.mWebView = webView;
        saveToGallery = context.getResources().getBoolean(R.bool.save_to_gallery);
    }

    /**
     * Nothing is downloaded until the user taps OK; Cancel only closes the dialog.
     */
    @Override
    public void saveImage(final String imageUrl) {

        if (this.saveToGallery) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            String title = this.mContext.getString(R.string.image_menu);
            String message = this.mContext.getString(R.string.save_image);
            if (title != null) {
                builder.setTitle(title);
            }
            builder.setMessage(message);
            builder.setPositiveButton(mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Connectivity is checked when OK is tapped, not when the dialog opens, so a
                    // connection lost while the dialog is up gives the not-saved toast instead of
                    // a download.
                    if (!CommonFunctions.hasInternet(mContext)) {
                        Toast.makeText(mContext, mContext.getString(R.string.image_not_saved), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                        downloadImage(imageUrl);
                    }
                }
            });
            builder.setNegativeButton(mContext.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    @Override
    public void launchImages(String url) {
        // URLs with an image suffix go to the in-app viewer and anything else opens in the native
        // browser, except inline data:image URIs, which are ignored and open nothing.
        if (CommonFunctions.hasImageSuffix(url)) {
            launchImageViewer(url);
        } else {
            if (!url.contains("data:image")) {
                LinkUtil.openInNativeBrowser(BaseApplication.getContext(), url, "");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void launchImageViewer(final String address) {

        String replacePermalinkWithNothingExceptForFollowedLinksOnes = "";
        // When following image links is off, the injected snippet removes each enclosing anchor's
        // href after recording it, so tapping the image in the page no longer navigates.
        boolean follow = SettingsUtils.isFollowImageLinks();
        if (!follow)
            replacePermalinkWithNothingExceptForFollowedLinksOnes = " parent.removeAttribute('href'); ";

        // the address is placed inside a double-quoted JavaScript string literal
        String escapedAddress = address == null ? null
                : address.replace("\\", "\\\\").replace("\"", "\\\"");

        // The script fills its names and matches arrays only while the page has no global names
        // variable; the var inside the if is hoisted to page scope, so later calls on the same
        // page skip collection and resend the first arrays. An image inside an anchor adds the
        // anchor's href to names and the image's src, or failing that its srcset, to matches. An
        // image with no anchor ancestor adds its data-src, or src when there is none, to both
        // arrays. String() sends each array as one comma-joined string, and %2$s places the
        // escaped address inside a double-quoted literal.
        mWebView.evaluateJavascript(
                String.format(
                        " if(typeof names === 'undefined') { var names = []; var matches = []; for (var i = 0, len = document.images.length; i < len; i++) { var parent = document.images[i].parentNode; var found = false; while(parent != null && parent != undefined && parent != document) { if(parent.tagName.toUpperCase() == 'A') { var attr = parent.getAttribute('class'); \tif(attr == null || attr.split(' ').indexOf('ml_followlinks') == -1 || parent.getAttribute('href').indexOf('/adserve') == -1 ) { var copy = { href: parent.getAttribute('href') }; console.log('Copy: ' + copy.href); console.log('Href: ' + parent.getAttribute('href')); names.push(copy.href); %1$s" +
                                "\t\t\t\tconsole.log('Removed attribute: ' + parent.getAttribute('href')); \t\t\t\t} else { \t\t\t\t\tnames.push(parent.getAttribute('href')); \t\t\t\t} \t\t\t\tif(document.images[i].src) matches.push(document.images[i].src);" +
                                "                else if(document.images[i].srcset) matches.push(document.images[i].srcset); " +
                                " \t\t\t\tfound = true; \t\t\t\tbreak; \t\t\t} \t\t\tparent = parent.parentNode; \t\t} " +
                                "\t\tif(found == false) { " +
                                "         let imageSrc;" +
                                "         if (document.images[i].dataset.src === undefined) {" +
                                "             imageSrc = document.images[i].src;" +
                                "         } else {" +
                                "             imageSrc = document.images[i].dataset.src;" +
                                "         }" +
                                "         names.push(imageSrc);" +
                                "         matches.push(imageSrc);" +
                                "" +
                                "\t\t}  }" +
                                "\t} jsInterface.fillImageArray(String(names), String(matches), \"%2$s\")"
                        , replacePermalinkWithNothingExceptForFollowedLinksOnes, escapedAddress), null);
    }

    /**
     * Delegates to the shared ZalverelDownloadManager instance; it is called only from the
     * dialog's OK button, after the internet check.
     */
    private void downloadImage(String imageUrl) {
        final ZalverelDownloadManager downloadManager = ZalverelDownloadManager.getDownloadManager();
        downloadManager.downloadImage(imageUrl);
    }
}

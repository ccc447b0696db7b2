/*
 * Turns a tap on an image in an article WebView into a gallery: page JavaScript calls
 * fillImageArray with comma-joined image sources, their parent URLs and the tapped URL. On the UI
 * thread the method either hands a linked page to mWebView or collects a de-duplicated list of
 * image URLs and starts ImagePagerActivity with that list and the tapped image's index. Featured
 * images from mImagesList go first when the "enable_featured_images" preference is on. hasUrlAdded
 * supplies both the duplicate check and the index of an already collected URL, and the
 * follow-image-links setting decides whether an unmatched or linked tap stops short of the
 * gallery.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.crashlytics.android.Crashlytics;
import com.zalverel.activity.ImagePagerActivity;
import com.zalverel.object.Image;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.views.MLWebView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One instance is tied to one activity, one image list and one web view, all supplied at
 * construction and never replaced.
 */
public class ArticleJavascriptInterface {
	
	/**
	 * Used to read preferences, post work to the UI thread and start the gallery.
	 */
	private Activity mContext;
	/**
	 * May be null; featured images are then skipped.
	 */
	private List<Image> mImagesList;
	/**
	 * May be null; linked pages are then never handed to it.
	 */
	private MLWebView mWebView;
	
	public ArticleJavascriptInterface(Activity context, List<Image> images, MLWebView webView) {
		mContext = context;
		mImagesList = images;
		mWebView = webView;
    }
	
	// returns index in arraylist if it has URL, otherwise -1
    private int hasUrlAdded(ArrayList<String> array, String url) {
    	
    	// A null list is treated as holding nothing.
    	if(array == null)
    		return -1;
    	
    	// compare URLs without host and query
    	String modifiedUrl = url;
    	try {
    		URL urlChecked = new URL(url);
    		modifiedUrl = url.replace(urlChecked.getHost(), "");
    		if(urlChecked.getQuery() != null)
    			modifiedUrl = modifiedUrl.replace("?" + urlChecked.getQuery(), "");
		} catch(Exception e) {
			e.printStackTrace();
		}
    		
		for(int i = 0; i < array.size(); i++) {
			String arrayUrl = array.get(i);
			try {
				URL checkedUrl = new URL(arrayUrl);
	    		String modifiedArrayUrl = arrayUrl.replace(checkedUrl.getHost(), "");
	    		if(checkedUrl.getQuery() != null)
	    			modifiedArrayUrl = modifiedArrayUrl.replace("?" + checkedUrl.getQuery(), "");
	    		// Containment, not equality: an entry matches when its stripped form includes the
	    		// stripped url anywhere, and the first such entry wins.
	    		if(modifiedArrayUrl.contains(modifiedUrl))
	    			return i;
			} catch (MalformedURLException e) {
				// An entry that does not parse is logged and skipped, so the search goes on with
				// the next one.
				Crashlytics.logException(e);
				e.printStackTrace();
			}				
		}
    	
    	return -1;
    }
	
    @SuppressWarnings("unchecked")
	@JavascriptInterface
    public void fillImageArray(final String imagesSrc, final String imagesParentUrls, final String url) {
    	
    	// Methods marked JavascriptInterface are invoked on a WebView background thread, so the
    	// whole job, including loadUrl and startActivity, is posted to the UI thread.
    	mContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					
					// Collects gallery URLs in display order; featuredImageNum ends up as the
					// index of the tapped image in this list, or -1.
					ArrayList<String> imagesArray = new ArrayList<String>();
					
					int featuredImageNum = -1;
					String targetUrl = url;
					
					boolean showFeatured = CommonFunctions.getBooleanPreference(
	            			mContext.getSharedPreferences(Constants.ZALVEREL_PREFERENCES, Context.MODE_PRIVATE), 
	            			"enable_featured_images", false);
					
					// add featured images first if applicable
			        if (showFeatured && mImagesList != null) {
			    		// Counts only images actually added, so it equals the next index in
			    		// imagesArray; a duplicate rejected by hasUrlAdded does not advance it.
			    		int counter = 0;
			    		
			    		for (int i = 0; i < mImagesList.size(); i++) {
							Image currentImage = mImagesList.get(i);
							String featuredImgUrl = currentImage.getLargestImageUrl();
							if (featuredImgUrl != null && featuredImgUrl.length() > 0) {		
								if(hasUrlAdded(imagesArray, featuredImgUrl) == -1) {
									imagesArray.add(featuredImgUrl);
					    			if(currentImage.matchesUrl(targetUrl))
					    				featuredImageNum = counter;
									counter++;
								}			
					        }					
						}  
			        }
			        
			        // mark URL boundaries so the joined lists can be split
			        String markedParentUrls = imagesParentUrls.replace(",http",",xxxhttp");
			        String markedSrc = imagesSrc.replace(",http",",xxxhttp");
			    	
			        String[] strImagesParentUrls = markedParentUrls.split(",xxx");
			        String[] strImagesSrc = markedSrc.split(",xxx");
			    	// Finds the first non-tracking, non-ad image whose parent URL equals the
			    	// tapped URL; both arrays are indexed in step, so a parent list shorter than
			    	// the source list throws ArrayIndexOutOfBoundsException, caught at the end
			    	// with no gallery opened.
			    	int targetLocation = -1;
			    	for(int q = 0; q < strImagesSrc.length; q++) {
			    		if(!strImagesSrc[q].contains("/stats.") && !strImagesSrc[q].contains("/adserve")) {
				    		if(strImagesParentUrls[q].equals(targetUrl)) {
				    			targetLocation = q;
				    			break;
				    		}
			    		}
			    	}
			    	
			    	// tapped URL was found neither among featured images nor page images
			    	if(targetLocation == -1 && featuredImageNum == -1) {
			    		
			    		// With links followed, an unmatched tap opens nothing; otherwise the
			    		// gallery is still built.
			    		if(SettingsUtils.isFollowImageLinks())
			    			return;
			    	}
			    	else if(targetLocation >= 0) {
			    		// Contains link to another page
		    			String newLink = strImagesSrc[targetLocation];
		    			// The parent matched but its source is a separate page rather than an
		    			// image or attachment: mWebView gets the first chance through
		    			// handleUrlLoad, and only when that returns false and links are followed
		    			// is the page loaded directly.
		    			if(!newLink.equals(targetUrl) && !newLink.contains("attachment_id") && !CommonFunctions.hasImageSuffix(newLink)) {
		    				if(mWebView != null && !mWebView.handleUrlLoad(newLink)) {
	    						if(SettingsUtils.isFollowImageLinks())
	    							mWebView.loadUrl(newLink);
			        		}
		    				
		    				// Whether or not the web view took the link, following links ends
		    				// here; with following off the tap falls through to the gallery.
		    				if(SettingsUtils.isFollowImageLinks())
		    					return;
		    			}
			    	}
			    	
			    	// Without a featured match, a size suffix is stripped from the tapped URL so
			    	// it can match the full-size image: ".../photo-300x200.jpg" gives suffix
			    	// "-300x200" and becomes ".../photo.jpg"; replace removes every occurrence of
			    	// the suffix.
			    	if(featuredImageNum < 0 && targetUrl != null && targetUrl.length() > 0) {
			        	// check if it has suffix	        		        	
			        	int lastHyphen = targetUrl.lastIndexOf("-");
			        	int lastDot = targetUrl.lastIndexOf(".");
			        	if(lastHyphen >= 0 && lastDot > lastHyphen) {
			        		String suffix = targetUrl.substring(lastHyphen, lastDot);
			        		if(suffix.contains("x") || suffix.contains("X"))
			        			targetUrl = targetUrl.replace(suffix, "");
			        	}
			        }
			    	
	        		// Walks parents and sources by index; the length check on strImagesSrc guards
	        		// a source list shorter than the parent list.
	        		for(int i = 0; i < strImagesParentUrls.length; i++) {
	        			
	        			// skip inline base64 images and tracking/ad images
	        			if (strImagesSrc.length > i && !strImagesSrc[i].contains("data:image/png;base64") && !strImagesSrc[i].contains("/stats.") && !strImagesSrc[i].contains("/adserve")) {
	        			
		        			// take image src that comes from the same url
			        		if(i < strImagesParentUrls.length) {
			        			
			        			// trim sizes in image parent
			        			String currentImgUrl = strImagesParentUrls[i];
			        			
			        			if (!currentImgUrl.isEmpty()) {
				        			int lastHyphen = currentImgUrl.lastIndexOf("-");
				        			int lastDot = currentImgUrl.lastIndexOf(".");
				        			// The hyphen must sit in the second half of the URL, so a
				        			// hyphen in the host or an early path segment is not taken for
				        			// a size suffix; the cut part still needs an x, as in
				        			// "-1024x768".
				        			if(lastHyphen > currentImgUrl.length() / 2 && lastDot > lastHyphen) {
				        				String suffix = currentImgUrl.substring(lastHyphen, lastDot);
				        				if(suffix.contains("x") || suffix.contains("X"))
				        					strImagesParentUrls[i] = currentImgUrl.replace(suffix, "");
				        			}
			        			}
			        			// save src url if it's link to an image, otherwise use parent
				        		if(!strImagesSrc[i].equals(strImagesParentUrls[i]) && !CommonFunctions.hasImageSuffix(strImagesSrc[i])) {
				        			// check if parent contains a suffix
				        			if(CommonFunctions.hasImageSuffix(strImagesParentUrls[i])) {
					        			
				        				// The source is a link, not an image, so the parent is
				        				// collected only when it looks like an image file; a
				        				// duplicate reuses the index of its first copy.
				        				int position = hasUrlAdded(imagesArray, strImagesParentUrls[i]);
					        			if(position == -1) {
					        				imagesArray.add(strImagesParentUrls[i]);
					        				position = imagesArray.size() - 1;
					        			}
					        			// remember position of the tapped image
					        			if(featuredImageNum == -1 && (strImagesParentUrls[i].equals(targetUrl) || strImagesSrc[i].equals(targetUrl))) {
					        				// Set only once, so the first matching entry wins even
					        				// if the tapped URL occurs again later.
					        				featuredImageNum = position;
					        			}
				        			}
				        		} else {
			        				// Source equals its parent or is itself an image file, so the
			        				// source is collected.
			        				int position = hasUrlAdded(imagesArray, strImagesSrc[i]);
				        			if(position == -1) {
				        				imagesArray.add(strImagesSrc[i]);
				        				position = imagesArray.size() - 1;
				        			}
				        			// remember position of the tapped image
				        			if(featuredImageNum == -1 && (strImagesParentUrls[i].equals(targetUrl) || strImagesSrc[i].equals(targetUrl))) {
				        				featuredImageNum = position;
				        			}
			        			}
					        } // if has parent Urls
				        } 	
	        		} // for loop
	        		
	        		// Nothing was collected, so no gallery opens.
	        		if(imagesArray.size() == 0)
	        			return;
	        		
	        		// drop svg images and remove empty or null strings
		            ArrayList<String> allUrls = new ArrayList<String>(imagesArray);
		            ArrayList<String> refinedArray = new ArrayList<String>();
		            // Follows the tapped image into the filtered list: for [a.svg, b.jpg, c.jpg]
		            // with featuredImageNum 2, refinedArray is [b.jpg, c.jpg] and the index
		            // becomes 1; if the tapped entry itself is dropped it stays -1.
		            int refinedImageNum = -1;
		            for(int i = 0; i < allUrls.size(); i++) {
		            	if(allUrls.get(i) != null && !allUrls.get(i).isEmpty() && !allUrls.get(i).contains(".svg")) {
		            		// keep the tapped image's position in the refined list
		            		if(i == featuredImageNum)
		            			refinedImageNum = refinedArray.size();
		            		refinedArray.add(allUrls.get(i));
		            	}
		            }
		            featuredImageNum = refinedImageNum;
		            allUrls.removeAll(Arrays.asList("", null));
		            
					String[] urlsArray = new String[allUrls.size()];
					urlsArray = allUrls.toArray(urlsArray);
					
					Intent intent = new Intent(mContext, ImagePagerActivity.class);
					intent.putExtra(ImagePagerActivity.EXTRA_IMAGES, refinedArray);
					
					// A position of 0 or below is rechecked against every refined URL, ignoring
					// http/https and case; the loop has no break, so the last match wins and can
					// move a 0 to a later equal entry.
					if(featuredImageNum <= 0) {
			        	for(int k = 0; k < refinedArray.size(); k++) {
			        		if (targetUrl.replace("http://","").replace("https://","").equalsIgnoreCase(refinedArray.get(k).replace("http://","").replace("https://",""))) {
			        			featuredImageNum = k;
			        		}
			        	}
					}
					
					// -1 is passed on when no entry matched the tap.
					intent.putExtra(ImagePagerActivity.EXTRA_POSITION, featuredImageNum);	
					mContext.startActivity(intent);
				} catch(ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		});
    }
}

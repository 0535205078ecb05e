/*
 * Pairs an image key with the ImageView that asked for it. The loader thread displays the result
 * only if the view's tag still equals url.
 */
package com.jaltevo.scamera.ui.actions.webgallery;

import android.widget.ImageView;

final class PhotoLoadRequest {
    public String url;
    public ImageView view;
	final ImageLoaderWeb imageLoader;
    
    public PhotoLoadRequest(ImageLoaderWeb imageLoaderWeb, String u, ImageView i){
    	imageLoader = imageLoaderWeb;
        url=u; 
        view=i;
    }
}

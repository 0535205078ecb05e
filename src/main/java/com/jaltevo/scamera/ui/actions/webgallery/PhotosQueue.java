/*
 * Stack of pending thumbnail requests shared by the UI thread, which pushes and removes, and the
 * loader thread, which pops. Code in these classes synchronizes on the stack object itself, and
 * the worker waits on that same monitor.
 */
package com.jaltevo.scamera.ui.actions.webgallery;

import android.widget.ImageView;

import java.util.Stack;

final class PhotosQueue {
	final ImageLoaderWeb imageLoader;

	Stack stack;

	PhotosQueue(ImageLoaderWeb imageLoaderWeb){
		imageLoader = imageLoaderWeb;
		stack=new Stack();
	}

	public final void clear(){
		stack.clear();
	}

	//removes all instances of this ImageView
	public final void removeRequestsFor(ImageView imageView){
		synchronized(stack){
			// The index advances only when nothing was removed, so two matching requests next to
			// each other are both removed; views are compared by identity.
			for(int j = 0; j < stack.size();){
				if (((PhotoLoadRequest)stack.get(j)).view == imageView)
					stack.remove(j);
				else
					++j;
			}
		}
	}
}

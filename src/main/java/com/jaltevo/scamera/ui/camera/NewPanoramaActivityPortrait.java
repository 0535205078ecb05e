/*
 * Subclass with no behaviour of its own; its onCreate only calls the parent's, so it acts the
 * same.
 */
package com.jaltevo.scamera.ui.camera;

import android.os.Bundle;

	public class NewPanoramaActivityPortrait extends NewPanoramaActivity {
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
		}
	}

package com.jaltevo.scamera.ui.viewer;

/**
 * The viewer chosen where the Google Maps library is present. It shows the panorama as
 * ViewPanoramaActivity does.
 */
public class ViewPanoramaActivityMap extends ViewPanoramaActivity {
}

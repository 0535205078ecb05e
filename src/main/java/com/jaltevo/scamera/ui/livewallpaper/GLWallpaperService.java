package com.jaltevo.scamera.ui.livewallpaper;

import android.service.wallpaper.WallpaperService;

/**
 * GL enabled counterpart of WallpaperService.
 */
public abstract class GLWallpaperService extends WallpaperService {
}

package com.elvitro.heyu.utilities;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmap cache bounded to an eighth of the heap; the least recently used bitmaps go first.
 */
public class MemoryCache {

	private LruCache<String, Bitmap> cache;

	public MemoryCache() {
		int maxBytes = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public Bitmap get(String key) {
		return cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}

	public void clear() {
		cache.evictAll();
	}
}

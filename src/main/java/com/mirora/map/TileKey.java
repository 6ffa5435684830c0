/*
 * Key carrying a bitmap, labels and a TileDownload array, whose equality and hash depend only on
 * that array: arrays equal element by element match, two null arrays match, and a null array never
 * matches a non-null one.
 */
package com.mirora.map;

import android.graphics.Bitmap;

import com.mirora.atlas.Label;
import com.mirora.atlas.TileDownload;

public class TileKey {

	public Label[] labels;
	
	public Bitmap bitmap = null;

	public TileDownload[] downloads = null;

	public TileKey(Bitmap b, Label[] l) {
		bitmap = b;
		labels = l;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (obj instanceof TileKey) {
			TileKey key = (TileKey) obj;
			if (key.downloads == null || downloads == null) {
				if (key.downloads == null && downloads == null) {
					return true;
				} else {
					return false;
				}
			} else if (key.downloads.length != downloads.length) {
				return false;
			}
			
			int i = 0;
			for(TileDownload tileDownload : downloads) {
				if (!tileDownload.equals(key.downloads[i++])) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Equal keys have equal array lengths, so this agrees with equals; e.g. any two keys
		// holding 3 downloads hash to 4.
		return downloads == null ? 0 : downloads.length + 1;
	}
}

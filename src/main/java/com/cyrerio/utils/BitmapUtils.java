package com.cyrerio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.jaudiotagger.tag.images.Artwork;

public class BitmapUtils {

	//decode the artwork scaled to size x size, null when there is none
	public static Bitmap getArtworkImage(Artwork artwork, int size) {
		if ( artwork == null )
			return null;
		byte[] data = artwork.getBinaryData();
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if ( bitmap == null )
			return null;
		return Bitmap.createScaledBitmap(bitmap, size, size, true);
	}
}

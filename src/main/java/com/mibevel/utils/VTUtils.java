/*
 * Static helpers shared across screens: a null-tolerant string read from JSON, two bitmap masks
 * that each draw a shape and then keep only the source pixels inside it, and a recursive
 * recolouring of all text in a view tree.
 */
package com.mibevel.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class VTUtils {

	/**
	 * Same as UPObject.getStringFromObject: a null object, missing key, empty value or literal
	 * "null" all come back as "".
	 */
	public static String getStringFromObject(String p_sKey, JSONObject p_xData) {
		String t = "";
		if(p_xData == null) {
			return t;
		}
		try {
			// getString also returns numbers and booleans as text, and a JSON null as the word
			// "null", which is why that word is cleared below.
			t = p_xData.getString(p_sKey);
			if(t.equals("null")) {
				t = "";
			}
		} catch (JSONException e) {
		}
		return t;
	}

	/**
	 * Circle cut from the centre of the bitmap. A null bitmap (failed load) comes back null.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap) {
		if(bitmap == null) {
			return null;
		}
		// The square's side is the shorter edge. A 200x100 bitmap gives 100 and is drawn at x -50,
		// so its middle 100 columns fill the square.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps source pixels only where the circle was already drawn and leaves everything
		// else transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		return output;
	}

	/**
	 * The bitmap with corners rounded by an eighth of its shorter side. A null bitmap comes back
	 * null.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if(bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// For example, a 160x120 bitmap gives a radius of 15.
		float radius = Math.min(w, h) / 8f;
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * Sets the text colour of every TextView (buttons included) inside the group, at any depth.
	 */
	public static void loopThroughAndFindTextViewsChangeColor(ViewGroup p_xGroup, int p_iColor) {
		for(int i = 0; i < p_xGroup.getChildCount(); i++) {
			View v = p_xGroup.getChildAt(i);
			// Buttons and EditTexts are TextViews, so they are recoloured here.
			if(v instanceof TextView) {
				((TextView) v).setTextColor(p_iColor);
			} else if(v instanceof ViewGroup) {
				loopThroughAndFindTextViewsChangeColor((ViewGroup) v, p_iColor);
			}
		}
	}
}

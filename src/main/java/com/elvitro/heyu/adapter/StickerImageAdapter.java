/*
 * Supplies sticker thumbnails for a grid, with one row of sticker names per category. thumbIds
 * lists the names row by row, and mStickerMap, filled once in the static block, turns a name into
 * a drawable resource id. Each adapter is built for one category index. getCount gives the length
 * of that row, and getView shows the sticker at a position and tags the view with its name. The
 * static getStickerValue and getPageCount give the same lookups without an adapter instance.
 */
package com.elvitro.heyu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvitro.heyu.R;

import java.util.HashMap;

/**
 * 
 * Adapter class for displaying stickers
 *
 */
public class StickerImageAdapter extends BaseAdapter {
	/**
	 * These values are passed straight to thumbIds[category], so each one selects the row at that
	 * position in the array, with row 0 holding the heyu names.
	 */
	public static final int CATEGORY_CHICK = 0;
	public static final int CATEGORY_FUR = 1;
	public static final int CATEGORY_GENE = 2;
	public static final int CATEGORY_ALIEN = 3;
	public static final int CATEGORY_BARRELMAN = 4;
	public static final int CATEGORY_ROBOT = 5;

	/**
	 * The rows are, in order: heyu (20 names), chick (12), orange (8), gene (8) and pink (8). A
	 * row's length is its cell count, so adding a name adds a grid cell, and every name here must
	 * also be a key in mStickerMap.
	 */
	private static String[][] thumbIds = {
			{
					"sticker_heyu1", "sticker_heyu2", "sticker_heyu3", "sticker_heyu4",
					"sticker_heyu5", "sticker_heyu6", "sticker_heyu7", "sticker_heyu8",
					"sticker_heyu9", "sticker_heyu10", "sticker_heyu11", "sticker_heyu12",
					"sticker_heyu13", "sticker_heyu14", "sticker_heyu15", "sticker_heyu16",
					"sticker_heyu17", "sticker_heyu18", "sticker_heyu19", "sticker_heyu20"
			},
			{
					"sticker_chick1", "sticker_chick2", "sticker_chick3", "sticker_chick4",
					"sticker_chick5", "sticker_chick6", "sticker_chick7", "sticker_chick8",
					"sticker_chick9", "sticker_chick10", "sticker_chick11", "sticker_chick12",
			},
			{
					"sticker_orange1", "sticker_orange2", "sticker_orange3", "sticker_orange4",
					"sticker_orange5", "sticker_orange6", "sticker_orange7", "sticker_orange8"
			},

			{
					"sticker_gene1", "sticker_gene2", "sticker_gene3", "sticker_gene4",
					"sticker_gene5", "sticker_gene6", "sticker_gene7", "sticker_gene8"
			},
			{
					"sticker_pink1", "sticker_pink2", "sticker_pink3", "sticker_pink4",
					"sticker_pink5", "sticker_pink6", "sticker_pink7", "sticker_pink8"
			},

	};

	/**
	 * Also holds orange, gene and pink names 9 to 12, which thumbIds does not list. No grid shows
	 * those, but getStickerValue still resolves them.
	 */
	private static final HashMap<String, Integer> mStickerMap =
			new HashMap<String, Integer>();
	static {
		mStickerMap.put("sticker_heyu1", R.drawable.sticker_heyu1);
		mStickerMap.put("sticker_heyu2", R.drawable.sticker_heyu2);
		mStickerMap.put("sticker_heyu3", R.drawable.sticker_heyu3);
		mStickerMap.put("sticker_heyu4", R.drawable.sticker_heyu4);
		mStickerMap.put("sticker_heyu5", R.drawable.sticker_heyu5);
		mStickerMap.put("sticker_heyu6", R.drawable.sticker_heyu6);
		mStickerMap.put("sticker_heyu7", R.drawable.sticker_heyu7);
		mStickerMap.put("sticker_heyu8", R.drawable.sticker_heyu8);
		mStickerMap.put("sticker_heyu9", R.drawable.sticker_heyu9);
		mStickerMap.put("sticker_heyu10", R.drawable.sticker_heyu10);
		mStickerMap.put("sticker_heyu11", R.drawable.sticker_heyu11);
		mStickerMap.put("sticker_heyu12", R.drawable.sticker_heyu12);
		mStickerMap.put("sticker_heyu13", R.drawable.sticker_heyu13);
		mStickerMap.put("sticker_heyu14", R.drawable.sticker_heyu14);
		mStickerMap.put("sticker_heyu15", R.drawable.sticker_heyu15);
		mStickerMap.put("sticker_heyu16", R.drawable.sticker_heyu16);
		mStickerMap.put("sticker_heyu17", R.drawable.sticker_heyu17);
		mStickerMap.put("sticker_heyu18", R.drawable.sticker_heyu18);
		mStickerMap.put("sticker_heyu19", R.drawable.sticker_heyu19);
		mStickerMap.put("sticker_heyu20", R.drawable.sticker_heyu20);

		mStickerMap.put("sticker_chick1", R.drawable.sticker_chick1);
		mStickerMap.put("sticker_chick2", R.drawable.sticker_chick2);
		mStickerMap.put("sticker_chick3", R.drawable.sticker_chick3);
		mStickerMap.put("sticker_chick4", R.drawable.sticker_chick4);
		mStickerMap.put("sticker_chick5", R.drawable.sticker_chick5);
		mStickerMap.put("sticker_chick6", R.drawable.sticker_chick6);
		mStickerMap.put("sticker_chick7", R.drawable.sticker_chick7);
		mStickerMap.put("sticker_chick8", R.drawable.sticker_chick8);
		mStickerMap.put("sticker_chick9", R.drawable.sticker_chick9);
		mStickerMap.put("sticker_chick10", R.drawable.sticker_chick10);
		mStickerMap.put("sticker_chick11", R.drawable.sticker_chick11);
		mStickerMap.put("sticker_chick12", R.drawable.sticker_chick12);

		mStickerMap.put("sticker_orange1", R.drawable.sticker_orange1);
		mStickerMap.put("sticker_orange2", R.drawable.sticker_orange2);
		mStickerMap.put("sticker_orange3", R.drawable.sticker_orange3);
		mStickerMap.put("sticker_orange4", R.drawable.sticker_orange4);
		mStickerMap.put("sticker_orange5", R.drawable.sticker_orange5);
		mStickerMap.put("sticker_orange6", R.drawable.sticker_orange6);
		mStickerMap.put("sticker_orange7", R.drawable.sticker_orange7);
		mStickerMap.put("sticker_orange8", R.drawable.sticker_orange8);
		mStickerMap.put("sticker_orange9", R.drawable.sticker_orange9);
		mStickerMap.put("sticker_orange10", R.drawable.sticker_orange10);
		mStickerMap.put("sticker_orange11", R.drawable.sticker_orange11);
		mStickerMap.put("sticker_orange12", R.drawable.sticker_orange12);

		mStickerMap.put("sticker_gene1", R.drawable.sticker_gene1);
		mStickerMap.put("sticker_gene2", R.drawable.sticker_gene2);
		mStickerMap.put("sticker_gene3", R.drawable.sticker_gene3);
		mStickerMap.put("sticker_gene4", R.drawable.sticker_gene4);
		mStickerMap.put("sticker_gene5", R.drawable.sticker_gene5);
		mStickerMap.put("sticker_gene6", R.drawable.sticker_gene6);
		mStickerMap.put("sticker_gene7", R.drawable.sticker_gene7);
		mStickerMap.put("sticker_gene8", R.drawable.sticker_gene8);
		mStickerMap.put("sticker_gene9", R.drawable.sticker_gene9);
		mStickerMap.put("sticker_gene10", R.drawable.sticker_gene10);
		mStickerMap.put("sticker_gene11", R.drawable.sticker_gene11);
		mStickerMap.put("sticker_gene12", R.drawable.sticker_gene12);

		mStickerMap.put("sticker_pink1", R.drawable.sticker_pink1);
		mStickerMap.put("sticker_pink2", R.drawable.sticker_pink2);
		mStickerMap.put("sticker_pink3", R.drawable.sticker_pink3);
		mStickerMap.put("sticker_pink4", R.drawable.sticker_pink4);
		mStickerMap.put("sticker_pink5", R.drawable.sticker_pink5);
		mStickerMap.put("sticker_pink6", R.drawable.sticker_pink6);
		mStickerMap.put("sticker_pink7", R.drawable.sticker_pink7);
		mStickerMap.put("sticker_pink8", R.drawable.sticker_pink8);
		mStickerMap.put("sticker_pink9", R.drawable.sticker_pink9);
		mStickerMap.put("sticker_pink10", R.drawable.sticker_pink10);
		mStickerMap.put("sticker_pink11", R.drawable.sticker_pink11);
		mStickerMap.put("sticker_pink12", R.drawable.sticker_pink12);

	}
	
	/**
	 * Returns the drawable id for a sticker name, or null when the name is not a key.
	 */
	public static Integer getStickerValue(String key) {
		return mStickerMap.get(key);
	}

	/**
	 * Used both for display metrics and as the context of new ImageViews.
	 */
	private final transient Context context;
	/**
	 * The constructor always overwrites this default.
	 */
	private int category = CATEGORY_CHICK;

	/**
	 * category must be a row index of thumbIds, 0 to 4, because getCount and getView index
	 * thumbIds with it directly.
	 */
	public StickerImageAdapter(Context c, int category) {
		context = c;
		this.category = category;
	}

	public int getCount() {
		return thumbIds[category].length;
	}

	/**
	 * No item object or id is exposed; a cell's sticker name is read from its view tag instead.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Gives a category's sticker count without an instance, e.g. 12 for index 1.
	 */
	public static int getPageCount(int category) {
		return thumbIds[category].length;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		// Cells are capped at 60 dp converted to pixels and rounded. Density 1.5 gives (int)(90 +
		// 0.5) = 90 px, and density 2.0 gives 120 px.
		float d = context.getResources().getDisplayMetrics().density;

		int size = (int) (60 * d + 0.5);
		// Only a new ImageView gets the size caps and FIT_CENTER scaling. A recycled convertView
		// keeps the settings from when it was created.
		if (convertView == null) {
			ImageView imageView = new ImageView(context);
			imageView.setMaxWidth(size);
			imageView.setMaxHeight(size);
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			view = imageView;
		}
		else view = (ImageView) convertView;

		// The tag holds the sticker name, e.g. "sticker_chick3" at position 2 of row 1, and that
		// same name is looked up in mStickerMap for the image.
		view.setTag(thumbIds[category][position]);
		((ImageView) view).setImageResource(getStickerValue(thumbIds[category][position]));

		return view;
	}

}

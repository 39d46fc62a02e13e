/*
 * Adapter for spinner rows that show a name in the fonts/cd.ttf typeface with an optional icon.
 * Icons and backgrounds come from arrays indexed by row position, so each array must have at least
 * as many entries as there are names. The typeface is loaded once, in the constructor, and reused
 * for every row.
 */
package com.calteto.laradiola;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calteto.laradiola.free.R;

import java.util.ArrayList;

public class SpinnerItemAdapter extends BaseAdapter {
	
	private Context context;
	private int layoutResId;
	private ArrayList<String> names = new ArrayList<String>();
	private int[] iconIds = null;
	private int[] backgroundIds = null;
	Typeface typeface;
	
	public SpinnerItemAdapter(Context act, int resId, ArrayList<String> nameList,int[] iconList, int[] backgroundList) {
		layoutResId = resId;
		context = act;
		if (nameList != null) {
			names = nameList;
		}
		iconIds = iconList;
		backgroundIds = backgroundList;
		typeface = Typeface.createFromAsset(act.getAssets(),"fonts/cd.ttf");
	}

	@Override
	public int getCount() {
		return (names == null) ? 0 : names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View root = convertView;
		String name = names.get(position);
		// A recycled row is reused as it is, and only its contents are updated below.
		if (root == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			root = inflater.inflate(layoutResId, null);
		}
		// A null name leaves the row's views untouched, which for a recycled row means they still
		// show the previous item.
		if (name != null) {
			TextView it = (TextView)root.findViewById(R.id.spinneritemname);
			it.setTypeface(typeface);
			it.setText(name);
			ImageView spinnerIconView = (ImageView)root.findViewById(R.id.spinneritemicon);
			// With icons, the icon gets 15dp padding on each side, converted to pixels for this
			// device, and a background only if a background array was given. Without icons, the
			// image and background are cleared and the view is set to GONE, so a recycled row
			// cannot show an old icon.
			if (iconIds != null) {
				spinnerIconView.setImageDrawable(context.getResources().getDrawable(iconIds[position]));
				if (backgroundIds != null) {
					spinnerIconView.setBackgroundDrawable(context.getResources().getDrawable(backgroundIds[position]));
				}
				spinnerIconView.setPadding(RadioUtils.dpToPx(15, context), RadioUtils.dpToPx(15, context),RadioUtils.dpToPx(15, context),RadioUtils.dpToPx(15, context));
				spinnerIconView.setVisibility(View.VISIBLE);
			}
			else {
				spinnerIconView.setImageDrawable(null);
				spinnerIconView.setBackgroundDrawable(null);
				spinnerIconView.setVisibility(View.GONE);
			}			
		}
		return root;
	}

}

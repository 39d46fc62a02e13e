package com.calteto.laradiola;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calteto.laradiola.free.R;

import java.util.ArrayList;

/**
 * Rows of the channel chooser: an icon, a name and a count line in the chooser's typeface. Each
 * subclass gives those for its items and what a tap does.
 */
abstract class ChooserItemAdapter<T> extends ArrayAdapter<T> {

	private int layoutResId;
	protected ChannelListener listener;
	private Typeface typeface;

	/**
	 * A null list is shown as an empty one.
	 */
	ChooserItemAdapter(Context context, int resId, ArrayList<T> items, ChannelListener listener, Typeface typeface) {
		super(context, resId, items != null ? items : new ArrayList<T>());
		layoutResId = resId;
		this.listener = listener;
		this.typeface = typeface;
	}

	abstract int getIconId(T item);

	abstract String getName(T item);

	abstract String getCountText(T item);

	abstract void onTap(T item);

	/**
	 * The flag drawable of a country, named by its lowercased acronym ("do" is a Java keyword, so
	 * that flag is "_do"). An unknown country or a missing flag gives the unknown flag.
	 */
	int getFlagId(Country country) {
		if (country == null)
			return R.drawable._unknown;
		String acronym = country.getAcronym().toLowerCase();
		if (acronym.equals("do"))
			acronym = "_do";
		int flagId = RadioUtils.getDrawableId(getContext(), acronym);
		return flagId != 0 ? flagId : R.drawable._unknown;
	}

	/**
	 * Child path of the chooser's channels root, e.g. "Channels/Countries/COUNTRY:12".
	 */
	void moveTo(String subPath) {
		listener.showPath(getContext(), ShowChannelChooser.channelsLabel + "/" + subPath);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final T item = getItem(position);
		View root = convertView;
		if (root == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			root = inflater.inflate(layoutResId, parent, false);
		}
		((ImageView) root.findViewById(R.id.itemicon)).setImageResource(getIconId(item));
		TextView nameView = (TextView) root.findViewById(R.id.itemname);
		nameView.setTypeface(typeface);
		nameView.setText(getName(item));
		TextView countView = (TextView) root.findViewById(R.id.itemcount);
		countView.setTypeface(typeface);
		countView.setText(getCountText(item));
		root.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onTap(item);
			}
		});
		return root;
	}
}

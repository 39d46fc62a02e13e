/*
 * List adapter that renders each message row: text and author in the given typeface, an artist
 * icon loaded with Picasso, and share and more-info buttons. Rows are recycled through a view
 * holder kept in each row's tag. Type 0 messages are placed on the right with no icon and other
 * types on the left with the icon. The type also decides what the share and more-info buttons do.
 */
package com.calteto.laradiola;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calteto.laradiola.free.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MessageAdapter extends ArrayAdapter {
	
    private Activity activity;
	private int layoutResId;
	/**
	 * Starts as an empty list, so a null messageList still gives a count of zero.
	 */
	private ArrayList<MessageItem> messages = new ArrayList<MessageItem>();
	Typeface typeface;

	public MessageAdapter(Activity act, int resId, ArrayList<MessageItem> messageList, Typeface cooldreams) {
		super(act, resId, messageList);
		layoutResId = resId;
		activity = act;
		typeface = cooldreams;
		if (messageList != null) {
			messages = messageList;
		}
	}

	public MessageItem getMessage(int location) {
		return messages.get(location);
	}	
	
	@Override
	public int getCount() {
		return (messages == null) ? 0 : messages.size();
	}
	
	@Override
	public Object getItem(int pos) {
		return getMessage(pos);
	}
	
	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int pos) {
		return 0;
	}
	
	@Override
	public View getView(int pos, View v, ViewGroup vg) {
		final MessageItem message = messages.get(pos);
		MessageViewHolder holder = null;
		View root = v;

		// A new row is inflated and its child views are looked up once; a recycled row reuses the
		// holder stored in its tag.
		if (root == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			root = inflater.inflate(layoutResId, null);
			holder = new MessageViewHolder();
			holder.messageText = (TextView)root.findViewById(R.id.messagetext);
			holder.authorText = (TextView)root.findViewById(R.id.messageauthor);
			holder.detailsText = (TextView)root.findViewById(R.id.messagedetails);
			holder.artistIcon = (ImageView)root.findViewById(R.id.artisticon);
			holder.shareIcon = (ImageView)root.findViewById(R.id.sharemex);
			holder.moreInfoIcon = (ImageView)root.findViewById(R.id.moreinfo);
			holder.mainLayout = (LinearLayout)root.findViewById(R.id.messagemainlayout);
			root.setTag(holder);
		}
		else {
			holder = (MessageViewHolder)root.getTag();
			// Cancels any image still loading into the recycled icon, so a picture from the row's
			// earlier message cannot land here.
			Picasso.with(activity).cancelRequest(holder.artistIcon);
		}
	
		holder.messageText.setTypeface(typeface);
		holder.authorText.setTypeface(typeface);
		holder.detailsText.setTypeface(typeface);
		LinearLayout.LayoutParams linearparams = null;
		
		// The existing params object is changed and then set back, so only its gravity changes.
		linearparams = (LinearLayout.LayoutParams)holder.mainLayout.getLayoutParams();

		// type 0 messages are aligned right and shown without the artist icon
		if (message.getType() == 0) {

			linearparams.gravity = Gravity.RIGHT;
			holder.artistIcon.setVisibility(View.GONE);
			holder.mainLayout.requestLayout();
		} 
		else {
			linearparams.gravity = Gravity.LEFT;
			holder.artistIcon.setVisibility(View.VISIBLE);
			holder.mainLayout.requestLayout();
		}
		holder.mainLayout.setLayoutParams(linearparams);
		holder.messageText.setText(message.getText());		
		holder.authorText.setText(message.getAuthor());
		
		//see if artist has an icon
		if (!(message.getImageUrl().equals(""))) {
			// A non-empty url is fetched, with the app icon shown while loading and on error.
			Picasso.with(activity).
				load(message.getImageUrl()).			
				placeholder(activity.getResources().getDrawable(R.drawable.laradiolaiconbig)).
				error(activity.getResources().getDrawable(R.drawable.laradiolaiconbig)).
				transform(new IconTransformation()).
				into(holder.artistIcon);
		}
		else {
			// The app icon is loaded from resources, so it passes through IconTransformation like
			// a fetched image.
			Picasso.with(activity).
				load(R.drawable.laradiolaiconbig).			
				placeholder(activity.getResources().getDrawable(R.drawable.laradiolaiconbig)).
				error(activity.getResources().getDrawable(R.drawable.laradiolaiconbig)).
				transform(new IconTransformation()).
				into(holder.artistIcon);
		}
		
		// Listeners are set again on every call because a recycled row would otherwise still act
		// on the message it showed before.
		final String art = message.getAuthor();
			
		//artist icon click
		holder.artistIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				Intent ai =  new Intent(activity,ShowArtistInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ai.putExtra("artist_name", art);
				activity.startActivity(ai);			
			}
		});

			//share icon click
			holder.shareIcon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {		
					
					// Type 0 shares the text, author and image url on separate lines, e.g.
					// "Hello\nDJ\n" when there is no image. Other types share
					// RadioUtils.shareBaseUrl followed by "?id=" and the message id.
					if (message.getType() == 0) {						
						String shareText = "";
						shareText += message.getText() + "\n"; 
						shareText += message.getAuthor() + "\n";
						shareText += message.getImageUrl();
						
						if (!message.getImageUrl().equals("")) {
							RadioUtils.shareText(activity,message.getAuthor(),shareText);
						}
						else {
							RadioUtils.shareText(activity,message.getAuthor(),shareText);
						}
					}
					else {
						String sharing = RadioUtils.shareBaseUrl + "?id=" + message.getId();
						RadioUtils.shareText(activity, message.getAuthor(), sharing);
					}
				}
			});

			//more info icon click
			holder.moreInfoIcon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					// Type 0 opens ShowMessageInfo for a result with request code 2, passing the
					// id and type. Other types open the artist page, as tapping the icon does.
					if (message.getType() == 0) {
						
						Intent messageInfo = new Intent(activity,ShowMessageInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						messageInfo.putExtra("message_id", message.getId());
						messageInfo.putExtra("message_type", message.getType());
						activity.startActivityForResult(messageInfo,2);						
					}
					else {
						Intent ai =  new Intent(activity,ShowArtistInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ai.putExtra("artist_name", art);
						activity.startActivity(ai);	
					}
				}
			});
		
		return root;
	}
	
	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	class MessageViewHolder {
		public TextView messageText;
		public TextView authorText;
		public TextView detailsText;
		public ImageView artistIcon;
		public ImageView shareIcon;
		public ImageView moreInfoIcon;
		public LinearLayout mainLayout;
	}
}

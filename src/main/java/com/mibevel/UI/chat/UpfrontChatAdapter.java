/*
 * Binds each chat message in a list to a row view, filling in the name, message text and formatted
 * time. It loads a cropped avatar and an optional attached photo through AQuery, and colours the
 * row differently when the message comes from the creator. Tapping the name or the avatar sends a
 * local broadcast carrying "@" plus the username, read back from the tapped view's tag. The list
 * is stored by reference, so later changes to it show on the next getCount or getView.
 */
package com.mibevel.UI.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.data.UPChatMessage;
import com.mibevel.utils.VTUtils;

import java.util.ArrayList;

public class UpfrontChatAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Overwritten on every getView call with that row's message, so it only ever holds the most
     * recently bound message.
     */
    private UPChatMessage item;
    private ArrayList<UPChatMessage> items;
    private BitmapAjaxCallback bitmapAjaxCallback;
    private View.OnClickListener rowClickListener;
    /**
     * Reassigned per getView like the fields above; it points at the attachment view of the last
     * row bound.
     */
    private ImageView chatImage;

    public UpfrontChatAdapter(Context c, ArrayList<UPChatMessage> items) {
        this.mContext = c;
        this.items = items;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Every position reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    // create a new View for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        LayoutInflater li = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as is, so everything below must set every property it changes,
        // or a row keeps the previous message's state.
        if (convertView == null) {
            v = li.inflate(R.layout.chat_row, null);
        } else { 
            v = convertView; 
        }

        item = items.get(position);



        // Replaces AQuery's default bitmap handling: the downloaded bitmap is passed through
        // VTUtils.getCroppedBitmap before it is set on the avatar view.
        bitmapAjaxCallback = new BitmapAjaxCallback() {
            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                iv.setImageBitmap(VTUtils.getCroppedBitmap(bm));
            }
        };
            
        TextView username = (TextView)v.findViewById(R.id.userName);
        TextView userMessage = (TextView)v.findViewById(R.id.userMessage);
        TextView textLastPost = (TextView)v.findViewById(R.id.textLast);
        ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
        
        chatImage = (ImageView)v.findViewById(R.id.chatImage);

        username.setText(item.userName);

        userMessage.setText(item.msg);
        textLastPost.setText(item.createdTimeFormatted);
        String imageUrl = item.userImage;

        AQuery aq = new AQuery(v);
        // The avatar uses memory and file caching, a target width of 100, and default_avatar as
        // the fallback resource, with progressBar shown while loading; the callback above sets the
        // final bitmap.
        aq.id(R.id.imageView).progress(R.id.progressBar).image(imageUrl, true, true, 100, R.drawable.default_avatar, bitmapAjaxCallback);
        
        // see if there is an image
        if (item.asset.toString().length() > 5) {
            // Only assets whose string is longer than five characters load a photo, from the chat
            // bucket base URL plus the asset, using the file cache but not the memory cache.
            // Shorter assets set the view to GONE, which also hides a photo left on a recycled
            // row.
            aq.id(chatImage).image(Constants.CHAT_SERVICE_PHOTO_BUCKET_URL + item.asset, false, true, 0, 0, null, 0);
            chatImage.setVisibility(ImageView.VISIBLE);
        } else {
            chatImage.setVisibility(ImageView.GONE);
        }
        
        // Both tags carry the same value, so the shared listener below broadcasts the same
        // username whichever of the two views is tapped.
        username.setTag("@" + item.userName);
        imageView.setTag("@" + item.userName);
        
        
        // Both branches set the background and all three text colours, so a recycled row never
        // keeps the other style: creator rows get a grey background with white text, and other
        // rows get a white background with grey and dark text.
        if (item.isCreator) {
            v.setBackgroundColor(Color.parseColor("#FF999999"));
    
            username.setTextColor(Color.parseColor("#FFFFFFFF"));
            userMessage.setTextColor(Color.parseColor("#FFFFFFFF"));
            textLastPost.setTextColor(Color.parseColor("#FFFFFFFF"));
        } else {
            v.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        
            username.setTextColor(Color.parseColor("#FF999999"));
            userMessage.setTextColor(Color.parseColor("#FF222222"));
            textLastPost.setTextColor(Color.parseColor("#FFCCCCCC"));
        }
        
        //when username or image pic is clicked, send intent to chat activity
        rowClickListener = new View.OnClickListener() {
            
            public void onClick(View view) {
                Intent intent = new Intent(Constants.NOTIFICATION_CHAT_ROW_CLICKED);
                
                // Reads the tag of whichever view was tapped, which is the "@" name set above.
                intent.putExtra("TAG", view.getTag().toString());
                
                // A local broadcast reaches only receivers registered in this app process for
                // NOTIFICATION_CHAT_ROW_CLICKED.
                LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
                
            }  
        };
        
        
        
        username.setOnClickListener(rowClickListener);
        imageView.setOnClickListener(rowClickListener);
        

        
        return v;
    }
}

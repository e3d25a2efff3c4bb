/*
 * Renders each UPItem of a shared list as one grid cell, either inflating the grid_gridarea layout
 * or reusing a recycled view, then resetting every sub-view before setting it up. getView first
 * works out the lock state from the controller's access flag and the item's isFree flag, and dims
 * the preview images when the item is locked. It then shows at most one content frame, chosen by
 * item type: text, poll, audio, photo, or video and live archive. Colours and the icon font come
 * from the UpfrontAppController singleton's theme, and images load asynchronously through AQuery.
 * Child view references live in instance fields that each getView call overwrites, so they only
 * describe the cell currently being built.
 */
package com.mibevel.UI.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.mibevel.R;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.data.UPItem;

import java.util.ArrayList;

public class UpfrontGridItemAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Stored as the caller's own list rather than a copy, so getCount and getView see whatever the
     * caller later puts in it.
     */
    private final ArrayList<UPItem> _aItems;

    /**
     * Recomputed in every branch of each getView call, so its value only holds for the item being
     * rendered at that moment.
     */
    Boolean inLockedMode = false;

    // Components for the item render
    FrameLayout frameText, frameImage, frameAudio, frameVideo, frameQuestion, frameLock;
    private TextView textView;
    private ImageView imageView, videoImageView, lockCustomImage;
    private TextView quote1, quote2;
    private TextView iconLock;
    private AQuery aq;

    public UpfrontGridItemAdapter(Context c, ArrayList<UPItem> items ){
        mContext = c;
        _aItems = items;
    }

    @Override
    public int getCount() {
        // One grid cell per item in the list.
        return _aItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Rebuilds every visible attribute of the cell, because a recycled convertView still carries
     * the previous item's visibility, alpha and text; any new per-item setting must also be reset
     * here or it will leak into other cells.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View gridView;

        // Inflating with a null parent means the layout params of the XML root are not resolved
        // against the grid; recycled views skip inflation entirely.
        if (convertView == null) {

            gridView = inflater.inflate(R.layout.grid_gridarea, null);

        } else {
            gridView = convertView;
        }

        UPItem item = _aItems.get(position);

        // A new AQuery is bound to this cell on each call, so its id(...) lookups below resolve
        // inside this cell's view tree.
        aq = new AQuery(gridView);

        // Components in all item layouts
        imageView = (ImageView)gridView.findViewById(R.id.grid_image);
        lockCustomImage = (ImageView)gridView.findViewById(R.id.lockCustomImage);
        videoImageView = (ImageView)gridView.findViewById(R.id.videoImageView);


        frameText = (FrameLayout)gridView.findViewById(R.id.frameText);
        frameImage = (FrameLayout)gridView.findViewById(R.id.frameImage);
        frameAudio = (FrameLayout)gridView.findViewById(R.id.frameAudio);
        frameVideo = (FrameLayout)gridView.findViewById(R.id.frameVideo);
        frameQuestion = (FrameLayout)gridView.findViewById(R.id.frameQuestion);
        frameLock = (FrameLayout)gridView.findViewById(R.id.frameLock);
        iconLock = (TextView)gridView.findViewById(R.id.iconLock);


        textView = (TextView)gridView.findViewById(R.id.grid_text);

        quote1 = (TextView)gridView.findViewById(R.id.grid_text_quote1);
        quote2 = (TextView)gridView.findViewById(R.id.grid_text_quote2);

        // Both quote views show the same glyph in the app font; the second is turned 180 degrees
        // to mirror the first.
        quote1.setText("T");
        quote1.setTypeface(UpfrontAppController.getInstance().fontUpfront);

        quote2.setText("T");
        quote2.setTypeface(UpfrontAppController.getInstance().fontUpfront);

        iconLock.setTypeface(UpfrontAppController.getInstance().fontUpfront);

        quote2.setRotation(180f);

        // White themes use the highlight colour and other themes use the base colour; quote2 and
        // the text body then copy quote1's colour, so this one branch sets all three.
        if(UpfrontAppController.getInstance().theme.isWhite){
            quote1.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);
        }
        else{
            quote1.setTextColor(UpfrontAppController.getInstance().theme.baseColor);
        }
        quote2.setTextColor(quote1.getCurrentTextColor());

        // Hidden by default and shown again only for text items.
        quote1.setVisibility(View.GONE);
        quote2.setVisibility(View.GONE);

        // Reset so that a recycled cell which was locked with a custom lock image does not keep
        // showing it.
        lockCustomImage.setVisibility(View.GONE);


        // Access to the selected creator overrides the item flag. With access, every item is
        // unlocked. Without it, an item whose isFree is false is locked: for example, a paid photo
        // renders at 0.3 alpha with frameLock visible.
        if(UpfrontAppController.getInstance().hasAccessToSelectedCreator){
            frameLock.setVisibility(View.GONE);
            inLockedMode = false; // force it to false if we know we have access.
        }
        else if(item.isFree == false){
            inLockedMode = true;
            frameLock.setVisibility(View.VISIBLE);
        }
        else{
            inLockedMode = false;
            frameLock.setVisibility(View.GONE);
        }

        // All content frames start hidden and the type checks below turn on at most one; an
        // unrecognised type leaves only the lock state set above.
        frameText.setVisibility(View.GONE);
        frameImage.setVisibility(View.GONE);
        frameAudio.setVisibility(View.GONE);
        frameVideo.setVisibility(View.GONE);
        frameQuestion.setVisibility(View.GONE);

        // Items are all the same preview 'area'.
        if(inLockedMode){
            // Both preview images are dimmed whatever the type, since either one may be the image
            // on screen.
            imageView.setAlpha(0.3f);
            videoImageView.setAlpha(0.3f);

            // When the theme has a custom lock, the lockImageURI image is loaded into the overlay;
            // otherwise only frameLock's own content shows.
            if(UpfrontAppController.getInstance().theme.customLock) {
                lockCustomImage.setVisibility(View.VISIBLE);
                aq.id(lockCustomImage).image(UpfrontAppController.getInstance().theme.lockImageURI, false, true, 0, 0, null, 0);
            }
        }
        else{
            // Restored explicitly because a recycled view may still carry the dimmed alpha.
            imageView.setAlpha(1.0f);
            videoImageView.setAlpha(1.0f);
        }


        if(item.type.equals(UPItem.ITEM_TEXT)){
            frameText.setVisibility(View.VISIBLE);

            // if this is locked, show our message regardless of what it actually is.
            if(inLockedMode){
                // A locked text item hides its real title behind the Private_Message string.
                textView.setText(mContext.getResources().getString(R.string.Private_Message));
            }
            else {
                textView.setText(item.title);
            }

            quote1.setVisibility(View.VISIBLE);
            quote2.setVisibility(View.VISIBLE);

            // Body text takes the same theme colour as quote1 and quote2.
            textView.setTextColor(quote1.getCurrentTextColor() );
        }
        else if(item.type.equals(UPItem.ITEM_POLL)){
            frameQuestion.setVisibility(View.VISIBLE);

            // The top line is the question itself; the bottom line's prompt depends on whether the
            // user has already answered.
            TextView quest = (TextView)gridView.findViewById(R.id.questionTopText);
            quest.setText(item.question);

            // if this has been answered, we will show the 'SEE RESULTS'

            if(item.hasAnswered){
                quest = (TextView)gridView.findViewById(R.id.questionBottomText);
                quest.setText(mContext.getResources().getString(R.string.SEE_RESULTS));
            }
            else{
                quest = (TextView)gridView.findViewById(R.id.questionBottomText);
                quest.setText(mContext.getResources().getString(R.string.ANSWER_QUESTION));
            }
        }
        else if(item.type.equals(UPItem.ITEM_AUDIO)){
            // An audio cell has no preview image; it shows the title, displayDuration and a play
            // icon on a background coloured by the same white-theme rule as quote1.
            TextView audioTextView = (TextView)gridView.findViewById(R.id.audioTextView);
            TextView time = (TextView)gridView.findViewById(R.id.timeCode);
            time.setText(item.displayDuration);

            TextView iconPlay = (TextView)gridView.findViewById(R.id.iconPlay);
            iconPlay.setTypeface(UpfrontAppController.getInstance().fontUpfront);

            frameAudio.setVisibility(View.VISIBLE);

            if(UpfrontAppController.getInstance().theme.isWhite){
                frameAudio.setBackgroundColor(UpfrontAppController.getInstance().theme.highlightColor);
            }
            else{
                frameAudio.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);
            }

            audioTextView.setText(item.title);

        }
        else if(item.type.equals(UPItem.ITEM_PHOTO)){
            // The preview loads with the memory cache off and the file cache on, scaled toward a
            // 200-pixel target width, with progressBar shown until the image arrives.
            frameImage.setVisibility(View.VISIBLE);

            // Load preview image into the grid -
            // using this weird method to cache the file...
            aq.id(R.id.grid_image).progress(R.id.progressBar).image(
                    item.previewImage, false, true, 200, 0, null, 0);
        }
        else if(item.type.equals(UPItem.ITEM_VIDEO) || item.type.equals(UPItem.ITEM_LIVE_ARCHIVE)){

            // Video and live-archive items share one frame: a preview loaded the same way as
            // photos, plus the duration and a play icon.
            frameVideo.setVisibility(View.VISIBLE);

            // Load preview image into the grid -
            // using this weird method to cache the file...
            aq.id(R.id.videoImageView).progress(R.id.videoProgressBar).image(
                    item.previewImage, false, true, 200, 0, null, 0);

            TextView time = (TextView)gridView.findViewById(R.id.videoTimeCode);
            time.setText(item.displayDuration);

            TextView iconPlay = (TextView)gridView.findViewById(R.id.videoIconPlay);
            iconPlay.setTypeface(UpfrontAppController.getInstance().fontUpfront);

        }

        // When a convertView was passed in, the returned view is that same object, now
        // reconfigured.
        return gridView;
    }

}

/*
 * Shows the photo list of one sender. The constructor reads that number's rows from
 * NetworkPhotoBase into img_url, and getView binds each row's pic_url, postTime and Message to a
 * recycled item, loading the picture through Picasso. A tap opens ViewWebPictureActivity on the
 * picture URL, and the comment button hands the URL to the activity's CommendCallback. A long
 * press slides in the caller's action sheet and records the pressed position. The owner reads that
 * position with getSelectedIndex and drops the row with deleteItem, which refreshes the list.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.MobilePhotokx.ImportDetailActivity;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.ViewShareImageListener;
import com.example.MobilePhotokx.ViewWebPictureActivity;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.tools.Logger;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 照片详细列表适配器
 */
public class ImportDetailAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Rows keyed by pic_url, postTime and Message; starts empty and is replaced only when the
     * database reports at least one row, so it is not null after construction.
     */
    private ArrayList<HashMap<String, String>> img_url;
    private HashMap<String, String> tmp;
    private ViewShareImageListener viewShareImageListener;
    /**
     * count mirrors img_url.size() after each getCount call. currentIndex holds the position of
     * the last long press and becomes -1 after deleteItem.
     */
    private int count = 0, currentIndex;
    private boolean isFirstEnter = true;
    private int lastClickIndex = 0, mVisibleItemCount, mFirstVisibleItem;
    private float clickY = 0;
    private String lastReplyUrl = "", machineId, userNumber, myNumber;
    private NetworkPhotoBase networkPhotobase;
    private Typeface iconfontFace;
    /**
     * Layout owned by the caller and used as an action sheet; within this adapter it is only ever
     * made visible, never hidden.
     */
    private LinearLayout actionSheetView;
    private ImportDetailActivity.CommendCallback commendCallback;

    public ImportDetailAdapter(LinearLayout view, Context context,
                               String number, String androidId, String myNumber,
                               ImportDetailActivity.CommendCallback commendCallback) {
        mContext = context;
        actionSheetView = view;
        machineId = androidId;
        this.myNumber = myNumber;
        this.commendCallback = commendCallback;
        mInflater = LayoutInflater.from(mContext);
        img_url = new ArrayList<HashMap<String, String>>();
        userNumber = number;
        networkPhotobase = new NetworkPhotoBase(mContext);
        GetListItem(number);
        iconfontFace = Typeface.createFromAsset(context.getAssets(),
                "iconfont/iconfont.ttf");
    }

    private void GetListItem(String number) {
        // The count query gates the list query, so GetImageList is skipped when count is 0 or
        // less.
        count = networkPhotobase.getCount(number);
        if (count > 0) {
            img_url = networkPhotobase.GetImageList(number);
            Log.e("count", count + "");
        }
    }

    @Override
    public int getCount() {
        // Refreshes count from the list, so getMessage's bounds check follows removals made by
        // deleteItem once getCount has run again.
        count = img_url.size();
        return count;
    }

    @Override
    public Object getItem(int i) {

        return img_url.get(i);
    }

    @Override
    public long getItemId(int i) {

        return i;
    }

    public String getMessage(int position) {
        // Positions at or beyond the last count seen return null rather than throwing.
        return position < count ? img_url.get(position).get("Message")
                .toString() : null;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.main_item_sb_layout, null);
            holder = new ViewHolder();

            holder.image = (ImageView) convertView
                    .findViewById(R.id.gridImageView);
            holder.tv_time = (TextView) convertView
                    .findViewById(R.id.send_time);
            holder.mess_display = (TextView) convertView
                    .findViewById(R.id.message_display);
            holder.btn_commend = (Button) convertView
                    .findViewById(R.id.btn_commend);
            holder.progressBar = (ProgressBar) convertView
                    .findViewById(R.id.progressBar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Load the images.
        if (i < img_url.size()) {
            tmp = new HashMap<String, String>();
            tmp = img_url.get(i);

            final String thu_path = tmp.get("pic_url").toString();
            String str_time = tmp.get("postTime").toString();
            String str_message = tmp.get("Message").toString();
            holder.tv_time.setText(str_time);

            holder.image.setTag(thu_path);
            // The comment button is made visible in both branches; only the message text is hidden
            // when Message is empty. Each branch sets visibility because recycled views keep the
            // previous row's state.
            if (str_message.length() > 0) {
                holder.mess_display.setVisibility(View.VISIBLE);
                holder.btn_commend.setVisibility(View.VISIBLE);
                holder.mess_display.setText(str_message);
            } else {
                holder.mess_display.setVisibility(View.GONE);
                holder.btn_commend.setVisibility(View.VISIBLE);
            }
            // The prefix is a glyph from the bundled icon font, which is why the button gets that
            // typeface right after.
            holder.btn_commend.setText(mContext.getString(R.string.icon_command)
                    + "悄悄话");
            holder.btn_commend.setTypeface(iconfontFace);
            Log.e("downurl", thu_path);
            // Copied to a final local so Picasso's callback, which runs after getView returns, can
            // reach this row's progress bar.
            final ViewHolder finalHolder = holder;
            // Decodes to 400x300 and center-crops to fill it. The grid_back colour shows while
            // loading and on failure, and either outcome hides the progress bar.
            Picasso.with(mContext).
                    load(thu_path).resize(400, 300).centerCrop()
                    .placeholder(R.color.grid_back)
                    .error(R.color.grid_back)
                    .into(holder.image, new Callback() {
                        @Override
                        public void onSuccess() {
                            finalHolder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            finalHolder.progressBar.setVisibility(View.GONE);
                        }
                    });

            // Each bind replaces the listener with one capturing the current thu_path, so a
            // recycled view opens the picture it now shows.
            holder.image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ViewWebPictureActivity.class);
                    // Opened with delete and save enabled, empty sender and id, and both origin
                    // flags false.
                    intent.putExtra("url", thu_path);
                    intent.putExtra("sender", "");
                    intent.putExtra("sender_number", userNumber);
                    intent.putExtra("id", "");
                    intent.putExtra("from_flow", false);
                    intent.putExtra("from_top", false);
                    intent.putExtra("en_del", true);
                    intent.putExtra("en_save", true);
                    mContext.startActivity(intent);
                }

            });
            holder.image.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    Logger.e("long", "click");
                    // Stores the bound position, not the URL; the owner reads it later through
                    // getSelectedIndex.
                    showActionSheet(i);
                    return true;
                }
            });
            holder.btn_commend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    commendCallback.commendPhoto(thu_path);
                }
            });

        }
        return convertView;
    }

    public int getSelectedIndex() {
        return currentIndex;
    }

    public void deleteItem(int index) {
        // Only indexes below the list size are removed. The list is redrawn either way, and
        // currentIndex is reset to -1 so the removed row is no longer reported as selected.
        if (index < img_url.size()) {
            img_url.remove(index);
        }
        notifyDataSetChanged();
        currentIndex = -1;
    }

    static class ViewHolder {
        ImageView image;
        TextView tv_time, mess_display;
        Button btn_commend;
        ProgressBar progressBar;
    }

    private void showActionSheet(int currentIndex) {
        // The slide-in animation runs only when the sheet is not already showing; a further long
        // press just moves the selected index.
        if (!actionSheetView.isShown()) {
            actionSheetView.setAnimation(AnimationUtils.loadAnimation(
                    mContext, R.anim.slide_in_from_bottom));
            actionSheetView.setVisibility(View.VISIBLE);
        }
        this.currentIndex = currentIndex;
    }

}

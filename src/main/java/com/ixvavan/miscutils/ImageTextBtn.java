/*
 * Compound button: a RelativeLayout holding an image and a text label inflated from a layout
 * resource, with setters that size and place each child by absolute margins. Only the attribute
 * constructor inflates the children. The other setters assume both children exist; only
 * setImgResource checks for null.
 */
package com.ixvavan.miscutils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;

public class ImageTextBtn extends RelativeLayout {
    private ImageView imgView;
    private TextView textView;
    private Context mContext = null;
    private final String TAG = "ImageTextBtn";

    /**
     * Does not inflate the layout, so imgView and textView stay null.
     */
    public ImageTextBtn(Context context) {
        super(context, null);
        mContext = context;
    }

    public ImageTextBtn(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.image_text_button, this, true);
        imgView = (ImageView)findViewById(R.id.imgItemImage);
        textView = (TextView)findViewById(R.id.textItemName);
        setClickable(true);
        setFocusable(true);
    }

    /**
     * The image is loaded through AsynImageLoader rather than set directly.
     */
    public void setImgResource(int resourceID) {
        if (imgView != null) {
            AsynImageLoader loader = new AsynImageLoader();
            loader.loadImageFromResource(imgView, resourceID);
        }
    }

    /**
     * Replaces the image's layout params, placing it at left l and top t from the button's corner.
     */
    public void setImgPosition(int l, int t, int w, int h) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.leftMargin = l;
        lp.topMargin = t;
        imgView.setLayoutParams(lp);
    }

    /**
     * The same padding is applied to both horizontal sides and to both vertical sides.
     */
    public void setImgPadding(int l, int t) {
        imgView.setPadding(l, t, l, t);
    }

    public void setImgScale(ImageView.ScaleType scale) {
        imgView.setScaleType(scale);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /**
     * The size is read as sp, so values from getFontSize also scale with the user's font-size
     * setting.
     */
    public void setTextSize(float size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextGravity(int gravity) {
        textView.setGravity(gravity);
    }

    public void setTextPosition(int l, int t, int w, int h) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.leftMargin = l;
        lp.topMargin = t;
        textView.setLayoutParams(lp);
    }
}

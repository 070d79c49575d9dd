/*
 * Row holder that finds child views of its item view by id and sets their text, image, visibility
 * and click listener, returning the view where the caller may configure it further.
 */
package com.bravivio.android.base.views.control;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.utils.ImageUtils;

/**
 * 列表行的视图持有者，按 id 查找并设置子视图。
 */
public class BravivioViewHolder extends RecyclerView.ViewHolder {

    public BravivioViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The return type is inferred from the call site, so asking for the wrong view type fails with
     * a ClassCastException at the caller. An id absent from this row yields null, and the setters
     * below need the id to exist.
     */
    public <T extends View> T getView(int id) {
        return itemView.findViewById(id);
    }

    public void setTextView(int id, CharSequence text) {
        TextView textView = getView(id);
        textView.setText(text);
    }

    /**
     * 显示数字本身（例如点赞数），不是字符串资源 id。
     */
    public void setTextView(int id, int value) {
        setTextView(id, String.valueOf(value));
    }

    public ImageView displayImage(int id, String url) {
        ImageView imageView = getView(id);
        ImageUtils.displayImage(imageView, url);
        return imageView;
    }

    public void setVisibility(int id, int visibility) {
        getView(id).setVisibility(visibility);
    }

    public View onClick(int id, View.OnClickListener listener) {
        View view = getView(id);
        view.setOnClickListener(listener);
        return view;
    }
}

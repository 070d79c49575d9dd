/*
 * Builder for a popup menu: chained setters collect a title, divider colour, width, listener and
 * items. Each show call builds a fresh view from them and wraps it in a new PopupWindow.
 * showFromBottomMask fills the window with a dimmed mask that holds the menu at the bottom;
 * showAnchorRight drops the menu below an anchor view. The optional listener hears onBeforeShow
 * and onAfterShow around showing, onBeforeClose only from close, close on every dismissal, and
 * onItemClick when a text item is tapped.
 */
package com.bravivio.android.base.views.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioMenuListener;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ImageUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 弹出菜单：底部带遮罩弹出，或显示在控件的右下方
 */
public class BravivioPopupMenu {

    private final Context context;
    private final List<BravivioMenuItem> items = new ArrayList<>();
    private String title;
    private int lineColor = Color.parseColor("#eeeeee");
    private int menuWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private OnBravivioMenuListener onBravivioMenuListener;
    /**
     * Replaced on every show, so close acts only on the most recent window.
     */
    private PopupWindow popupWindow;

    private BravivioPopupMenu(Context context) {
        this.context = context;
    }

    public static BravivioPopupMenu newInstance(Context context) {
        return new BravivioPopupMenu(context);
    }

    public BravivioPopupMenu setLineColor(int lineColor) {
        this.lineColor = lineColor;
        return this;
    }

    /**
     * @param menuWidth 菜单宽度（px）
     */
    public BravivioPopupMenu setMenuWidth(int menuWidth) {
        this.menuWidth = menuWidth;
        return this;
    }

    public BravivioPopupMenu setTitle(String title) {
        this.title = title;
        return this;
    }

    public BravivioPopupMenu setOnBravivioMenuShowListener(OnBravivioMenuListener onBravivioMenuListener) {
        this.onBravivioMenuListener = onBravivioMenuListener;
        return this;
    }

    public BravivioPopupMenu addItem(View view) {
        // The index comes from the current count; for example, the third item added gets index 2.
        BravivioMenuItem item = new BravivioMenuItem(items.size());
        item.view = view;
        items.add(item);
        return this;
    }

    public BravivioPopupMenu addItem(String text, String subText, int iconRes, OnBravivioMenuClick onBravivioMenuClick) {
        return addItem(text, subText, iconRes, null, onBravivioMenuClick);
    }

    public BravivioPopupMenu addItem(String text, String subText, String iconUrl, OnBravivioMenuClick onBravivioMenuClick) {
        return addItem(text, subText, 0, iconUrl, onBravivioMenuClick);
    }

    /**
     * Both public overloads end here, each passing 0 or null for the icon source it lacks, so only
     * one source is set.
     */
    private BravivioPopupMenu addItem(String text, String subText, int iconRes, String iconUrl, OnBravivioMenuClick onBravivioMenuClick) {
        BravivioMenuItem item = new BravivioMenuItem(items.size());
        item.text = text;
        item.subText = subText;
        item.iconRes = iconRes;
        item.iconUrl = iconUrl;
        item.onBravivioMenuClick = onBravivioMenuClick;
        items.add(item);
        return this;
    }

    /**
     * 从底部弹出，背后有半透明遮罩，点击遮罩关闭
     */
    public void showFromBottomMask() {
        FrameLayout mask = new FrameLayout(context);
        mask.setBackgroundColor(0x80000000);
        // Taps on the mask close the menu. The menu view is clickable, so taps inside it stop
        // there and never reach this listener.
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        mask.addView(createMenuView(), new FrameLayout.LayoutParams(menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        show(mask, ViewGroup.LayoutParams.MATCH_PARENT, null);
    }

    /**
     * 显示在控件下方，与控件右边对齐
     */
    public void showAnchorRight(View anchor) {
        show(createMenuView(), menuWidth, anchor);
    }

    private void show(View contentView, int width, View anchor) {
        if (onBravivioMenuListener != null) {
            onBravivioMenuListener.onBeforeShow(this);
        }
        // The window is full-screen in height for the mask and content-sized for the anchored
        // menu. The focusable flag set to true lets the back key dismiss it.
        popupWindow = new PopupWindow(contentView, width, anchor == null ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background adds no visible frame, and together with setOutsideTouchable it
        // lets a touch outside the window dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Runs on every dismissal, including outside touches and the back key, both of which skip
        // onBeforeClose.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (onBravivioMenuListener != null) {
                    onBravivioMenuListener.close(BravivioPopupMenu.this);
                }
            }
        });
        if (anchor == null) {
            // Needs an Activity context for its decor view; the mask window is placed at the
            // bottom of it.
            popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        } else {
            // Gravity.END aligns the menu's right edge with the anchor's right edge.
            popupWindow.showAsDropDown(anchor, 0, 0, Gravity.END);
        }
        if (onBravivioMenuListener != null) {
            onBravivioMenuListener.onAfterShow(this);
        }
    }

    public void close() {
        // Does nothing if the menu was never shown or is already dismissed, so a second call fires
        // no onBeforeClose.
        if (popupWindow != null && popupWindow.isShowing()) {
            if (onBravivioMenuListener != null) {
                onBravivioMenuListener.onBeforeClose(this);
            }
            popupWindow.dismiss();
        }
    }

    private View createMenuView() {
        LinearLayout menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.VERTICAL);
        menuView.setBackgroundColor(Color.WHITE);
        // Taps on the menu background stop here, so in the mask layout they do not close the menu.
        menuView.setClickable(true);
        int padX = DensityUtils.dip2px(16), padY = DensityUtils.dip2px(12), iconSize = DensityUtils.dip2px(24);
        if (StringUtils.isNotEmpty(title)) {
            TextView titleView = createText(title, 14, "#999999");
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(padX, padY, padX, padY);
            menuView.addView(titleView);
        }
        for (final BravivioMenuItem item : items) {
            // A divider goes before every entry that has something above it. A title and two items
            // give title, line, item, line, item, with no line at either end.
            if (menuView.getChildCount() > 0) {
                View line = new View(context);
                line.setBackgroundColor(lineColor);
                menuView.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            }
            // Custom views are added as given, with no padding and no click handling.
            if (item.view != null) {
                menuView.addView(item.view);
                continue;
            }
            LinearLayout itemView = new LinearLayout(context);
            itemView.setGravity(Gravity.CENTER_VERTICAL);
            itemView.setPadding(padX, padY, padX, padY);
            if (item.iconRes != 0 || StringUtils.isNotEmpty(item.iconUrl)) {
                ImageView iconView = new ImageView(context);
                // A resource icon takes priority over a URL when both are set; the image view is
                // added only if at least one source exists.
                if (item.iconRes != 0) {
                    iconView.setImageResource(item.iconRes);
                } else {
                    ImageUtils.displayImage(iconView, item.iconUrl);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
                // The vertical padding value (12dp) doubles as the gap between the icon and the
                // texts.
                params.rightMargin = padY;
                itemView.addView(iconView, params);
            }
            LinearLayout textsView = new LinearLayout(context);
            textsView.setOrientation(LinearLayout.VERTICAL);
            textsView.addView(createText(item.text, 16, "#333333"));
            if (StringUtils.isNotEmpty(item.subText)) {
                textsView.addView(createText(item.subText, 12, "#999999"));
            }
            itemView.addView(textsView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is closed before the callbacks run, so onBeforeClose comes before
                    // onItemClick, and the item's own callback then receives the tapped row view.
                    close();
                    if (onBravivioMenuListener != null) {
                        onBravivioMenuListener.onItemClick(item);
                    }
                    if (item.onBravivioMenuClick != null) {
                        item.onBravivioMenuClick.onClick(item, v);
                    }
                }
            });
            menuView.addView(itemView);
        }
        return menuView;
    }

    private TextView createText(String text, int sp, String color) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        // Every colour passed here is a fixed hex literal from this class.
        textView.setTextColor(Color.parseColor(color));
        return textView;
    }
}

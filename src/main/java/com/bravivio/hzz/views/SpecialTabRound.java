/*
 * Enlarges the inherited icon to 40dp and clips it to an oval outline, so the centre tab shows a
 * round image.
 */
package com.bravivio.hzz.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * 底部导航中间的圆形大按钮（发布），图标比普通项大并裁成圆形。
 */
public class SpecialTabRound extends SpecialTab {

    public SpecialTabRound(Context context) {
        super(context);
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        // Changes the layout params the parent column already holds. setClipToOutline then uses
        // the oval background as the outline.
        mIcon.getLayoutParams().width = size;
        mIcon.getLayoutParams().height = size;
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        mIcon.setBackground(round);
        mIcon.setClipToOutline(true);
    }
}

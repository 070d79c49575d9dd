/*
 * Picks, among the renderer classes registered in LConfig, the one that can draw a given share
 * entity, and holds the state shared by all share renderers. doRender walks the registered classes
 * from last to first, creating each by reflection, inflating its layout and asking onRenderView
 * whether it accepts the entity; the first to accept wins and stays in the static checkedRender.
 * Subclasses start QQ shares through the shared shareUiListener and set isToShare, which the
 * listener reads and clears to show one result toast.
 */
package com.bravivio.base.link.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.LConstant.LinkFunctionEnum;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import es.dmoral.toasty.Toasty;

/**
 * 分享渲染器
 *
 */
@SuppressWarnings("all")
public abstract class BravivioBaseShareRender {
    /**
     * Overwritten with each renderer tried, so after doRender it holds the renderer whose view was
     * returned, or the last one tried if none accepted.
     */
    public static BravivioBaseShareRender checkedRender;

    /**
     * Set by subclasses after handing a request to QQ; every listener callback toasts only while
     * it is true and resets it, so each started share yields at most one toast.
     */
    public static boolean isToShare;

    /**
     * 获取布局ID
     *
     * @param shareEntity
     * @return
     */
    public abstract int getShareLayout(ShareEntity shareEntity);

    /**
     * 渲染当前View，返回是否有效渲染的判断
     *
     * @return
     */
    public abstract boolean onRenderView(ShareEntity entity, BravivioViewHolder viewHolder);

    /**
     * 分享启动操作
     *
     * @param context      上下文
     * @param bitmap       位图
     * @param shareEntity  分享实体
     * @param shareTypeEnum 分享类型
     */
    public abstract void doShare(Context context, Bitmap bitmap,
                                 ShareEntity shareEntity, LinkFunctionEnum shareTypeEnum);


    /**
     * Starts from the last registered class so later registrations take precedence: with classes
     * [A, B, C], C is tried first, then B, then A.
     */
    public static View doRender(Context context, ShareEntity entity) {
        return doRender(context, LConfig.getShareRenders().size() - 1, entity);
    }

    /**
     * 执行渲染操作
     *
     * @param context 上下文
     * @param entity  实体对象
     * @return
     */
    private static View doRender(Context context, int index, ShareEntity entity) {
        try {
            // An out-of-range index returns null rather than throwing; index -1 is reached when
            // the list is empty or when every renderer declined, so callers can get null.
            if (index >= LConfig.getShareRenders().size() || index < 0)
                return null;
            // newInstance needs a no-argument constructor; any reflection failure is caught below
            // and ends in the RuntimeException.
            checkedRender = (BravivioBaseShareRender) LConfig.getShareRenders().get(index).newInstance();
            int layout = checkedRender.getShareLayout(entity);
            // A layout of 0 or -1 skips inflation and falls through to the throw rather than
            // trying the renderer at index - 1.
            if (layout != 0 && layout != -1) {
                View view = LayoutInflater.from(context).inflate(layout, null);
                boolean canRender = checkedRender.onRenderView(entity, BravivioViewHolder.build(view));
                if (canRender) {
                    System.gc();
                    return view;
                } else {
                    return doRender(context, index - 1, entity);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached after a rejected layout or any caught exception; a RuntimeException from a
        // deeper recursive call is caught by this catch too, printed, and replaced by a new one.
        // entity.toJson() builds the message, so entity must be non-null.
        throw new RuntimeException("对于数据" + entity.toJson() + "，系统未检测到有效的渲染器！");
    }

    /**
     * Appends the current millisecond count to the prefix, so "img" becomes "img" followed by that
     * number; a null prefix gives just the number.
     */
    protected String buildWXTransaction(String str) {
        if (str == null)
            return String.valueOf(System.currentTimeMillis());
        return str + System.currentTimeMillis();
    }

    /**
     * One static listener shared by every renderer instance, so it reads the shared isToShare flag
     * rather than any per-share state.
     */
    public static IUiListener shareUiListener = new IUiListener() {
        @Override
        public void onComplete(Object obj) {
            if (isToShare) {
                isToShare = false;
                Log.d("STAG", "分享成功！");
                Toasty.normal(LConfig.context, "分享成功！", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(UiError uiError) {
            if (isToShare) {
                isToShare = false;
                Log.d("STAG", "分享失败！");
                Toasty.normal(LConfig.context, "已取消分享！", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel() {
            if (isToShare) {
                isToShare = false;
                Log.d("STAG", "分享取消！");
                Toasty.normal(LConfig.context, "已取消分享！", Toast.LENGTH_SHORT).show();
            }
        }
    };
}

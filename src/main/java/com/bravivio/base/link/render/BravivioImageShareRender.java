/*
 * Renders image share entities into a fixed layout and sends them to WeChat chats and moments, QQ
 * friends or QQ zone. For WeChat, an http or https image is first fetched to a file by Glide on a
 * background request, the entity's imageUrl is replaced by that file path, and doWxShareImage
 * copies it into an external-storage share folder before building the WeChat message. The QQ
 * branches build a Bundle of parameters, copy local images into the same folder, and call the
 * shared Tencent instance with shareUiListener, then set isToShare. Any other share type does
 * nothing.
 */
package com.bravivio.base.link.render;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareImageEntity;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.LConstant.LinkFunctionEnum;
import com.bravivio.base.link.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 图片分享渲染器
 *
 */
public class BravivioImageShareRender extends BravivioBaseShareRender {
    /**
     * Returns the same layout for every entity; Android resource ids are nonzero, so doRender
     * always goes on to onRenderView for this renderer.
     */
    @Override
    public int getShareLayout(ShareEntity shareEntity) {
        return R.layout.android_base_link_render_image;
    }

    @Override
    public boolean onRenderView(ShareEntity entity, BravivioViewHolder viewHolder) {
        // Only IMAGE entities are accepted; the cast relies on such entities being
        // ShareImageEntity instances, and returning false lets doRender move to the next lower
        // renderer.
        if (entity.getShareType() == ShareEntity.ShareTypeEnum.IMAGE) {
            ShareImageEntity imageEntity = (ShareImageEntity) entity;
            viewHolder.displayImage(R.id.android_base_image, imageEntity.getImageUrl());
            return true;
        }
        return false;
    }

    @Override
    public void doShare(Context context, final Bitmap thumbBmp, final ShareEntity shareEntity, final LinkFunctionEnum shareTypeEnum) {
        // The cast runs before the share type is checked, so callers must pass a ShareImageEntity
        // whatever the target.
        final ShareImageEntity shareImageEntity = (ShareImageEntity) shareEntity;
        if (shareTypeEnum == LinkFunctionEnum.分享到微信好友 || shareTypeEnum == LinkFunctionEnum.分享到微信朋友圈) {
            // Only these two prefixes count as remote; any other string is treated as a local file
            // path.
            if (shareImageEntity.getImageUrl().startsWith("http://") ||
                    shareImageEntity.getImageUrl().startsWith("https://")) {
                // Glide downloads the URL into its own cache and hands back a File; submit()
                // returns at once, so doShare returns before the WeChat request is sent, and
                // nothing is sent if loading fails.
                GlideApp
                        .with(context.getApplicationContext())
                        .asFile()
                        .load(shareImageEntity.getImageUrl())
                        .listener(new RequestListener<File>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                                // Returning false tells Glide the failure was not handled here, so
                                // its normal failure path still runs; no share request is made.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                                // Rewrites the entity's imageUrl to the cached file path so
                                // doWxShareImage hashes and copies a local file; the caller's
                                // entity keeps this path afterwards.
                                shareImageEntity.setImageUrl(resource.getAbsolutePath());
                                doWxShareImage(thumbBmp, shareImageEntity, shareTypeEnum);
                                return false;
                            }
                        })
                        .submit();
            } else {
                doWxShareImage(thumbBmp, shareImageEntity, shareTypeEnum);
            }
        } else if (shareTypeEnum == LinkFunctionEnum.分享到QQ好友) {
            Bundle params = new Bundle();
            params.putInt("req_type", 5);
            params.putString("title", shareEntity.getTitle());
            params.putString("appName", BaseAppUtils.getApplicationName(context));
            if (shareImageEntity.getImageUrl().startsWith("http://") ||
                    shareImageEntity.getImageUrl().startsWith("https://")) {
                // A remote image is passed to QQ as a URL; only local paths go through the copy
                // below.
                params.putString("imageUrl", shareImageEntity.getImageUrl());
            } else {
                // The copy is named by the MD5 of the source path, so repeated shares of the same
                // path reuse an existing copy and skip the copy step.
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Bravivio/Images/Share/" + MD5Encrypt.MD5(shareImageEntity.getImageUrl()));
                if (!file.exists()) {
                    try {
                        // A failed copy is only printed; the destination path is still passed to
                        // QQ whether or not the file was written.
                        FileUtils.copyFile(new File(shareImageEntity.getImageUrl()), file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                params.putString("imageLocalUrl", file.getAbsolutePath());
            }
            // Set first and overwritten with LConfig.Share_Target_URL when the entity URL is null
            // or empty, since StringUtils.isEmpty is true for both.
            params.putString("targetUrl", shareEntity.getUrl());
            if (StringUtils.isEmpty(shareEntity.getUrl()))
                params.putString("targetUrl", LConfig.Share_Target_URL);
            LConfig.mTencent.shareToQQ((Activity) context, params, shareUiListener);
            // Marks a share as pending so that exactly one later callback on shareUiListener shows
            // a toast and clears the flag.
            isToShare = true;
        } else if (shareTypeEnum == LinkFunctionEnum.分享到QQ空间) {
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", shareEntity.getTitle());
            params.putString("appName", BaseAppUtils.getApplicationName(context));
            // QQ zone takes a list of paths under "imageUrl"; unlike the QQ friend branch there is
            // no remote-URL check here, so the image path always goes through the local copy step.
            ArrayList<String> imgs = new ArrayList<String>();
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Bravivio/Images/Share/" + MD5Encrypt.MD5(shareImageEntity.getImageUrl()));
            if (!file.exists()) {
                try {
                    FileUtils.copyFile(new File(shareImageEntity.getImageUrl()), file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            imgs.add(file.getAbsolutePath());
            params.putStringArrayList("imageUrl", imgs);
            params.putString("targetUrl", shareEntity.getUrl());
            if (StringUtils.isEmpty(shareEntity.getUrl()))
                params.putString("targetUrl", LConfig.Share_Target_URL);
            LConfig.mTencent.shareToQzone((Activity) context, params, shareUiListener);
            isToShare = true;
        }
    }

    //分享到微信
    private void doWxShareImage(Bitmap thumbBmp, ShareImageEntity shareImageEntity, LinkFunctionEnum shareTypeEnum) {
        // Same MD5-named cache copy as the QQ branches; on the remote path the input is the Glide
        // cache file set in onResourceReady.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Bravivio/Images/Share/" + MD5Encrypt.MD5(shareImageEntity.getImageUrl()));
        if (!file.exists()) {
            try {
                FileUtils.copyFile(new File(shareImageEntity.getImageUrl()), file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        WXMediaMessage message = new WXMediaMessage();
        // A GIF is sent as an emoji object only for chats; for moments and favorites a GIF goes
        // out as a plain image object.
        if (com.bravivio.android.base.utils.FileUtils.isGifImage(file) && shareTypeEnum == LinkFunctionEnum.分享到微信好友) {
            WXEmojiObject gifObject = new WXEmojiObject();
            gifObject.setEmojiPath(file.getAbsolutePath());
            message.mediaObject = gifObject;
        } else {
            WXImageObject imageObject = new WXImageObject();
            imageObject.setImagePath(file.getAbsolutePath());
            message.mediaObject = imageObject;
        }
        message.description = shareImageEntity.getContent();
        message.title = shareImageEntity.getTitle();
        // The caller-supplied bitmap becomes the message thumbnail.
        message.setThumbImage(thumbBmp);

        if (shareTypeEnum == LinkFunctionEnum.分享到微信好友) {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Each request gets a fresh transaction id built from "img" and the current time, so
            // responses from WeChat can be told apart.
            req.transaction = buildWXTransaction("img");
            req.message = message;
            // Session scene sends to a single chat, while the branches below pick moments or
            // favorites.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            LConfig.mWxApi.sendReq(req);
        } else if (shareTypeEnum == LinkFunctionEnum.分享到微信朋友圈) {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("img");
            req.message = message;
            //朋友圈，其他还有WXSceneSession、 WXSceneFavorite
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            LConfig.mWxApi.sendReq(req);
        } else if (shareTypeEnum == LinkFunctionEnum.分享到微信收藏) {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("img");
            req.message = message;
            //微信收藏
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
            LConfig.mWxApi.sendReq(req);
        }
    }
}

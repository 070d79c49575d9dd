/*
 * Implements the operations that a page inside the app's web view can call. Each one receives a
 * WebResponse through which it can answer the page. Some answer at once from values held by
 * ServerRequest. Title-bar and search requests go to the listener attached to the web view, and
 * others launch activities or post string or map events on the default EventBus for other screens
 * to act on. Network, location, payment and sharing work answers the page later, from callbacks.
 * Two static fields are shared by all instances: filterType, stamped into every filter event, and
 * webResponse, which keeps the response of the latest video request after the call returns.
 */
package com.bravivio.hzz.server;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.image.BravivioShowImageActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.FileUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.link.BravivioLoginUtils;
import com.bravivio.base.link.BravivioPayUtils;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.listener.OnBravivioLoginListener;
import com.bravivio.base.link.listener.OnBravivioPayListener;
import com.bravivio.base.map.MConfig;
import com.bravivio.base.map.activity.BravivioMapSelAddressActivity;
import com.bravivio.base.map.activity.BravivioMapShowAddressActivity;
import com.bravivio.base.map.entity.LocationEntity;
import com.bravivio.base.map.listener.OnBravivioLocationListener;
import com.bravivio.base.map.listener.OnBravivioSelLocationListener;
import com.bravivio.base.map.utils.BravivioMapUtils;
import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.R;
import com.bravivio.hzz.activity.BrowserActivity;
import com.bravivio.hzz.activity.LoginByPhoneActivity;
import com.bravivio.hzz.activity.RecordVideoActivity;
import com.bravivio.hzz.activity.StartActivity;
import com.bravivio.hzz.entity.RecruiterEntity;
import com.bravivio.hzz.entity.UserEntity;
import com.bravivio.hzz.views.CommentView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * The overrides reach the host screen through the webView and handler members inherited from
 * BravivioBaseJavaScript, and every dialog or activity they open uses webView.getActivity() as its
 * context.
 */
public class WebJavaScript extends BravivioBaseJavaScript {
    /**
     * Static, so every instance shares one value. It starts as "none" and is copied under the key
     * "filter" into each map that setFilter and setFilterArea post, so receivers see whatever it
     * holds at posting time.
     */
    public static String filterType = "none";
    /**
     * Public and static, so a stored request outlives the method that received it. uploadVideo and
     * recordVideo each overwrite it, so only the most recent of their requests is kept. Methods
     * whose parameter is also named webResponse shadow this field and leave it untouched.
     */
    public static WebResponse webResponse;

    /**
     * Forwards to the web view UI listener when one is attached and does nothing otherwise. The
     * page receives no reply either way, and the same null check guards the other title-bar
     * methods below.
     */
    @Override
    public void setTabButton(WebResponse response, String tabNames, String clickFunction) {
        if (getOnWebViewUIListener() != null)
            getOnWebViewUIListener().setTabButton(tabNames, clickFunction);
    }

    @Override
    public void setRightButton(WebResponse response, String title, String clickFunction) {
        // Delegates with badge number "0".
        setRightButton(response, title, clickFunction, "0");
    }

    @Override
    public void setRightButton(WebResponse response, String title, String clickFunction, String badgeNumber) {
        if (getOnWebViewUIListener() != null)
            getOnWebViewUIListener().setRightButton(title, clickFunction, badgeNumber);
    }

    /**
     * imageUrl, menuTexts, resIcons and clickFunction pass through unchanged as single strings; no
     * splitting or parsing happens here.
     */
    @Override
    public void setRightMenu(WebResponse response, String imageUrl, String menuTexts, String resIcons, String clickFunction) {
        if (getOnWebViewUIListener() != null)
            getOnWebViewUIListener().setRightMenu(imageUrl, menuTexts, resIcons, clickFunction);
    }

    @Override
    public void setSearch(WebResponse response, String hint, String searchFunction) {
        if (getOnWebViewUIListener() != null)
            getOnWebViewUIListener().setSearch(hint, searchFunction);
    }

    /**
     * Answers only when a listener is attached. Without one, the page's callback is never invoked,
     * rather than receiving an empty value.
     */
    @Override
    public void getSearch(WebResponse response) {
        if (getOnWebViewUIListener() != null) {
            response.callBack(true, getOnWebViewUIListener().getSearchValue());
        }
    }

    /**
     * Replies at once with the static base address held by ServerRequest.
     */
    @Override
    public void getMainUrl(WebResponse response) {
        response.callBack(true, ServerRequest.mainUrl);
    }

    /**
     * Starts a location request and answers asynchronously with latitude, longitude, address,
     * province, city and area, where area carries the district. A null location produces no reply.
     * The listener captures this call's response parameter, which shadows the static field.
     */
    @Override
    public void getLocation(final WebResponse webResponse) {
        BravivioMapUtils bravivioMapUtils = new BravivioMapUtils(webView.getActivity());
        bravivioMapUtils.startLocation(new OnBravivioLocationListener() {
            @Override
            public void onLocation(AMapLocation location) {
                if (location != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("latitude", location.getLatitude());
                    map.put("longitude", location.getLongitude());
                    map.put("address", location.getAddress());
                    map.put("province", location.getProvince());
                    map.put("city", location.getCity());
                    map.put("area", location.getDistrict());
                    webResponse.callBack(true, map);
                }
            }
        });

    }

    /**
     * The listener given to DialogUtils.confirm shows the success toast and posts the "Logout"
     * string event. Nothing in this method clears the session itself, and the page's response is
     * not used.
     */
    @Override
    public void logout(WebResponse response) {
        DialogUtils.confirm(webView.getActivity(), "系统提醒", "确定退出当前登录吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toasty.normal(webView.getActivity(), "退出成功！", Toast.LENGTH_LONG).show();
                EventBus.getDefault().post("Logout");
            }
        });
    }

    /**
     * Replies synchronously with the id ServerRequest reports at call time; no login check is made
     * here. The same holds for getRecruiterId below.
     */
    @Override
    public void getUserId(WebResponse response) {
        response.callBack(true, ServerRequest.getUserId());
    }

    @Override
    public void getRecruiterId(WebResponse response) {
        response.callBack(true, ServerRequest.getRecruiterId());
    }

    /**
     * Chooses the extras by role. A current user is checked first and sends user_id with
     * login_type 1; otherwise a recruiter sends recruiter_id with login_type 2. With neither, an
     * alert is shown and the early return skips startActivity, so the phone screen never opens
     * without an id.
     */
    @Override
    public void bindPhone(WebResponse response) {
        Intent intent = new Intent();
        intent.setClass(webView.getActivity(), LoginByPhoneActivity.class);
        if (HZZApplication.getCurrentUser() != null) {
            intent.putExtra("user_id", HZZApplication.getCurrentUser().getUserId());
            intent.putExtra("login_type", 1);
        } else if (HZZApplication.getRecruiter() != null) {
            intent.putExtra("recruiter_id", HZZApplication.getRecruiter().getRecruiterId());
            intent.putExtra("login_type", 2);
        } else {
            DialogUtils.alert(webView.getActivity(), "系统提醒", "暂无用户信息！");
            return;
        }
        webView.getActivity().startActivity(intent);
    }

    /**
     * Opens the start screen on top of the current activity, without finishing it or replying to
     * the page.
     */
    @Override
    public void login(WebResponse response) {
        Intent intent = new Intent(webView.getActivity(), StartActivity.class);
        webView.getActivity().startActivity(intent);
    }

    /**
     * tbLogin, checkVersion and switchRole only post a fixed string ("BindTb", "CheckVersion" or
     * "SwitchRole") on the default EventBus. Any work is done by subscribers to that string, and
     * the page gets no reply.
     */
    @Override
    public void tbLogin(WebResponse response) {
        EventBus.getDefault().post("BindTb");
    }

    @Override
    public void checkVersion(WebResponse response) {
        EventBus.getDefault().post("CheckVersion");
    }

    /**
     * Both coordinates are parsed with NumberUtils.formatToDouble, and a result of exactly 0 for
     * either one makes the method return silently. For example, lat "30.5" with lng "0" returns
     * before any intent is built. The strings are parsed again when they are put into the extras.
     */
    @Override
    public void showMap(WebResponse response, String address, String lng, String lat) {
        if (NumberUtils.formatToDouble(lat) == 0) return;
        if (NumberUtils.formatToDouble(lng) == 0) return;
        Intent intent = new Intent();
        intent.setClass(webView.getActivity(), BravivioMapShowAddressActivity.class);
        intent.putExtra(BravivioMapShowAddressActivity.EXTRA_POI_ADDR, address);
        intent.putExtra(BravivioMapShowAddressActivity.EXTRA_POI_LAT, NumberUtils.formatToDouble(lat));
        intent.putExtra(BravivioMapShowAddressActivity.EXTRA_POI_LNG, NumberUtils.formatToDouble(lng));
        webView.getActivity().startActivity(intent);
    }

    /**
     * The selection listener is installed through the static MConfig setter before the picker
     * activity starts. When onSelected fires, the LocationEntity object is passed to the page as
     * it is, through the response captured by this call.
     */
    @Override
    public void selectMap(final WebResponse webResponse) {
        MConfig.setOnBravivioSelLocationListener(new OnBravivioSelLocationListener() {
            @Override
            public void onSelected(LocationEntity locationEntity) {
                webResponse.callBack(true, locationEntity);
            }
        });
        Intent intent = new Intent();
        intent.setClass(webView.getActivity(), BravivioMapSelAddressActivity.class);
        webView.getActivity().startActivity(intent);
    }

    /**
     * Packs the filter values into one map, posts it on the EventBus, then replies "true" at once
     * whether or not any subscriber received it. money is stored twice: for example, "3000-5000"
     * appears under both "money" and "salary", beside "filter" holding the current filterType.
     */
    @Override
    public void setFilter(WebResponse response, String formal, String money, String work, String person, String industry) {
        Map<String, Object> map = new HashMap<>();
        map.put("filter", filterType);
        map.put("formal", formal);
        map.put("money", money);
        map.put("salary", money);
        map.put("work", work);
        map.put("person", person);
        map.put("industry", industry);
        EventBus.getDefault().post(map);
        response.callBack(true, "true");
    }

    /**
     * The map posted here holds only filter, province, city and area; none of the keys from
     * setFilter are included.
     */
    @Override
    public void setFilterArea(WebResponse response, String province, String city, String area) {
        Map<String, Object> map = new HashMap<>();
        map.put("filter", filterType);
        map.put("province", province);
        map.put("city", city);
        map.put("area", area);
        EventBus.getDefault().post(map);
        response.callBack(true, "true");
    }

    /**
     * Equivalent to the two-argument form with a null hint, leaving the handling of a null hint to
     * CommentView.setHint.
     */
    @Override
    public void showComment(WebResponse response) {
        showComment(response, null);
    }

    /**
     * Builds a new comment view for each call. The page is answered only from onSend, with the
     * entered text, each time that listener fires.
     */
    @Override
    public void showComment(final WebResponse webResponse, String hint) {
        CommentView view = new CommentView(webView.getActivity());
        view.setHint(hint);
        view.setOnEditListener(new CommentView.OnEditListener() {
            @Override
            public void onSend(String content) {
                webResponse.callBack(true, content);
            }
        });
        view.show();
    }

    @Override
    public void uploadFile(WebResponse response, String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        if (type.equalsIgnoreCase("true")) {
            intent.setType("video/mp4");
        } else {
            intent.setType("*/*");
            String[] mimetypes = {"image/*",
                    "application/msword",//doc
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",//docx
                    "application/pdf"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        }

        // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        webView.getActivity().startActivityForResult(intent, BrowserActivity.SELECT_FILE);
    }

    /**
     * Saves the response in the static field before launching the picker, so it can still be
     * reached once a result arrives under the SELECT_VIDEO_FILE request code.
     */
    @Override
    public void uploadVideo(WebResponse response) {
        webResponse = response;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/mp4");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        webView.getActivity().startActivityForResult(intent, BrowserActivity.SELECT_VIDEO_FILE);
    }

    /**
     * Images and videos, judged by the file name, skip the download and open in the image viewer
     * with the URL as the only path. Other files are downloaded under the external storage folder
     * and opened when complete. URLDecoder.decode can throw on a malformed name, and the throws
     * clause passes that exception to the caller.
     */
    @Override
    public void openFile(WebResponse response, String downloadUrl, String fileName) throws Exception {
        if (FileUtils.isImageUrl(fileName) || FileUtils.isVideoUrl(fileName)) {
            Bundle bundle = new Bundle();
            bundle.putStringArray(BravivioShowImageActivity.EXTRA_FILE_NAME, new String[]{fileName});
            bundle.putStringArray(BravivioShowImageActivity.EXTRA_IMAGES_PATH, new String[]{downloadUrl});
            AIntent.startShowImage(webView.getActivity(), bundle);
            return;
        }
        File baseDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Bravivio/Files/");
        File targetFile = new File(baseDir, URLDecoder.decode(fileName, "utf-8"));
        // The decoded name is resolved against the base folder, and its canonical path must lie
        // strictly inside it. Appending the separator stops a sibling such as "/Bravivio/FilesX"
        // from passing the prefix test. Names that climb out with ".." or resolve to the folder
        // itself are rejected.
        if (!targetFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
            AIntent.doAlert("文件打开错误：" + fileName);
            return;
        }
        // The saved path uses the decoded name, while the alert above shows fileName exactly as
        // received.
        String path = targetFile.getPath();
        // The dialog is final so the download callback can update and dismiss it, and its text
        // starts at 0%.
        final ProgressDialog progressDialog = new ProgressDialog(webView.getActivity());
        progressDialog.setMessage("文件打开中：0%");
        progressDialog.show();
        OKHttpUtils.getInstance().downFile(webView.getActivity(), downloadUrl, path, new OKHttpUtils.HttpDownFileCallBack() {
            // Progress is shown as a percentage while the reported total exceeds the downloaded
            // amount, and as a formatted size for any total not above it. Example: fileSize
            // 2,000,000 and downSize 500,000 give (int)(0.25 × 100) = 25, shown as 25%.
            @Override
            public boolean onDownLoad(long fileSize, final long downSize, String path) {
                if (fileSize > downSize) {
                    final int percent = (int) (downSize / (double) fileSize * 100);
                    // Text changes are posted through the inherited handler instead of being set
                    // directly on the dialog from inside the callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setMessage("文件打开中：" + percent + "%");
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setMessage("文件打开中：" + FileUtils.formatSize(downSize));
                        }
                    });
                }
                // Completion is detected only by exact equality of the two sizes. At that point
                // the file is opened, the dialog is dismissed and false is returned.
                if (fileSize == downSize) {
                    FileUtils.openFile(webView.getActivity(), new File(path));
                    progressDialog.dismiss();
                    return false;
                }
                // Before completion the returned flag mirrors the dialog: true while it is
                // showing, and false once it has been dismissed. How false is acted on is decided
                // inside OKHttpUtils.
                return progressDialog.isShowing();
            }

            @Override
            public void onDownFail(String message) {
                progressDialog.dismiss();
                AIntent.doAlert("文件打开错误：" + message);
            }
        });
    }

    /**
     * lng and lat stay strings until an item is clicked, so parsing happens on each click. The
     * Gaode item receives the coordinates unchanged, latitude first, while the Baidu item converts
     * them before launching.
     */
    @Override
    public void startNav(WebResponse response, final String lng, final String lat) {
        BravivioPopupMenu.newInstance(webView.getActivity())
                .setTitle("请选择导航")
                .addItem("高德地图", "建议已安装高德APP用户使用", R.drawable.navigation_gaode, new OnBravivioMenuClick() {
                    @Override
                    public void onClick(BravivioMenuItem menuItem, View view) {
                        BaseAppUtils.startGaodeMap(webView.getActivity(), NumberUtils.formatToDouble(lat), NumberUtils.formatToDouble(lng));
                    }
                })
                .addItem("百度地图", "建议已安装百度APP用户使用", R.drawable.navigation_baidu, new OnBravivioMenuClick() {
                    @Override
                    public void onClick(BravivioMenuItem menuItem, View view) {
                        double lngMars = NumberUtils.formatToDouble(lng);
                        double latMars = NumberUtils.formatToDouble(lat);
                        // convert GCJ-02 coordinates to BD-09
                        double x = lngMars, y = latMars, xPi = Math.PI * 3000.0 / 180.0;
                        // Worked example for lng 120, lat 30: sin(30·xPi) = sin(500π) is 0, so z
                        // stays near 123.6932, and theta gains 0.000003. This gives bd_lon ≈
                        // 120.00641 and bd_lat ≈ 30.00636.
                        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * xPi);
                        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * xPi);
                        // The fixed offsets are added after the rotation, so even an input of 0, 0
                        // lands at bd_lon 0.0065 and bd_lat 0.006 rather than at zero.
                        double bd_lon = z * Math.cos(theta) + 0.0065;
                        double bd_lat = z * Math.sin(theta) + 0.006;
                        // startBaiduMap also takes latitude before longitude, matching the order
                        // used for startGaodeMap.
                        BaseAppUtils.startBaiduMap(webView.getActivity(), bd_lat, bd_lon);
                    }
                })
                .showFromBottomMask();
    }

    /**
     * Amounts that NumberUtils.formatToDouble turns into zero or less are rejected with an alert
     * before any request is made. For example, "0.01" passes, while "0" and "-5" stop here.
     */
    @Override
    public void aliPay(final WebResponse webResponse, String orderPrefix, String orderTitle, String orderMoney, String orderData) {
        if (NumberUtils.formatToDouble(orderMoney) <= 0) {
            AIntent.doAlert("请输入金额！");
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(webView.getActivity());
        // Outside taps cannot close the dialog while the order request runs. It is dismissed in
        // the server callback whatever the outcome.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("请求支付宝支付中…");
        progressDialog.show();
        Map<String, Object> map = new HashMap<>();
        map.put("orderPrefix", orderPrefix);
        map.put("orderTitle", orderTitle);
        map.put("orderMoney", orderMoney);
        map.put("orderData", orderData);
        // userId is sent only when a recruiter is logged in; otherwise the order goes out without
        // it.
        if (HZZApplication.getRecruiter() != null)
            map.put("userId", HZZApplication.getRecruiter().getRecruiterId());
        OKHttpUtils.getInstance().post(ServerRequest.aliPayUrl(), map, new SimpleHttpCallBack<Map<String, Object>>() {
            @Override
            public void onCallBackEntity(final boolean success, final String message, final Map<String, Object> map) {
                super.onCallBackEntity(success, message, map);
                progressDialog.dismiss();
                if (success) {
                    BravivioPayUtils.requestAliPay(webView.getActivity(), map.get("url").toString(), new OnBravivioPayListener() {
                        @Override
                        public void onPayResult(int code, boolean success) {
                            webResponse.callBack(success, map.get("order"));
                        }
                    });
                } else AIntent.doAlert(message);
            }
        });
    }

    /**
     * Uses the same amount check, dialog and request body as aliPay, posted to the WeChat payment
     * address instead.
     */
    @Override
    public void wxPay(final WebResponse webResponse, String orderPrefix, String orderTitle, String orderMoney, String orderData) {
        if (NumberUtils.formatToDouble(orderMoney) <= 0) {
            AIntent.doAlert("请输入金额！");
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(webView.getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("请求微信支付中…");
        progressDialog.show();
        Map<String, Object> map = new HashMap<>();
        map.put("orderPrefix", orderPrefix);
        map.put("orderTitle", orderTitle);
        map.put("orderMoney", orderMoney);
        map.put("orderData", orderData);
        if (HZZApplication.getRecruiter() != null)
            map.put("userId", HZZApplication.getRecruiter().getRecruiterId());
        OKHttpUtils.getInstance().post(ServerRequest.wxPayUrl(), map, new SimpleHttpCallBack<Map<String, Object>>() {
            @Override
            public void onCallBackEntity(final boolean success, final String message, final Map<String, Object> map) {
                super.onCallBackEntity(success, message, map);
                progressDialog.dismiss();
                if (success) {
                    // The "wx" entry is serialized to JSON and parsed back, turning whatever
                    // object the reply holds into a plain Map for requestWxPay.
                    BravivioPayUtils.requestWxPay(JSON.parseObject(JSON.toJSONString(map.get("wx")), Map.class), new OnBravivioPayListener() {
                        @Override
                        public void onPayResult(int code, boolean success) {
                            webResponse.callBack(success, map.get("order"));
                        }
                    });
                } else AIntent.doAlert(message);
            }
        });
    }

    /**
     * Runs in two stages under one dialog: WeChat authorization yields a code, then the server
     * binds that code to the account. The user binding is used whenever a current user exists;
     * every other case, including no login at all, goes to the recruiter binding. If authorization
     * fails, the dialog closes and the page gets no reply.
     */
    @Override
    public void wxBind(final WebResponse webResponse) {
        final ProgressDialog progressDialog = new ProgressDialog(webView.getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("发起微信授权中…");
        progressDialog.show();
        BravivioLoginUtils.wxAuthor(new OnBravivioLoginListener<String>() {
            @Override
            public void onLoginSuccess(String code) {
                progressDialog.setMessage("授权成功，正在绑定中…");
                if (HZZApplication.getCurrentUser() != null) {
                    ServerRequest.wxBind(code, new SimpleHttpCallBack() {
                        @Override
                        public void onCallBack(boolean success, String msg, Object object) {
                            super.onCallBack(success, msg, object);
                            // In both branches the page is answered first, then the dialog is
                            // closed and the server message is alerted.
                            webResponse.callBack(success, object);
                            progressDialog.dismiss();
                            AIntent.doAlert(msg);
                        }
                    });
                } else {
                    ServerRequest.recruiterWxBind(code, new SimpleHttpCallBack() {
                        @Override
                        public void onCallBack(boolean success, String msg, Object object) {
                            super.onCallBack(success, msg, object);
                            webResponse.callBack(success, object);
                            progressDialog.dismiss();
                            AIntent.doAlert(msg);
                        }
                    });
                }
            }

            @Override
            public void onLoginFail(String message) {
                progressDialog.dismiss();
            }
        });
    }


    @Override
    public void switchRole(WebResponse response) {
        EventBus.getDefault().post("SwitchRole");
    }

    /**
     * The progress shown here is hidden only inside toShare. Glide loads the image at 200 × 200
     * dp. sceneType is parsed once: 1 selects the timeline, and every other number selects a chat.
     */
    @Override
    public void shareUrl(WebResponse response, String title, String imgUrl, final String shareUrl, String sceneType, final String description) {
        AIntent.doShowProgress("发起分享中，请稍后……");
        final int scene = NumberUtils.formatToInt(sceneType);
        GlideApp.with(webView.getActivity()).asBitmap()
                .load(imgUrl)
                .listener(new RequestListener<Bitmap>() {
                    // If the image cannot be loaded, the app icon becomes the thumbnail. If that
                    // icon is also unavailable, no share is sent.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        Drawable drawable = BaseAppUtils.getAppIcon(webView.getActivity());
                        if (drawable != null) {
                            Bitmap bitmap = ImageUtils.drawableToBitmap(drawable);
                            toShare(scene, bitmap, shareUrl, title, description);
                        }
                        // Returning true from either listener method tells Glide the event was
                        // handled, so the submitted target is not notified separately.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        toShare(scene, resource, shareUrl, title, description);
                        return true;
                    }
                })
                .submit(DensityUtils.dip2px(200), DensityUtils.dip2px(200));
    }

    /**
     * Hides the progress, then builds a webpage message with the title, description and bitmap
     * thumbnail and sends it through the WeChat API object held in LConfig. The two branches
     * differ only in the scene: 1 gives WXSceneTimeline and anything else gives WXSceneSession.
     */
    private void toShare(int scene, Bitmap bitmap, String url, String title, String description) {
        AIntent.doHideProgress();
        if (scene == 1) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.description = description;
            msg.title = title;
            msg.setThumbImage(bitmap);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds gives each share its own time-stamped transaction
            // label.
            req.transaction = "webpage" + System.currentTimeMillis();
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            LConfig.mWxApi.sendReq(req);
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.description = description;
            msg.title = title;
            msg.setThumbImage(bitmap);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "webpage" + System.currentTimeMillis();
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            LConfig.mWxApi.sendReq(req);
        }
    }

    /**
     * Opens the recorder, then stores the response in the static field, overwriting any response
     * saved earlier by uploadVideo.
     */
    @Override
    public void recordVideo(WebResponse response) {
        Intent intent = new Intent(webView.getActivity(), RecordVideoActivity.class);
        webView.getActivity().startActivity(intent);
        webResponse = response;
    }

    /**
     * The page is answered with "RefreshUserInfo" at once, before either server request returns
     * and even when nobody is logged in. A current user is checked before a recruiter. On success
     * the fresh entity replaces the stored one and a "RefreshUserInfo" event is posted; a failed
     * request changes nothing.
     */
    @Override
    public void refreshUser(WebResponse response) {
        if (HZZApplication.getCurrentUser() != null) {
            ServerRequest.refreshUser(new SimpleHttpCallBack<UserEntity>() {
                @Override
                public void onCallBackEntity(boolean success, String errorMessage, UserEntity obj) {
                    super.onCallBackEntity(success, errorMessage, obj);
                    if (success) {
                        HZZApplication.setUser(obj);
                        EventBus.getDefault().post("RefreshUserInfo");
                    }
                }
            });

        } else if (HZZApplication.getRecruiter() != null) {
            ServerRequest.refreshRecruiter(new SimpleHttpCallBack<RecruiterEntity>() {
                @Override
                public void onCallBackEntity(boolean success, String errorMessage, RecruiterEntity obj) {
                    super.onCallBackEntity(success, errorMessage, obj);
                    if (success) {
                        HZZApplication.setRecruiter(obj);
                        EventBus.getDefault().post("RefreshUserInfo");
                    }
                }
            });
        }
        response.callBack(true, "RefreshUserInfo");
    }
}

/*
 * Hosts a web page in a BravivioWebView under a native top bar, taking the page URL from the
 * EXTRA_URL intent extra and reading the fullscreen, light and back display flags from text inside
 * that URL. The page drives the bar through listener callbacks that add tabs, a right button, a
 * popup menu or a search box. Each callback wires a native control to call back into the page by
 * loading a "javascript:" URL that names a page function. In fullscreen mode, scrolling fades the
 * bar in. A soft-keyboard listener shrinks the content frame so focused inputs stay visible, and
 * onActivityResult uploads files or compressed videos picked for the page. Subclasses change
 * layoutId, tabBackgroundColor or animations before calling super.onCreate, which reads those
 * fields.
 */
package com.bravivio.hzz.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ATheme;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.listener.OnBravivioCompressListener;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioScrollListener;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.FileUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.BravivioSoftKeyboardHelper;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.android.base.views.layout.BravivioTabBarLayout;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.hzz.R;
import com.bravivio.hzz.entity.CompanyEntity;
import com.bravivio.hzz.server.ServerRequest;
import com.bravivio.hzz.server.WebJavaScript;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Receives web view scroll events for the fullscreen bar fade, and UI requests from the page's
 * JavaScript bridge through OnWebViewUIListener.
 */
public class BrowserActivity extends BravivioBaseSlidingActivity implements OnBravivioScrollListener, BravivioBaseJavaScript.OnWebViewUIListener {
    private BravivioTabBarLayout bravivioTabBarLayout;
    /**
     * Request codes matched in onActivityResult: a file picker started with SELECT_FILE goes
     * through the plain upload, and one started with SELECT_VIDEO_FILE is compressed first.
     */
    public static final int SELECT_FILE = 1009;
    public static final int SELECT_VIDEO_FILE = 1010;
    private SegmentTabLayout segmentTab;
    private ImageView imgRightMenu;
    private TextView tvRightButton;
    private TextView tvMessageNumber;
    private BravivioWebView webView;
    /**
     * The three display flags are set once in onCreate from substrings of the URL, and webViewBack
     * stays true unless the URL contains "back=false".
     */
    private boolean webViewFullScreen = false;
    private boolean webViewLight = false;
    private boolean webViewBack = true;
    private LinearLayout llSearchContainer;
    private EditText etSearch;
    /**
     * These initializers run at construction, before onCreate, so a subclass that assigns new
     * values before super.onCreate replaces both the layout and the bar color.
     */
    protected int layoutId = R.layout.activity_browser;
    protected int tabBackgroundColor = ATheme.getInstance().getColorPrimary();

    /**
     * 覆盖系统url
     */
    public static String EXTRA_OVER_URL = "over_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates whatever layoutId holds at this moment, which is why subclasses assign it
        // first.
        setContentView(this.layoutId);
        String url = getIntent().getStringExtra(BravivioBrowserActivity.EXTRA_URL);
        bravivioTabBarLayout = getView(R.id.bravivioTabBar);
        bravivioTabBarLayout.setTitle(AConfig.getWebTitle());
        bravivioTabBarLayout.setAlphaTitle(true);
        bravivioTabBarLayout.setBackgroundColor(tabBackgroundColor);
        //获取顶部栏控件
        segmentTab = getView(R.id.segmentTab);
        segmentTab.setVisibility(View.GONE);
        tvRightButton = getView(R.id.tvRightButton);
        tvRightButton.setVisibility(View.GONE);
        tvMessageNumber = getView(R.id.tvMessageNumber);
        tvMessageNumber.setVisibility(View.GONE);
        imgRightMenu = getView(R.id.imgRightMenu);
        ((ViewGroup) imgRightMenu.getParent()).setVisibility(View.GONE);
        llSearchContainer = getView(R.id.llSearchContainer);
        etSearch = getView(R.id.etSearch);
        llSearchContainer.setVisibility(View.GONE);
        // Plain substring checks rather than query parsing, so
        // "page.html?fullscreen=true&light=true" turns on both flags wherever the text appears in
        // the URL.
        webViewFullScreen = url.contains("fullscreen=true");
        webViewLight = url.contains("light=true");
        if (url.contains("back=false"))
            webViewBack = false;
        // A single-slot array gives the keyboard listener below a final reference whose content is
        // filled in after the declaration.
        final ViewGroup.LayoutParams[] webContentLayout = new ViewGroup.LayoutParams[1];
        View webContentView;
        //全屏的情况，不设置，顶部内容一样浮在上面
        bravivioTabBarLayout.setOnInitDone(new Runnable() {
            @Override
            public void run() {
                // The runnable can fire before webView is assigned further down in onCreate, and
                // in that case there is nothing to position.
                if (webView == null)
                    return;
                if (!webViewFullScreen) {
                    bravivioTabBarLayout.setBackgroundAlpha(0xFF);
                    // Outside fullscreen the bar is fully opaque, and the web view gets a top
                    // margin equal to the bar height so the page starts below the bar instead of
                    // under it.
                    ViewUtils.setMargins(webView, 0, bravivioTabBarLayout.getBarHeight(), 0, 0);
                }
            }
        });
        bravivioTabBarLayout.setLight(webViewLight);
        //后退按钮隐藏
        if (!webViewBack) {
            // The navigation view is both disabled and hidden, so the bar shows no way back inside
            // the page.
            bravivioTabBarLayout.getNavigationView().setEnabled(false);
            bravivioTabBarLayout.getNavigationView().setVisibility(View.GONE);
        }
        webView = getView(R.id.webView);
        webView.initView();
        webView.getBravivioBaseJavaScript().setTargetClass(WebJavaScript.class);
        // Over-URL handling starts off and is taken from EXTRA_OVER_URL only when the intent
        // carries extras; an external link turns it back on further down.
        webView.setOverUrl(false);
        webView.setLongClick(false);
        webView.setLongText(false);
        if (getIntent().getExtras() != null) {
            webView.setOverUrl(getIntent().getBooleanExtra(EXTRA_OVER_URL, false));
        }
        webContentView = getView(R.id.flRoot);
        webContentLayout[0] = webContentView.getLayoutParams();
        BravivioSoftKeyboardHelper bravivioSoftKeyboardHelper = new BravivioSoftKeyboardHelper(webContentView);
        bravivioSoftKeyboardHelper.addSoftKeyboardStateListener(new BravivioSoftKeyboardHelper.SoftKeyboardStateListener() {
            // Holds the frame height from before the keyboard shrank it, with -1 meaning nothing
            // is saved.
            private int firstHeight = -1;

            //自动修复h5键盘显示，遮挡问题
            @Override
            public void onSoftKeyboardOpened(int keyboardHeight) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    Log.d("STAG", "webview-input:" + String.valueOf(imm.isActive(webView)));
                }
                // The frame is resized only when the web view is the active input target, so focus
                // in a native field such as etSearch leaves the layout alone.
                if (imm != null && imm.isActive(webView)) {
                    // The height is saved only on the first open, so later height changes subtract
                    // from the original. For example, a frame of 1800 gives 1100 with a 700
                    // keyboard, then 1000 if an 800 keyboard is reported.
                    if (firstHeight == -1) {
                        firstHeight = webContentView.getHeight();
                    }
                    webContentLayout[0].height = firstHeight - keyboardHeight;
                    webContentView.requestLayout();
                    // The 200 ms delay lets the shrunken layout settle before the focused page
                    // element is scrolled so that its bottom edge is visible.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:if(document.activeElement){document.activeElement.scrollIntoView(false);}");
                        }
                    }, 200);
                } else {
                    // An open for another input forgets the saved height, so the close handler
                    // then has nothing to restore.
                    firstHeight = -1;
                }
            }

            @Override
            public void onSoftKeyboardClosed() {
                // The full height is restored only if this listener shrank the frame.
                if (firstHeight != -1) {
                    webContentLayout[0].height = firstHeight;
                    webContentView.requestLayout();
                    firstHeight = -1;
                }
            }
        });
        //判断是否是外链
        if (url.startsWith("http") && !url.contains("192.168")) {
            // "http" also matches "https", and URLs containing "192.168" are left out; this
            // overrides the value taken from the intent extra.
            webView.setOverUrl(true);
        }
        webView.loadUrl(url);
        //标题
        webView.setWebChromeClient(new BravivioWebView.BravivioWebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page title "null" in any letter case falls back to the configured default
                // web title.
                if (title.equalsIgnoreCase("null")) {
                    setTitle(AConfig.getWebTitle());
                } else {
                    Log.d("STAG", "title:" + title + title.length() + "//");
                    // An empty title returns early and keeps whatever title is already shown.
                    if (StringUtils.isEmpty(title)) {
                        return;
                    }
                    try {
                        // Percent-encoded titles are decoded, so "a%20b" shows as "a b"; if
                        // decoding throws, the raw title is used instead.
                        setTitle(URLDecoder.decode(title, "utf-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        setTitle(title);
                    }
                    // This runs on the raw title after it has been set, so any title containing
                    // one of these fragments, such as "HTTP 404", ends up with the failure title.
                    if (title.contains("404") || title.contains("500") || title.contains("Error") || title.contains("找不到网页") || title.contains("网页无法打开")) {
                        setTitle("数据加载失败！");
                    }
                }
            }
        });
        webView.setOnBravivioScrollListener(this);
        webView.getBravivioBaseJavaScript().setOnWebViewUIListener(this);
        if (webViewFullScreen) {
            // Fullscreen starts with a transparent bar and no title, and onScrollChanged raises
            // the alpha as the page scrolls.
            bravivioTabBarLayout.setBackgroundAlpha(0x00);
            bravivioTabBarLayout.setTitle("");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroy();
    }

    @Override
    public void destroy() {
        // Any exception thrown while destroying the web view is swallowed so that teardown
        // continues.
        try {
            if (webView != null) {
                webView.destroy();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // Forces the web view to redraw when the activity comes back to the front.
            webView.postInvalidate();
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        //全屏的情况下，根据滚动距离展示透明度
        if (webViewFullScreen) {
            // The alpha is half the web view's own vertical scroll, capped at 255; for example,
            // scrolling 100 gives alpha 50, and 510 or more makes the bar fully opaque.
            bravivioTabBarLayout.setBackgroundAlpha((int) Math.min(Math.abs((webView.getWebScrollY() * 0.5)), 0xFF));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, and only a RESULT_OK result reaches the branches
        // below.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                Uri uri = data.getData();
                // The picked Uri is resolved to a filesystem path; an empty path or a missing file
                // ends with an alert before any upload starts.
                String path = FileUtils.getPath(context, uri);
                if (StringUtils.isEmpty(path)) {
                    alert("文件选择失败！请稍后重试！");
                    return;
                }
                File file = new File(path);
                if (!file.exists()) {
                    alert("文件不存在！");
                    return;
                }
                showProgress("正在上传中，请稍后……");
                ServerRequest.uploadFile(file, new SimpleHttpCallBack<List<CompanyEntity>>() {
                    @Override
                    public void onCallBack(boolean isSuccess, String message, Object response, Object flag) {
                        super.onCallBack(isSuccess, message, response, flag);
                        hideProgress();
                        if (isSuccess) {
                            toast(message);
                            // After a successful upload, a "Refresh" event is posted through the
                            // JavaScript bridge.
                            BravivioBaseJavaScript.postWebViewEvent("Refresh");
                        } else {
                            alert(message);
                        }
                    }
                });
            } else if (requestCode == SELECT_VIDEO_FILE) {
                Uri uri = data.getData();
                final String path = FileUtils.getPath(context, uri);
                if (StringUtils.isEmpty(path)) {
                    alert("文件选择失败！请稍后重试！");
                    return;
                }
                File file = new File(path);
                if (!file.exists()) {
                    alert("文件不存在！");
                    return;
                }
                showProgress("正在处理视频中，请稍后……");
                // Videos are compressed first, and only the compressed file is uploaded to mainUrl
                // + "upload" as the "file" form field.
                FileUtils.compressVideo(path, new OnBravivioCompressListener() {
                    @Override
                    public void onSuccess(String compressFile) {
                        hideProgress();
                        // The compression progress dialog is replaced by the upload progress
                        // dialog.
                        showProgress("正在上传中，请稍后……");
                        Map uploadMap = new HashMap<>();
                        uploadMap.put("file", new File(compressFile));
                        OKHttpUtils.getInstance().post(ServerRequest.mainUrl + "upload", uploadMap, new SimpleHttpCallBack<BaseEntity>() {
                            @Override
                            public void onCallBackEntity(boolean isSuccess, String message, BaseEntity entity) {
                                super.onCallBackEntity(isSuccess, message, entity);
                                hideProgress();
                                if (isSuccess) {
                                    // The uploaded entity goes to the pending static
                                    // WebJavaScript.webResponse, which is then cleared, so each
                                    // pending response gets one result and a result with nothing
                                    // pending is dropped.
                                    if (WebJavaScript.webResponse != null) {
                                        WebJavaScript.webResponse.callBack(true, entity);
                                        WebJavaScript.webResponse = null;
                                    }
                                } else {
                                    AIntent.doAlert(message);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFail(String msg) {
                        hideProgress();
                        alert("视频处理失败！" + msg);
                    }

                });
            }
        }
    }

    @Override
    public void setTabButton(String tabNames, final String clickFunction) {
        // At least two comma-separated names are needed: "All" alone is ignored, while "All,Mine"
        // shows two tabs.
        if (StringUtils.isEmpty(tabNames))
            return;
        String[] split = tabNames.split(",");
        if (split.length < 2) {
            return;
        }
        // Tabs take the place of both the title and the search box, and the first tab is
        // preselected.
        bravivioTabBarLayout.getTitleView().setVisibility(View.GONE);
        llSearchContainer.setVisibility(View.GONE);
        segmentTab.setVisibility(View.VISIBLE);
        segmentTab.setTabData(split);
        segmentTab.setCurrentTab(0);
        segmentTab.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // The selected index is passed to the page, so choosing the second tab runs
                // "javascript:fn(1);".
                webView.loadUrl("javascript:" + clickFunction + "(" + position + ");");
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
    }

    @Override
    public void setRightButton(String title, final String clickFunction, String badgeNumber) {
        // An empty title hides the text button and returns before the badge code, so the image
        // button and the badge keep their previous state.
        if (StringUtils.isEmpty(title)) {
            tvRightButton.setVisibility(View.GONE);
            return;
        } else {
            // A title ending in "@image" is treated as an image path with that marker removed,
            // such as "icon/add.png@image", and is resolved through formatUrl.
            if (title.endsWith("@image")) {
                ((ViewGroup) imgRightMenu.getParent()).setVisibility(View.VISIBLE);
                ImageUtils.displayImage(imgRightMenu, formatUrl(title.replace("@image", "")));
                imgRightMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        webView.loadUrl("javascript:" + clickFunction + "();");
                    }
                });
            } else {
                tvRightButton.setVisibility(View.VISIBLE);
                tvRightButton.setText(title);
                tvRightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        webView.loadUrl("javascript:" + clickFunction + "();");
                    }
                });
            }
        }
        // The badge appears only when badgeNumber converts to a number above 0, and it shows the
        // original text.
        if (NumberUtils.formatToInt(badgeNumber) > 0) {
            tvMessageNumber.setVisibility(View.VISIBLE);
            tvMessageNumber.setText(badgeNumber);
        } else {
            tvMessageNumber.setVisibility(View.GONE);
        }
    }


    @Override
    public void setRightMenu(String imageUrl, final String menuTexts, final String resIcons, final String clickFunction) {
        // Both the menu texts and the icon image are required, or nothing changes.
        if (StringUtils.isEmpty(menuTexts) || StringUtils.isEmpty(imageUrl)) {
            return;
        }
        ((ViewGroup) imgRightMenu.getParent()).setVisibility(View.VISIBLE);
        ImageUtils.displayImage(imgRightMenu, formatUrl(imageUrl));
        imgRightMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is rebuilt from the strings on every click, and icons are matched to
                // texts by position, so with three texts and two icons the third item has no icon.
                String[] texts = menuTexts.split(",");
                String[] icons = resIcons.split(",");
                BravivioPopupMenu menu = BravivioPopupMenu.newInstance(context).setLineColor(Color.parseColor("#cccccc")).setMenuWidth(DensityUtils.dip2px(180));
                for (int i = 0; i < texts.length; i++) {
                    menu.addItem(texts[i], null, i < icons.length ? formatUrl(icons[i]) : null, new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem menuItem, View v) {
                            // The clicked item's index is passed to the page function.
                            webView.loadUrl("javascript:" + clickFunction + "(" + menuItem.getIndex() + ");");
                        }
                    });
                }
                menu.showAnchorRight(view);
            }
        });

    }

    private String formatUrl(String path) {
        if (ServerRequest.htmlRoot.startsWith("file://")) {
            return ServerRequest.htmlRoot + StringUtils.strip(path.split("\\?")[0], "/");
        } else {
            return ServerRequest.htmlRoot + StringUtils.strip(path, "/");
        }
    }

    @Override
    public void setSearch(String hint, final String searchFunction) {
        // The search box takes the place of both the title and the tabs.
        bravivioTabBarLayout.getTitleView().setVisibility(View.GONE);
        llSearchContainer.setVisibility(View.VISIBLE);
        segmentTab.setVisibility(View.GONE);
        // The hint is the text before the first "@". A trailing "@readonly", as in "Search
        // jobs@readonly", makes the field untypeable, and a tap calls the page function with no
        // argument.
        etSearch.setHint(hint.split("@")[0]);
        if (hint.endsWith("@readonly")) {
            etSearch.setInputType(InputType.TYPE_NULL);
            etSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    webView.loadUrl("javascript:" + searchFunction + "();");
                }
            });
        } else {
            etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action is handled; other actions return false and
                    // keep their default behaviour.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        ViewUtils.closeKeyboard(etSearch);
                        // escape the typed text so it stays inside the JS string literal
                        String keyword = String.valueOf(etSearch.getText()).replace("\\", "\\\\").replace("'", "\\'");
                        webView.loadUrl("javascript:" + searchFunction + "('" + keyword + "');");
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public String getSearchValue() {
        // An empty string is returned when the field holds no text object.
        if (etSearch.getText() != null) {
            return etSearch.getText().toString();
        }
        return "";
    }
}

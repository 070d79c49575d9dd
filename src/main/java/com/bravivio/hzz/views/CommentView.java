/*
 * Comment input that is shown from the bottom in a popup, with a text field and a send button.
 * show wraps this view in a popup menu. The popup calls onAfterShow to open the soft keyboard and
 * close(menu) to hide it, and a closing keyboard, detected by the keyboard helper, closes the
 * popup in turn. Send checks the field, passes the text to the OnEditListener and closes the
 * popup. close does nothing until show has set popupMenu.
 */
package com.bravivio.hzz.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bravivio.android.base.listener.OnBravivioMenuListener;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.BravivioSoftKeyboardHelper;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.hzz.R;

import org.apache.commons.lang3.StringUtils;

public class CommentView extends FrameLayout implements View.OnClickListener, OnBravivioMenuListener {

    private BravivioPopupMenu popupMenu;
    private EditText editView;

    /**
     * Set only through setHint; it is still null while initView runs from a constructor, so
     * setHint is what applies it to the field.
     */
    private String hint;

    private LinearLayout llEditContainer;

    private boolean isAnimation;

    protected Handler handler = new Handler();

    private OnEditListener onEditListener;

    public CommentView(Context context) {
        super(context);
        initView();
    }

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_comment, this);
        editView = findViewById(R.id.etContent);
        llEditContainer = findViewById(R.id.llEditContainer);
        findViewById(R.id.btnSend).setOnClickListener(this);

        if (StringUtils.isNotEmpty(hint)) {
            editView.setHint(hint);
        }

        // When the keyboard closes, the popup closes too, so dismissing the keyboard dismisses the
        // comment box; the opened callback only logs the height.
        BravivioSoftKeyboardHelper keyboardHelper = new BravivioSoftKeyboardHelper(this);
        keyboardHelper.addSoftKeyboardStateListener(new BravivioSoftKeyboardHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                Log.d("STAG", "keyboardHeightInPx:" + keyboardHeightInPx);
            }

            @Override
            public void onSoftKeyboardClosed() {
                close();
            }
        });
    }

    /**
     * Builds a new popup on every call, with this view as both its show listener and its only
     * item; the previous reference is replaced.
     */
    public void show() {
        popupMenu = BravivioPopupMenu.newInstance(getContext())
                .setOnBravivioMenuShowListener(this)
                .addItem(this);
        popupMenu.showFromBottomMask();
    }

    public void close() {
        if (popupMenu != null) {
            popupMenu.close();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSend) {
            // A null result stops the send and leaves the popup open; the string argument is the
            // prompt text handed to the helper.
            Object content = EditUtils.checkNull(editView, "请输入内容！", getContext());
            if (content == null) {
                return;
            }
            if(getOnEditListener()!=null){
                getOnEditListener().onSend(content.toString());
            }
            // Closes the popup after the listener has the text; the field's text is not cleared
            // here.
            close();
        }
    }

    @Override
    public void onBeforeShow(BravivioPopupMenu menu) {

    }

    @Override
    public void onAfterShow(BravivioPopupMenu menu) {
        // Opens the keyboard only once the popup is shown; close(menu) hides it again.
        ViewUtils.openKeyboard(editView);
    }

    @Override
    public void onItemClick(BravivioMenuItem menuItem) {

    }

    @Override
    public void onBeforeClose(BravivioPopupMenu menu) {

    }

    @Override
    public void close(BravivioPopupMenu menu) {
        // Runs when the popup closes, whatever closed it, and hides the keyboard that onAfterShow
        // opened.
        ViewUtils.closeKeyboard(editView);
    }

    public String getHint() {
        return hint;
    }

    public CommentView setHint(String hint) {
        this.hint = hint;
        // Writes to the field directly because initView has already run; an empty hint leaves the
        // field's current hint in place.
        if (StringUtils.isNotEmpty(hint)) editView.setHint(hint);
        return this;
    }

    public interface OnEditListener{
        void onSend(String content);
    }

    public OnEditListener getOnEditListener() {
        return onEditListener;
    }

    public CommentView setOnEditListener(OnEditListener onEditListener) {
        this.onEditListener = onEditListener;
        return this;
    }
}

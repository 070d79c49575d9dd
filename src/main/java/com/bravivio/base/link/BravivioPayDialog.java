/*
 * Drives the payment chooser popup and the six-digit password panels used for balance payment and
 * for password-guarded operations. The order-prefix overload of showPayDialog first creates an
 * order on the server, then opens the chooser for the returned order code. The chooser hands
 * WeChat and Alipay to BravivioPayUtils and balance payment to showBalancePay, and it closes
 * itself when any of them reports a result. showBalancePay and showPayOperate each fetch the
 * user's balance entity with LRequestHelper.checkBalance, write order fields onto it and open the
 * same password layout. The first submits the payment once six characters are typed; the second
 * only validates the password and hands the open panel to the caller.
 */
package com.bravivio.base.link;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioPayOrderListener;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.link.entity.LOrderEntity;
import com.bravivio.base.link.listener.OnBravivioPayListener;
import com.bravivio.base.link.listener.OnBravivioPayOperateListener;
import com.bravivio.base.link.server.LRequestHelper;

/**
 * 支付弹窗
 */
public class BravivioPayDialog {

    /**
     * Creates the order from prefix, title and amount, then opens the chooser overload. The two
     * overloads differ only in listener type, so an untyped null listener argument would be
     * ambiguous at compile time.
     */
    public static void showPayDialog(final Activity activity, final String orderPrefix, final double orderMoney, final String orderTitle, final OnBravivioPayOrderListener onBravivioPayOrderListener) {
        AIntent.doShowProgress("发起支付中，请稍后……");
        LRequestHelper.addPayOrder(orderPrefix, orderTitle, orderMoney, new SimpleHttpCallBack<LOrderEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String message, LOrderEntity data) {
                super.onCallBackEntity(success, message, data);
                AIntent.doHideProgress();
                if (success) {
                    // The server's order code, amount and title replace the caller's values. The
                    // wrapper adds that order code to every result, so the caller learns which
                    // order was paid or abandoned.
                    showPayDialog(activity, data.getOrderCode(), data.getOrderMoney(), data.getOrderTitle(), new OnBravivioPayListener() {
                        @Override
                        public void onPayResult(int appPayType, boolean isPaySuccess) {
                            if (onBravivioPayOrderListener != null) {
                                onBravivioPayOrderListener.onPayResult(data.getOrderCode(), appPayType, isPaySuccess);
                            }
                        }
                    });
                } else {
                    AIntent.doAlert("下单失败：" + message);
                }
            }
        });
    }

    /**
     * Shows the chooser for an existing order. Touching outside and cancelling are both disabled,
     * so the popup is left through the close icon or through a payment result, which each row
     * handles by closing it first. Each row closes the popup only after its payment call reports,
     * so the chooser stays up beneath the payment flow.
     */
    public static void showPayDialog(final Activity activity, final String orderCode, final double orderMoney, final String orderTitle, final OnBravivioPayListener onBravivioPayListener) {
        final BravivioPopupMenu bravivioPopupMenu = BravivioPopupMenu.newInstance(activity).setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(activity).inflate(R.layout.android_base_link_panel_choose_pay, null);
        ((ImageView) view.findViewById(R.id.android_base_imgIcon)).setImageDrawable(BaseAppUtils.getAppIcon(activity));
        view.findViewById(R.id.android_base_imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bravivioPopupMenu.close();
                if (onBravivioPayListener != null) {
                    // A pay type of -1, paired with failure, marks that the user closed the
                    // chooser without choosing a method.
                    onBravivioPayListener.onPayResult(-1, false);
                }
            }
        });
        ((TextView) view.findViewById(R.id.android_base_tvTitle)).setText(orderTitle);
        ((TextView) view.findViewById(R.id.android_base_tvMoney)).setText(orderMoney + "元");

        // Rows for payment methods not enabled in LConfig are set to GONE. Their click listeners
        // are still attached below, but a GONE view takes no clicks.
        if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.微信支付)) {
            view.findViewById(R.id.android_base_llPayWx).setVisibility(View.GONE);
        }
        if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.支付宝支付)) {
            view.findViewById(R.id.android_base_llPayAli).setVisibility(View.GONE);
        }
        if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.余额支付)) {
            view.findViewById(R.id.android_base_llPayBalance).setVisibility(View.GONE);
        }

        view.findViewById(R.id.android_base_llPayWx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BravivioPayUtils.requestWxPay(activity, orderCode, orderTitle, orderMoney, new OnBravivioPayListener() {
                    @Override
                    public void onPayResult(int appPayType, boolean isPaySuccess) {
                        bravivioPopupMenu.close();
                        if (onBravivioPayListener != null) {
                            onBravivioPayListener.onPayResult(appPayType, isPaySuccess);
                        }
                    }
                });
            }
        });
        view.findViewById(R.id.android_base_llPayAli).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BravivioPayUtils.requestAliPay(activity, orderCode, orderTitle, orderMoney, new OnBravivioPayListener() {
                    @Override
                    public void onPayResult(int appPayType, boolean isPaySuccess) {
                        bravivioPopupMenu.close();
                        if (onBravivioPayListener != null) {
                            onBravivioPayListener.onPayResult(appPayType, isPaySuccess);
                        }
                    }
                });
            }
        });
        view.findViewById(R.id.android_base_llPayBalance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Balance payment goes through this class's balance check and password panel, not
                // through BravivioPayUtils.
                BravivioPayDialog.showBalancePay(activity, orderCode, orderTitle, orderMoney, new OnBravivioPayListener() {
                    @Override
                    public void onPayResult(int appPayType, boolean isPaySuccess) {
                        bravivioPopupMenu.close();
                        if (onBravivioPayListener != null) {
                            onBravivioPayListener.onPayResult(appPayType, isPaySuccess);
                        }
                    }
                });
            }
        });
        // The popup width is 90% of the screen width, truncated to int; for example, 1080 px gives
        // 972 px.
        bravivioPopupMenu.setCancelable(false)
                .setMenuWidth((int) (0.9 * DensityUtils.getWidthInPx()))
                .addItem(view)
                .showFromCenterMask();
    }

    /**
     * 余额支付
     *
     * @param context
     * @param orderTitle
     * @param orderMoney
     * @param onBravivioPayListener
     */
    public static void showBalancePay(final Context context, final String orderCode, final String orderTitle, final double orderMoney, final OnBravivioPayListener onBravivioPayListener) {
        // Fetches the user's balance data. alertBalancePay later reads balance and userHeadImg
        // from the returned entity, so the order fields are written onto that same object and the
        // panel reads everything from one place.
        AIntent.doShowProgress("请稍后……");
        LRequestHelper.checkBalance(new SimpleHttpCallBack<LOrderEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String message, LOrderEntity entity) {
                super.onCallBackEntity(success, message, entity);
                AIntent.doHideProgress();
                if (success) {
                    entity.setOrderCode(orderCode);
                    entity.setOrderTitle(orderTitle);
                    entity.setOrderMoney(orderMoney);
                    alertBalancePay(context, entity, onBravivioPayListener);
                } else {
                    AIntent.doAlert(message);
                }
            }
        });
    }

    /**
     * 显示余额支付密码输入框
     *
     * @param context
     * @param data
     * @param onBravivioPayListener
     */
    private static void alertBalancePay(final Context context, final LOrderEntity data, final OnBravivioPayListener onBravivioPayListener) {
        final BravivioPopupMenu bravivioPopupMenu = BravivioPopupMenu.newInstance(context).setCanceledOnTouchOutside(false);
        final View view = LayoutInflater.from(context).inflate(R.layout.android_base_link_panel_balance, null);
        view.findViewById(R.id.android_base_imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only dismisses the panel; no result reaches onBravivioPayListener, so the
                // chooser underneath stays open.
                bravivioPopupMenu.close();
            }
        });
        ImageUtils.displayImage((ImageView) view.findViewById(R.id.android_base_userHeadImg), data.getUrl("userHeadImg"));
        final TextView tvError = view.findViewById(R.id.android_base_tvError);
        ((TextView) view.findViewById(R.id.android_base_tvTitle)).setText(data.getOrderTitle());
        ((TextView) view.findViewById(R.id.android_base_tvMoney)).setText("￥" + data.getOrderMoney());
        ((TextView) view.findViewById(R.id.android_base_tvBalance)).setText(data.getDouble("balance", 0d) + "元");

        // The typed password lives in this field. The six views android_base_p1 to android_base_p6
        // show how many characters have been entered.
        final EditText etPassword = view.findViewById(R.id.android_base_payP);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // The dot views are looked up by resource name on every change. With 4 characters
                // typed, p1 to p4 become visible and p5 and p6 invisible, so the dots track the
                // field's length.
                for (int index = 1; index <= 6; index++) {
                    int resId = context.getResources().getIdentifier("android_base_p" + index, "id", context.getPackageName());
                    if (index <= editable.length()) {
                        view.findViewById(resId).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(resId).setVisibility(View.INVISIBLE);
                    }
                }
                // Submission fires when the length becomes exactly six. A shorter input, or any
                // length above six, only updates the dots.
                if (editable.length() == 6) {
                    ViewUtils.closeKeyboard(etPassword);
                    AIntent.doShowProgress("正在支付中，请稍后……");
                    LRequestHelper.doBalancePay(editable.toString(), data.getOrderCode(), data.getOrderTitle(), data.getOrderMoney(), new SimpleHttpCallBack() {
                        @Override
                        public void onCallBack(boolean success, String message, Object object) {
                            super.onCallBack(success, message, object);
                            AIntent.doHideProgress();
                            if (success) {
                                bravivioPopupMenu.close();
                                // The reported pay type is the ordinal of the 余额 constant, so its
                                // value shifts if the constants of LConstant.AppPayTypeEnum are
                                // reordered.
                                onBravivioPayListener.onPayResult(LConstant.AppPayTypeEnum.余额.ordinal(), true);
                            } else {
                                // Clearing the field re-enters afterTextChanged with length 0.
                                // That hides all six dots without submitting and lets the user
                                // type a fresh password.
                                etPassword.setText(null);
                                // When the callback carries an object, its text is shown in
                                // tvError; otherwise tvError is hidden. The message goes to an
                                // alert in both cases.
                                if (object != null) {
                                    tvError.setVisibility(View.VISIBLE);
                                    tvError.setText(object.toString());
                                } else {
                                    tvError.setVisibility(View.GONE);
                                }
                                AIntent.doAlert(message);
                            }
                        }
                    });
                }
            }
        });
        bravivioPopupMenu.setMenuWidth((int) (0.9 * DensityUtils.getWidthInPx())).addItem(view).showFromCenterMask();
    }


    /**
     * 验证支付密码后执行支付操作
     *
     * @param context
     * @param orderTitle
     * @param orderMoney
     * @param onBravivioPayOperateListener
     */
    public static void showPayOperate(final Context context, final String orderTitle, final double orderMoney, final OnBravivioPayOperateListener onBravivioPayOperateListener) {
        // Runs the same balance check as showBalancePay, but no order code is set, because this
        // path only validates the password before the caller's own operation.
        AIntent.doShowProgress("请稍后……");
        LRequestHelper.checkBalance(new SimpleHttpCallBack<LOrderEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String message, LOrderEntity entity) {
                super.onCallBackEntity(success, message, entity);
                AIntent.doHideProgress();
                if (success) {
                    entity.setOrderTitle(orderTitle);
                    entity.setOrderMoney(orderMoney);
                    alertPayOperate(context, entity, onBravivioPayOperateListener);
                } else {
                    AIntent.doAlert(message);
                }
            }
        });
    }

    /**
     * 显示支付操作密码输入框
     *
     * @param context
     * @param data
     * @param onBravivioPayOperateListener
     */
    private static void alertPayOperate(final Context context, final LOrderEntity data, final OnBravivioPayOperateListener onBravivioPayOperateListener) {
        final BravivioPopupMenu bravivioPopupMenu = BravivioPopupMenu.newInstance(context).setCanceledOnTouchOutside(false);
        // Reuses the balance payment layout, so this panel also shows the title, amount, balance
        // and head image.
        final View view = LayoutInflater.from(context).inflate(R.layout.android_base_link_panel_balance, null);
        view.findViewById(R.id.android_base_imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bravivioPopupMenu.close();
            }
        });
        ImageUtils.displayImage((ImageView) view.findViewById(R.id.android_base_userHeadImg), data.getUrl("userHeadImg"));
        final TextView tvError = view.findViewById(R.id.android_base_tvError);
        ((TextView) view.findViewById(R.id.android_base_tvTitle)).setText(data.getOrderTitle());
        ((TextView) view.findViewById(R.id.android_base_tvMoney)).setText("￥" + data.getOrderMoney());
        ((TextView) view.findViewById(R.id.android_base_tvBalance)).setText(data.getDouble("balance", 0d) + "元");

        final EditText etPassword = view.findViewById(R.id.android_base_payP);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                for (int index = 1; index <= 6; index++) {
                    int resId = context.getResources().getIdentifier("android_base_p" + index, "id", context.getPackageName());
                    if (index <= editable.length()) {
                        view.findViewById(resId).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(resId).setVisibility(View.INVISIBLE);
                    }
                }
                if (editable.length() == 6) {
                    // No progress indicator is shown for this request. On failure the field is not
                    // cleared, so the typed characters and dots stay until the user edits them.
                    LRequestHelper.validatePayPassword(editable.toString(), new SimpleHttpCallBack<BaseEntity>() {
                        @Override
                        public void onCallBack(boolean success, String message, Object object) {
                            super.onCallBack(success, message, object);
                            if (success) {
                                ViewUtils.closeKeyboard(etPassword);
                                // Nothing here closes the popup on success. The listener receives
                                // the popup, field and error view, so it decides when to close the
                                // panel and can reuse etPassword and tvError for its own follow-up
                                // errors.
                                onBravivioPayOperateListener.onPayOperate(bravivioPopupMenu, etPassword, tvError);
                            } else {
                                if (object != null) {
                                    tvError.setVisibility(View.VISIBLE);
                                    tvError.setText(object.toString());
                                } else {
                                    tvError.setVisibility(View.GONE);
                                }
                                AIntent.doAlert(message);
                            }
                        }
                    });
                }
            }
        });
        bravivioPopupMenu.setMenuWidth((int) (0.9 * DensityUtils.getWidthInPx())).addItem(view).showFromCenterMask();

    }
}

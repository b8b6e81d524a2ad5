/*
 * Price input that reports a parsed price to a listener and, when limits are enabled, holds it
 * between a minimum and an optional maximum. Text edits reach checkPrice through a 100 ms
 * debounced watcher. Focus changes go through a separate 250 ms debounce that acts only once focus
 * is gone. While the user types, an out-of-range value is reported as the limit and the text is
 * left alone; on focus loss, the text is rewritten to the limit and a toast is shown.
 * invokeOnPriceChanged skips a value equal to the last one reported. Setters that change limits,
 * state or the listener first cancel pending checks and store the current text as the watcher's
 * last value.
 */
package net.fentalio.vsfa.v003v.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.util.AttributeSet;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * 价格输入框，带限价逻辑
 */
@SuppressLint("AppCompatCustomView")
public class PriceEditView extends EditTextEx2 {
    protected static final String TAG = PriceEditView.class.getSimpleName();
    /**
     * With this default floor and limits on, an empty field is reported as 0.
     */
    public static final double DEFULT_MIN_PRICE = 0d;
    public interface onPriceChangeListener{
        /**
         * 当输入金额发生变化时会回调此方法
         * @param NewPrice 变化后的价格
         */
        void onPriceChanged(double NewPrice);
    }

    /**
     * 防抖动，辅助类，延迟检查输入框
     */
    private final DebounceHelper.TextWatcherEx mTextWatcher = new DebounceHelper.TextWatcherEx(100) {
        /**
         * 当输入框发生变化时，检查输入值，并做逻辑处理
         * @param s 变更后的值
         */
        @Override
        public void afterTextChangedEx(Editable s) {
            checkPrice("TextChanged");
        }
    };
    { addTextChangedListener(mTextWatcher); }

    /**
     * 输入框延迟检查防抖动辅助类
     */
    private final DebounceHelper mOnFocusChangedDebounceHelper = new DebounceHelper(250,()->{
        // Acts only if focus is still gone when the delay ends, so a quick blur and refocus does
        // not trigger clamping.
        if(!hasFocus()) {
            checkPrice("OnFocusLost");
        }
    });
    /**
     * 最后一次触发回调的结果
     */
    private double mLastPrice = Double.MIN_VALUE;

    /**
     * 检查价格逻辑
     * <blockquote><pre>
     * 如果 实际价格 < 最小价格 或 输入框为空
     *    如果是失去焦点时触发
     *        直接设置为最小价格，并弹出提示
     *    否则
     *        调用回调函数，且使用 最小价格 作为回调函数参数
     * 如果 设置了最大价格 且 实际价格 > 最大价格
     *    如果是失去焦点时触发
     *        直接设置为最大价格，并弹出提示
     *    否则
     *        调用回调函数，且使用 最大价格 作为回调函数参数
     * 其它情况调用回调函数，且使用 实际价格 作为回调函数参数
     * </pre></blockquote>
     * 未启用限价时直接使用 实际价格 调用回调函数
     * @param from 调用此方法的源头（用于区分是否为失去焦点时触发）
     */
    private void checkPrice(String from){
        // The minimum price is passed to obj2double as its fallback value.
        double price = Utils.obj2double(getText(), mMinPrice);
        if(this.isEnablePriceLimit()) {
            // The empty check is needed because an empty field can parse to the minimum itself,
            // which is not below it. For example, with a minimum of 5 and an empty field, the
            // price can be 5, and the empty check still sends it here.
            if (price < mMinPrice || TextUtils.isEmpty(getText())) {//焦点改变时且输入框没有值，输入框设置为最小限价
                if ("OnFocusLost".equals(from)) {
                    //直接设置为最小价格，并弹出提示
                    @SuppressLint("DefaultLocale")
                    String hint = String.format(TextUtils.getString(R.string.z1017), getProductName(), mMinPrice);

                    // This branch does not call the listener directly; setText notifies the
                    // registered text watcher instead.
                    setText(NumberUtils.getPrice(mMinPrice));
                    LogEx.d(TAG,"invokeOnPriceChanged",getProductName(),"from=",from,hint.replace('\n', ' '));
                    ToastEx.show(hint);
                } else {
                    invokeOnPriceChanged(mMinPrice, from);
                }
                return;
            } else if (mMaxPrice > 0 && price > mMaxPrice) {
                if ("OnFocusLost".equals(from)) {
                    //直接设置为最大价格，并弹出提示
                    @SuppressLint("DefaultLocale")
                    String hint = String.format(TextUtils.getString(R.string.z1018), getProductName(), mMaxPrice);

                    setText(NumberUtils.getPrice(mMaxPrice));
                    LogEx.d(TAG,"invokeOnPriceChanged",getProductName(),"from=",from,hint.replace('\n', ' '));
                    ToastEx.show(hint);
                } else {
                    invokeOnPriceChanged(mMaxPrice, from);
                }
                return;
            }
        }
        // Reached when limits are off, or when the price lies inside the range.
        invokeOnPriceChanged(price, from);
    }


    /**
     * 产品的最大限价
     */
    private double mMaxPrice = -1;
    /**
     * 产品的最小限价
     */
    private double mMinPrice = DEFULT_MIN_PRICE;

    /**
     * 获取最大限价
     */
    public double getMaxPrice() {
        return mMaxPrice;
    }

    /**
     * 设置最大限价
     */
    public void setMaxPrice(double maxPrice) {
        // Takes effect at the next check; the current text is not checked again here. setMinPrice
        // behaves the same way.
        mMaxPrice = maxPrice;
    }

    /**
     * 获取最小限价
     */
    public double getMinPrice() {
        return mMinPrice;
    }

    /**
     * 设置最小限价
     */
    public void setMinPrice(double minPrice) {
        mMinPrice = minPrice;
    }


    /**
     * 价格变化的回调接口
     */
    private onPriceChangeListener mOnPriceChangeListener;

    /**
     * 获取价格变化的回调接口
     */
    public onPriceChangeListener getOnPriceChangeListener() {
        return mOnPriceChangeListener;
    }

    /**
     * 设置价格变化的回调接口
     * @param onPriceChangeListener PriceEdit将会回调的接口
     */
    public void setOnPriceChangeListener(onPriceChangeListener onPriceChangeListener) {
        //将上一次限价检查的内容清空，不触发本轮限价检查
        mOnFocusChangedDebounceHelper.stop();
        mTextWatcher.getDebounceHelper().stop();
        mTextWatcher.setLastString(getText().toString());
        mOnPriceChangeListener = onPriceChangeListener;
    }

    /**
     * 产品名称
     */
    private String productName;

    /**
     * 获取产品名称（用于日志和提示）
     */
    public String getProductName() {
        return TextUtils.valueOfNoNull(productName);
    }

    /**
     * 设置产品名称
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }


    /**
     * 调用触发回调函数
     */
    private void invokeOnPriceChanged(double newPrice, String from) {
        // No value is recorded while there is no listener, so the first value after one is set is
        // delivered unless it equals an earlier reported value.
        if (mOnPriceChangeListener == null) return;
        // Uses an exact double comparison: typing 10 twice reports it once, but 10, then 12, then
        // 10 reports all three.
        if (mLastPrice == newPrice) {
            LogEx.d(TAG, "invokeOnPriceChanged", getProductName(), "from=", from, "已忽略", "=lastPrice", newPrice);
        } else {
            LogEx.i(TAG, "invokeOnPriceChanged", getProductName(), "from=", from, "NewPrice=", newPrice);
            mLastPrice = newPrice;
            mOnPriceChangeListener.onPriceChanged(newPrice);
        }
    }

    private boolean isEnablePriceLimit;
    public boolean isEnablePriceLimit(){return isEnablePriceLimit;}
    /**
     * Only changes how later checks behave; the current text is not checked again here.
     */
    public void setEnablePriceLimit(boolean enableLimit){
        mOnFocusChangedDebounceHelper.stop();
        mTextWatcher.getDebounceHelper().stop();
        mTextWatcher.setLastString(getText().toString());
        isEnablePriceLimit = enableLimit;}


    public PriceEditView(Context context) {
        super(context);
    }

    public PriceEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PriceEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PriceEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Runs on both gaining and losing focus; the delayed task checks hasFocus itself.
        mOnFocusChangedDebounceHelper.invoke();
    }



    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        //将上一次限价检查的内容清空，不触发本轮限价检查
        mOnFocusChangedDebounceHelper.stop();
        mTextWatcher.getDebounceHelper().stop();
        mTextWatcher.setLastString(getText().toString());
        // The text color switches between two fixed colors to show whether the field is enabled.
        if(enabled){
            setTextColor(Color.parseColor("#323232"));
        }else{
            setTextColor(Color.parseColor("#787878"));
        }
    }

    /**
     * 使用代码修改输入框的内容，且不触发价格变化回调
     */
    public void setPriceTextNoNotify(Object price){
        //将上一次限价检查的内容清空，不触发本轮限价检查
        mOnFocusChangedDebounceHelper.stop();
        mTextWatcher.getDebounceHelper().stop();
        // Resets the last reported price so that the next user edit is reported, even if it equals
        // the value reported before.
        mLastPrice = Double.MIN_VALUE;

        // Watchers are removed while setText runs so that this change never reaches checkPrice;
        // only mTextWatcher is added back afterwards.
        this.clearAllTextChangedListener();

        double priceDouble = Utils.obj2double(price);

        // A price of zero leaves the field empty instead of showing a formatted zero.
        setText(priceDouble == 0d ? null : NumberUtils.getPrice(price));

        // Stored before the watcher is added back, so the watcher's last value is the text set
        // here.
        mTextWatcher.setLastString(getText().toString());
        this.addTextChangedListener(mTextWatcher);
    }

}

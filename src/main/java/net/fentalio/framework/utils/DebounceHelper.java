/*
 * Runs work on the main thread only after calls stop arriving for a set delay. Each invoke drops
 * any pending message with what 0 and posts a fresh delayed one. TextWatcherEx applies this to
 * text input, passing the latest Editable to afterTextChangedEx once typing pauses.
 */
package net.fentalio.framework.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.annotation.NonNull;

/**
 * 防抖动处理辅助器。
 * 解决短时间多次调用处理导致界面卡顿（过度计算）问题。
 * 使用此处理器可以减少过度计算，需要多次调用的处理只会在最后的一次调用生效。
 */
public class DebounceHelper {
    private final Handler mHandler;
    private final int mDelayMillisecond;

    public DebounceHelper(int delayMillisecond) {
        // With no default runnable, invoke() posts a message with no object and nothing runs, so
        // only invoke(Runnable) does any work here.
        mHandler = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.obj instanceof Runnable) {
                ((Runnable) msg.obj).run();
            }
            return false;
        });

        mDelayMillisecond = delayMillisecond;
    }

    public DebounceHelper(int delayMillisecond, @NonNull Runnable runnable) {
        mHandler = new Handler(Looper.getMainLooper(), msg -> {
            // A Runnable passed to invoke(Runnable) takes precedence over the constructor's
            // runnable.
            if (msg.obj instanceof Runnable) {
                ((Runnable) msg.obj).run();
            } else {
                runnable.run();
            }
            return false;
        });

        mDelayMillisecond = delayMillisecond;
    }

    /**
     * 触发防抖动任务。
     * 延迟后执行构造时传入的runnable，期间再次调用会取消之前尚未执行的任务。
     **/
    public synchronized void invoke() {
        // Both invoke forms use what 0, so either one cancels the other's pending work. For
        // example, with a delay of 500 and calls at 0, 200 and 400 ms, the work runs once at about
        // 900 ms.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, mDelayMillisecond);
    }

    /**
     * 触发防抖动任务。
     * 使用这个高级方法来保证多次调用时，当前此次任务会抛弃之前的任务，
     * 并始终运行当前提交的runnable
     **/
    public synchronized void invoke(Runnable runnable) {
        mHandler.removeMessages(0);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(0, runnable), mDelayMillisecond);
    }

    public void stop() {
        // Cancels pending work without running it. Later invoke calls still schedule normally.
        mHandler.removeMessages(0);
    }

    public static abstract class TextWatcherEx implements TextWatcher {
        private String mLastString;
        private Editable mLastEditable;
        private final DebounceHelper mDebounceHelper;

        public TextWatcherEx() {
            this(500);
        }

        public TextWatcherEx(int delayMillisecond) {
            mDebounceHelper = new DebounceHelper(delayMillisecond, () -> afterTextChangedEx(mLastEditable));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // android.text.TextUtils is fully qualified because this package has its own TextUtils
            // class. An edit that leaves the same string does not restart the delay.
            if (android.text.TextUtils.equals(s.toString(), mLastString)) return;
            mLastString = s.toString();
            mLastEditable = s;
            mDebounceHelper.invoke();
        }

        public abstract void afterTextChangedEx(Editable s);

        public void clearLastInvokedString() {
            // Lets the same text trigger afterTextChangedEx again.
            mLastString = null;
        }

        public void setLastString(String lastString) {
            // Passing the text about to be set programmatically makes the watcher skip that
            // change.
            mLastString = lastString;
        }

        public DebounceHelper getDebounceHelper() {
            return mDebounceHelper;
        }
    }
}

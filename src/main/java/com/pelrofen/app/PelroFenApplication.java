/*
 * Configures and starts the X5 (TBS) web engine when the application is created, then records a
 * one-time result that other code can wait for. onCreate calls initX5, which applies TBS settings,
 * attaches a listener that only logs download and install progress, and calls initX5Environment.
 * Its onViewInitFinished callback, or an 8-second timeout if no result has arrived, passes the
 * outcome to notifyX5Ready. waitForX5Ready and notifyX5Ready both lock the class, so a caller
 * either gets the stored result at once or has its callback parked until the result arrives.
 */
package com.pelrofen.app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import java.util.HashMap;

/**
 * 应用入口类，在这里初始化腾讯 X5 内核。
 */
public class PelroFenApplication extends Application {

    private static final String TAG = "SmartTutorX5";

    /**
     * X5 内核初始化状态 —— null: 未完成, true: 成功, false: 加载失败（回退系统内核）
     */
    private static Boolean x5Ready = null;

    /**
     * 等待 X5 就绪的回调（调用 waitForX5Ready 时注册）
     */
    private static X5InitCallback pendingCallback = null;

    public interface X5InitCallback {
        void onX5Ready(boolean available);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化 X5 内核
        initX5(this);
    }

    /**
     * 等待 X5 内核就绪，就绪后回调。
     * 如果 X5 内核已经就绪则立即回调，否则注册回调等待。
     *
     * @param callback 回调，参数 available=true 表示 X5 可用
     */
    public static synchronized void waitForX5Ready(X5InitCallback callback) {
        // A non-null value means a result is already stored, so the callback runs right away on
        // the caller's thread with the unboxed flag.
        if (x5Ready != null) {
            callback.onX5Ready(x5Ready);
        } else {
            // There is a single slot, so a second registration before the result arrives replaces
            // the first, and the first is never called.
            pendingCallback = callback;
        }
    }

    private static synchronized void notifyX5Ready(boolean ready) {
        x5Ready = ready;
        if (pendingCallback != null) {
            // The slot is cleared before invoking, so each registered callback runs at most once,
            // and anything it throws is swallowed.
            X5InitCallback cb = pendingCallback;
            pendingCallback = null;
            try {
                cb.onX5Ready(ready);
            } catch (Throwable ignored) {
                // ignore
            }
        }
    }

    private void initX5(Context context) {
        // ===== 1. 配置 TBS 内核设置 =====
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);

        // ===== 2. 设置 TBS 监听器（监听内核下载/安装事件） =====
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int code) {
                Log.d(TAG, "X5 内核下载完成，code: " + code);
            }

            @Override
            public void onInstallFinish(int code) {
                Log.d(TAG, "X5 内核安装完成，code: " + code);
            }

            @Override
            public void onDownloadProgress(int progress) {
                Log.d(TAG, "X5 内核下载进度: " + progress + "%");
            }
        });

        // ===== 3. 初始化 X5 环境（核心加载）=====
        final long startTime = System.currentTimeMillis();
        QbSdk.initX5Environment(context.getApplicationContext(),
                new QbSdk.PreInitCallback() {
                    @Override
                    public void onCoreInitFinished() {
                        Log.d(TAG, "X5 onCoreInitFinished");
                    }

                    @Override
                    public void onViewInitFinished(boolean success) {
                        // The time is measured from just before initX5Environment; for example, a
                        // start at 1000 ms and a finish at 3500 ms logs 2500ms.
                        long elapsed = System.currentTimeMillis() - startTime;
                        Log.d(TAG, "X5 onViewInitFinished: " + success + " (耗时 " + elapsed + "ms)");
                        if (success) {
                            Log.i(TAG, "X5 内核加载成功，将使用 X5 WebView");
                        } else {
                            Log.w(TAG, "X5 内核加载失败，将回退使用系统 WebView");
                        }
                        notifyX5Ready(success);
                    }
                });

        // 安全超时：8 秒后若仍未回调，按加载失败处理（回退系统 WebView）
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If onViewInitFinished has already stored a result, the timeout does nothing.
                // Otherwise it reports false so that waiters fall back to the system WebView.
                if (x5Ready == null) {
                    Log.w(TAG, "X5 初始化超时（>8s），回退使用系统 WebView");
                    notifyX5Ready(false);
                }
            }
        }, 8000);
    }
}

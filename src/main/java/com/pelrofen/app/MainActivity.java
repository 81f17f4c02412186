/*
 * Hosts a web tutoring site inside a WebView for remote-controlled screens, with a built-in
 * diagnostic page and error page. On a fresh start, onCreate shows the diagnostic page and waits
 * for the application's X5 readiness callback. Three seconds later it loads the home URL and arms
 * a 15-second timeout. The WebViewClient clears that timeout when a page finishes and injects a
 * script that adds directional focus navigation and a simulated mouse cursor. onKeyDown turns
 * remote keys into calls on those window functions. The Java mouseMode flag decides which
 * functions are called. The activity and the page share load state through pageLoaded and the
 * Handler-posted runnables.
 */
package com.pelrofen.app;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Arrays;

/**
 * Single screen of the app; all state lives in instance fields that are touched only from the main
 * thread, through callbacks and Handler posts.
 */
public class MainActivity extends AppCompatActivity {

    private static final String HOME_URL = "https://tutor.example/PelroFen";
    private static final int SCROLL_STEP = 60;
    private static final long MUTE_COMBO_WINDOW_MS = 2000L; // MUTE 组合键窗口时间

    /**
     * Applies to each load that arms timeoutRunnable; the error text divides it by 1000, so 15000
     * is shown as 15 seconds.
     */
    private static final int LOAD_TIMEOUT_MS = 15000;

    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    /**
     * Set false when a load begins and true in onPageFinished or after a state restore;
     * timeoutRunnable shows the timeout page only while it is still false.
     */
    private boolean pageLoaded = false;
    /**
     * Must stay in step with the page's window.__tvMouseMode, because the two are toggled
     * together; both go back to false whenever a new page starts.
     */
    private boolean mouseMode = false;   // 模拟鼠标模式
    private boolean mutePending = false; // MUTE 键组合状态
    /**
     * Clears mutePending after MUTE_COMBO_WINDOW_MS, so a right key only counts as part of the
     * combo within two seconds of MUTE.
     */
    private Runnable muteTimeoutRunnable;

    /**
     * Builds the view tree, configures the WebView and chooses between restoring saved WebView
     * state and the diagnostic-then-home-URL start; the swipe listener is attached in both cases.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 找到视图
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        // Created on the main thread with no Looper argument, so it binds to that thread's looper
        // and every posted runnable can touch views.
        timeoutHandler = new Handler();

        // 设白底
        webView.setBackgroundColor(Color.WHITE);
        swipeRefresh.setBackgroundColor(Color.WHITE);

        // ==== 核心 WebView 设置 ====
        setupWebView();

        // 超时回调
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Does nothing if onPageFinished already ran, because that callback removes this
                // runnable; the check covers a run that was already queued.
                if (!pageLoaded) {
                    showErrorPage("超时", "页面加载超时（" + (LOAD_TIMEOUT_MS/1000) + "秒），请检查网络后重试", HOME_URL);
                    progressBar.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                }
            }
        };

        // MUTE 组合超时回调
        muteTimeoutRunnable = () -> mutePending = false;

        // MUTE 键组合：MUTE + 右键 = 切换模拟鼠标模式
        // 单独 MUTE 不做拦截

        // 先显示诊断页面，等 X5 初始化完成后再加载真正的 URL
        if (savedInstanceState != null) {
            // With saved state the diagnostic page and timeout are skipped; pageLoaded is forced
            // true so no stale timeout can replace the restored page.
            webView.restoreState(savedInstanceState);
            pageLoaded = true;
        } else {
            // Loads at once, before X5 readiness is known, so the user sees device and network
            // details during the wait.
            showDiagnosticPage();
            // The callback can arrive off the main thread, so the body hops to the UI thread
            // before touching webView.
            PelroFenApplication.waitForX5Ready(new PelroFenApplication.X5InitCallback() {
                @Override
                public void onX5Ready(boolean useX5) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // onDestroy sets webView to null, so a callback that arrives after the
                            // activity is gone stops here.
                            if (webView == null) {
                                return; // 界面已销毁，不再加载
                            }
                            Log.d("SmartTutorX5", "开始加载 URL（useX5=" + useX5 + "）: " + HOME_URL);
                            // The delay keeps the diagnostic page visible for 3000 ms. onDestroy's
                            // removeCallbacksAndMessages cancels this post if the activity goes
                            // away first.
                            timeoutHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The timeout is armed after loadUrl, so the 15 s count starts
                                    // with the real page rather than the diagnostic page.
                                    webView.loadUrl(HOME_URL);
                                    // 启动超时检测（从此刻开始算，不含诊断页）
                                    timeoutHandler.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS);
                                }
                            }, 3000); // 显示诊断页 3 秒后再跳转
                        }
                    });
                }
            });
        }

        // 下拉刷新
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the flag first lets the re-armed timeout fire if this reload does not
                // finish. removeCallbacks before postDelayed keeps only one pending timeout.
                pageLoaded = false;
                webView.reload();
                timeoutHandler.removeCallbacks(timeoutRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS);
            }
        });
    }


    /**
     * Sets browsing options, cookies, the desktop user agent and focus behaviour. It installs the
     * clients that drive pageLoaded, the progress bar, the timeout and script injection, so it
     * must run before any URL is loaded.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();

        // 启用 JavaScript
        settings.setJavaScriptEnabled(true);

        // 本地存储、缓存
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 内容访问
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // 视口
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // 缩放（开启内置缩放，隐藏缩放控件）
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // 允许无手势自动播放
        settings.setMediaPlaybackRequiresUserGesture(false);

        // 允许多窗口
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 文字缩放
        settings.setTextZoom(100);

        // 加载图片
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);

        settings.setDefaultTextEncodingName("UTF-8");
        settings.setMinimumFontSize(1);
        settings.setMinimumLogicalFontSize(1);

        // 混合内容（http + https）
        settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // 允许调试 WebView
        WebView.setWebContentsDebuggingEnabled(true);

        // Cookie & 第三方 Cookie
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView instance, so it takes the view itself
        // as well as the global CookieManager flag.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // 用户代理（桌面浏览器 UA）
        settings.setUserAgentString(
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 PelroFen/1.0");

        // 启用数据库存储
        settings.setDatabaseEnabled(true);

        // ===== 遥控器方向键焦点处理 =====
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // FOCUS_AFTER_DESCENDANTS lets focus go to the WebView itself when nothing inside it can
        // take it, so key events still reach this activity.
        webView.setDescendantFocusability(WebView.FOCUS_AFTER_DESCENDANTS);
        // Hardware layer rendering for the WebView; passing null keeps the default layer paint.
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        // 初次聚焦：把焦点给 WebView 本身，等待 onPageFinished 后再移到第一个元素
        webView.requestFocus(View.FOCUS_DOWN);
        // Called on top of requestFocus so the view also takes focus while the device is in touch
        // mode.
        webView.requestFocusFromTouch();

        // WebViewClient — SSL 错误时取消加载
        webView.setWebViewClient(new WebViewClient() {
            // Every navigation is loaded in this same view and reported as handled, so links never
            // leave the app; each one then goes through onPageStarted and onPageFinished again.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 所有链接在当前 WebView 加载，不跳系统浏览器
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                view.setVisibility(View.VISIBLE);
                // A new document means the old injected script and its mouse state are gone, so
                // both flags return to their starting values to match the fresh page.
                pageLoaded = false;
                mouseMode = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Marks success and cancels the pending timeout. The same path also runs for the
                // diagnostic and error pages loaded from data, so they get the navigation script
                // too.
                pageLoaded = true;
                timeoutHandler.removeCallbacks(timeoutRunnable);
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                view.setBackgroundColor(Color.WHITE);

                // 页面加载完自动聚焦，使方向键立即可用
                view.requestFocus(View.FOCUS_DOWN);
                // Focus goes to the view first; the injected script then moves focus onto the
                // first visible focusable element after 500 ms, retrying every 200 ms up to 30
                // times.
                view.requestFocusFromTouch();

                // 注入方向键导航与模拟鼠标 JS
                String nav = "(function(){" +
                    "if(window.__tvNavInstalled)return;" +
                    "window.__tvNavInstalled=true;" +
                    "var s=document.createElement('style');" +
                    "s.textContent=':focus{outline:3px solid #FF6600!important;outline-offset:3px;}';" +
                    "document.head.appendChild(s);" +

                    "function getFocusable(){" +
                    "var sel='a[href],button:not([disabled]),input:not([disabled]):not([type=\"hidden\"]),select:not([disabled]),textarea:not([disabled]),[tabindex]:not([tabindex=\"-1\"])';" +
                    "var all=document.querySelectorAll(sel);" +
                    "var vis=[];" +
                    "for(var i=0;i<all.length;i++){var el=all[i],r=el.getBoundingClientRect(),st=getComputedStyle(el);" +
                    "if(r.width>0&&r.height>0&&st.visibility!=='hidden'&&st.display!=='none')vis.push(el);}" +
                    "return vis;}" +

                    "function findBest(dir){" +
                    "var els=getFocusable();" +
                    "if(els.length===0)return null;" +
                    "var cur=document.activeElement;" +
                    "var cr=(cur&&cur!==document.body)?cur.getBoundingClientRect():null;" +
                    "if(!cr||cr.width===0){return els[0];}" +
                    "var cx=cr.left+cr.width/2,cy=cr.top+cr.height/2;" +
                    "var best=null,bestScore=1e9;" +
                    "for(var i=0;i<els.length;i++){" +
                    "if(els[i]===cur)continue;" +
                    "var r=els[i].getBoundingClientRect();" +
                    "var ex=r.left+r.width/2,ey=r.top+r.height/2;" +
                    "var dx=ex-cx,dy=ey-cy,score;" +
                    "if(dir==='up'){if(dy>=0)continue;score=Math.abs(dx)*2-dy;}" +
                    "else if(dir==='down'){if(dy<=0)continue;score=Math.abs(dx)*2+dy;}" +
                    "else if(dir==='left'){if(dx>=0)continue;score=Math.abs(dy)*2-dx;}" +
                    "else if(dir==='right'){if(dx<=0)continue;score=Math.abs(dy)*2+dx;}" +
                    "else continue;" +
                    "if(score<bestScore){bestScore=score;best=els[i];}}" +
                    "return best||els[0];}" +

                    "function safeScroll(el){try{el.scrollIntoView({block:'nearest',behavior:'smooth'});}catch(e){el.scrollIntoView(false);}}" +

                    "function focusFirst(){" +
                    "var els=getFocusable();" +
                    "if(els.length>0){els[0].focus();safeScroll(els[0]);}}" +

                    "window.__tvNav=function(dir){" +
                    "var next=findBest(dir);" +
                    "if(next){next.focus();safeScroll(next);}};" +

                    "window.__tvClick=function(){" +
                    "var el=document.activeElement;" +
                    "if(el&&el!==document.body){el.click();}};" +

                    "var retryCount=0;" +
                    "function tryFocus(){" +
                    "var els=getFocusable();" +
                    "if(els.length>0){els[0].focus();safeScroll(els[0]);return;}" +
                    "if(retryCount<30){retryCount++;setTimeout(tryFocus,200);}}" +
                    "setTimeout(tryFocus,500);" +

                    "var debounceTimer=null;" +
                    "var observer=new MutationObserver(function(){" +
                    "if(debounceTimer)clearTimeout(debounceTimer);" +
                    "debounceTimer=setTimeout(function(){" +
                    "var cur=document.activeElement;" +
                    "if(!cur||cur===document.body||!document.body.contains(cur)){focusFirst();}" +
                    "},300);});" +
                    "observer.observe(document.body,{childList:true,subtree:true});" +

                    "var _push=history.pushState;" +
                    "history.pushState=function(){_push.apply(this,arguments);setTimeout(focusFirst,400);};" +
                    "var _replace=history.replaceState;" +
                    "history.replaceState=function(){_replace.apply(this,arguments);setTimeout(focusFirst,400);};" +
                    "window.addEventListener('popstate',function(){setTimeout(focusFirst,400);});" +

                    // 模拟鼠标：方向键移动合成鼠标光标
                    "window.__tvMouseMode=false;" +
                    "window.__tvMouseStep=40;" +
                    "window.__tvMouseX=window.innerWidth/2;" +
                    "window.__tvMouseY=window.innerHeight/2;" +
                    "var cursor=document.createElement('div');" +
                    "cursor.id='__tvCursor';" +
                    "cursor.style.cssText='position:fixed;width:28px;height:28px;border:3px solid #FF6600;border-radius:50%;pointer-events:none;z-index:99998;display:none;" +
                    "transform:translate(-50%,-50%);box-shadow:0 0 8px rgba(255,102,0,0.6);';" +
                    "document.body.appendChild(cursor);" +

                    "function updateCursor(){" +
                    "cursor.style.left=window.__tvMouseX+'px';" +
                    "cursor.style.top=window.__tvMouseY+'px';}" +

                    "window.__tvToggleMode=function(){" +
                    "window.__tvMouseMode=!window.__tvMouseMode;" +
                    "if(window.__tvMouseMode){" +
                    "window.__tvMouseX=window.innerWidth/2;" +
                    "window.__tvMouseY=window.innerHeight/2;" +
                    "updateCursor();" +
                    "cursor.style.display='block';" +
                    "if(document.activeElement)document.activeElement.blur();" +
                    "}else{cursor.style.display='none';focusFirst();}};" +

                    "window.__tvMouseMove=function(dx,dy){" +
                    "if(!window.__tvMouseMode)return;" +
                    "window.__tvMouseX=Math.max(10,Math.min(window.innerWidth-10,window.__tvMouseX+dx));" +
                    "window.__tvMouseY=Math.max(10,Math.min(window.innerHeight-10,window.__tvMouseY+dy));" +
                    "updateCursor();" +
                    "var el=document.elementFromPoint(window.__tvMouseX,window.__tvMouseY);" +
                    "if(el){" +
                    "el.dispatchEvent(new MouseEvent('mousemove',{clientX:window.__tvMouseX,clientY:window.__tvMouseY,bubbles:true,cancelable:true}));" +
                    "}};" +

                    "window.__tvMouseClick=function(){" +
                    "if(!window.__tvMouseMode)return;" +
                    "var el=document.elementFromPoint(window.__tvMouseX,window.__tvMouseY);" +
                    "if(el){" +
                    "['mousedown','mouseup','click'].forEach(function(t){" +
                    "el.dispatchEvent(new MouseEvent(t,{clientX:window.__tvMouseX,clientY:window.__tvMouseY,bubbles:true,cancelable:true}));" +
                    "});}};" +

                    "window.__tvKey=function(dir){" +
                    "if(window.__tvMouseMode){" +
                    "if(dir==='up')window.__tvMouseMove(0,-40);" +
                    "else if(dir==='down')window.__tvMouseMove(0,40);" +
                    "else if(dir==='left')window.__tvMouseMove(-40,0);" +
                    "else if(dir==='right')window.__tvMouseMove(40,0);" +
                    "else if(dir==='enter')window.__tvMouseClick();" +
                    "}else{" +
                    "if(dir==='up'||dir==='down'||dir==='left'||dir==='right'){window.__tvNav(dir);}" +
                    "else if(dir==='enter'){window.__tvClick();}" +
                    "}};" +

                    "})();";
                // Installs the script once per document, guarded by window.__tvNavInstalled. It
                // adds an orange focus outline and the __tvNav, __tvClick, __tvToggleMode,
                // __tvMouseMove and __tvMouseClick functions. A MutationObserver re-focuses the
                // first element 300 ms after DOM changes when focus was lost. Wrapped pushState
                // and replaceState calls, and popstate events, re-focus the first element after
                // 400 ms. The mouse cursor is a fixed div that starts at the viewport centre and
                // is hidden until mouse mode is turned on.
                view.evaluateJavascript(nav, null);
            }

            // A failed load cancels the timeout and shows the local error page, which keeps the
            // failing URL for its retry button.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The timeout is cleared first so it cannot later overwrite the error page with
                // the timeout message.
                timeoutHandler.removeCallbacks(timeoutRunnable);
                pageLoaded = false;
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                showErrorPage(String.valueOf(errorCode), description, failingUrl);
            }

            // SSL 证书错误时不继续加载
            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler,
                                           SslError error) {
                // Cancelling makes the load fail instead of going on with the bad certificate; no
                // error page is shown from this callback.
                handler.cancel();
            }


        });

        // WebChromeClient — 显示加载进度
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Values from 0 to 99 update the bar. At 100 it is hidden, which onPageFinished
                // also does, so either callback may come first.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // 将 JS console 输出写入日志
                Log.d("PelroFenJS", consoleMessage.messageLevel() + ": " + consoleMessage.message() +
                    "  [line:" + consoleMessage.lineNumber() + ", source:" + consoleMessage.sourceId() + "]");
                // Returning true marks the message handled once it has been written to the log
                // tag.
                return true;
            }
        });
    }

    /**
     * 启动时显示诊断页面
     */
    private void showDiagnosticPage() {
        // Builds an HTML report of the device, the system WebView version and the network, and
        // loads it as data. Each probe catches Throwable, so one failed probe changes only its own
        // line.
        String webViewInfo;
        try {
            // A throwaway platform WebView is created only to read its default user agent; if the
            // WebView package is missing or broken, construction throws and the catch records the
            // message.
            android.webkit.WebView testWv = new android.webkit.WebView(getApplicationContext());
            String ua = testWv.getSettings().getUserAgentString();
            // Takes the text after "Chrome/" up to the next space. For example,
            // "...Chrome/120.0.6099.43 Mobile Safari" gives "Chrome 120.0.6099.43". Without
            // "Chrome/", the "; wv" marker still reports an older system WebView.
            String chromeVer = ua.contains("Chrome/")
                    ? "Chrome " + ua.split("Chrome/")[1].split(" ")[0]
                    : ua.contains("; wv")
                        ? "System WebView（较旧）"
                        : "未知";
            webViewInfo = "✅ 系统 WebView 可用 (" + chromeVer + ")";
            // A failure to destroy is ignored so it cannot turn the "available" result into the
            // error branch.
            try { testWv.destroy(); } catch (Throwable ignored) {}
        } catch (Throwable t) {
            webViewInfo = "❌ 系统 WebView 不存在或无法加载: " + t.getMessage();
        }

        String model = Build.MODEL;
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        int sdkInt = Build.VERSION.SDK_INT;
        String release = Build.VERSION.RELEASE;
        String abi = "未知";
        try {
            // Build.SUPPORTED_ABIS is API 21 and later; the catch keeps the default text on older
            // systems.
            abi = Arrays.toString(Build.SUPPORTED_ABIS);
        } catch (Throwable ignored) {}

        // 网络状态检测
        String networkStatus;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(
                            android.content.Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // getActiveNetwork needs API 23; on older systems the call throws and the outer
                // catch reports a detection error.
                Network net = cm.getActiveNetwork();
                // Stays as "no connection" when there is no active network or no capabilities for
                // it.
                networkStatus = "❌ 无网络连接";
                if (net != null) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                    if (caps != null) {
                        // Transports are checked in the order Wi-Fi, cellular, Ethernet, so a
                        // network that reports several is labelled by the first match.
                        String type = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                ? "WiFi" : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                ? "Cellular" : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                ? "Ethernet" : "Other";
                        networkStatus = "✅ 网络已连接 (" + type + ")";
                    }
                }
            } else {
                // Reached only when the system returns no connectivity service.
                networkStatus = "❓ 检测中...";
            }
        } catch (Throwable t) {
            networkStatus = "❌ 网络检测异常: " + t.getMessage();
        }

        // Device fields are inserted into the markup as they are, without escaping.
        String html = "<!DOCTYPE html>"
            + "<html><head>"
            + "<meta charset='utf-8'>"
            + "<meta name='viewport' content='width=device-width,initial-scale=1,user-scalable=no'>"
            + "<title>PelroFen 诊断</title>"
            + "</head><body style='margin:0;padding:24px;font-family:sans-serif;background:#f5f5f5;color:#333;line-height:1.8;'>"
            + "<div style='max-width:800px;margin:0 auto;'>"
            + "<h2 style='color:#1976d2;margin-top:0;'>🛠 PelroFen 环境诊断</h2>"
            + "<div style='background:white;padding:16px 20px;border-radius:8px;margin-bottom:16px;box-shadow:0 1px 3px rgba(0,0,0,0.1);'>"
            + "<h3 style='margin:0 0 12px 0;color:#444;'>📱 设备信息</h3>"
            + "<p style='margin:4px 0;'><b>品牌:</b> " + brand + " / " + manufacturer + "</p>"
            + "<p style='margin:4px 0;'><b>型号:</b> " + model + "</p>"
            + "<p style='margin:4px 0;'><b>系统:</b> Android " + release + " (API " + sdkInt + ")</p>"
            + "<p style='margin:4px 0;'><b>CPU 架构:</b> " + abi + "</p>"
            + "</div>"
            + "<div style='background:white;padding:16px 20px;border-radius:8px;margin-bottom:16px;box-shadow:0 1px 3px rgba(0,0,0,0.1);'>"
            + "<h3 style='margin:0 0 12px 0;color:#444;'>🌐 渲染引擎</h3>"
            + "<p style='margin:4px 0;'>" + webViewInfo + "</p>"
            + "<p style='margin:4px 0;'>🔵 腾讯 X5 内核: ⏳ 初始化中（8 秒超时后回退系统内核）...</p>"
            + "<p style='margin:4px 0;'>📡 " + networkStatus + "</p>"
            + "</div>"
            + "<div style='background:white;padding:16px 20px;border-radius:8px;margin-bottom:16px;box-shadow:0 1px 3px rgba(0,0,0,0.1);'>"
            + "<h3 style='margin:0 0 12px 0;color:#444;'>🔍 接下来的步骤</h3>"
            + "<ol style='margin:0;padding-left:24px;'>"
            + "<li>等 3 秒看能不能正常加载目标网站</li>"
            + "<li>如果一直停在这里 → 说明 WebView/X5 初始化失败</li>"
            + "<li>菜单键 或 下拉 可以重新加载</li>"
            + "</ol>"
            + "</div>"
            + "<div style='text-align:center;color:#999;font-size:12px;margin-top:20px;'>"
            + "<p>目标 URL: " + HOME_URL + "</p>"
            + "</div>"
            + "</div>"
            + "</body></html>";
        // A null base URL loads the page with no origin and no history URL; its completion still
        // runs onPageFinished.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * 显示自定义错误页面
     */
    private void showErrorPage(String errorCode, String description, String url) {
        // A null code or description is shown as blank. A null URL falls back to HOME_URL in both
        // the text and the retry button, which reloads that address through location.href.
        String errHtml = "<!DOCTYPE html>"
            + "<html><head>"
            + "<meta charset='utf-8'>"
            + "<meta name='viewport' content='width=device-width,initial-scale=1,user-scalable=no'>"
            + "<title>加载失败</title>"
            + "</head><body style='margin:0;padding:24px;font-family:sans-serif;background:#ffffff;color:#333;'>"
            + "<div style='text-align:center;'>"
            + "<h2 style='color:#d32f2f;margin-top:40px;'>加载失败</h2>"
            + "<p style='color:#666;'>错误码: " + (errorCode != null ? errorCode : "") + "</p>"
            + "<p style='color:#666;font-size:14px;'>描述: " + (description != null ? description : "") + "</p>"
            + "<p style='color:#888;font-size:12px;word-break:break-all;margin:16px 0;'>URL: " + (url != null ? url : HOME_URL) + "</p>"
            + "<div style='margin-top:32px;'>"
            + "<button onclick='location.href=\"" + (url != null ? url : HOME_URL) + "\"' style='padding:16px 40px;font-size:18px;margin:8px;background:#2196f3;color:white;border:none;border-radius:4px;'>重试</button>"
            + "</div>"
            + "<div style='margin-top:48px;color:#999;font-size:12px;'>"
            + "<p>请确认：</p>"
            + "<p>1. 手机/电视已连接互联网</p>"
            + "<p>2. 该网址在手机浏览器中能正常打开</p>"
            + "<p>3. 下拉页面可重新加载</p>"
            + "</div>"
            + "</div>"
            + "</body></html>";
        // Loading this page runs onPageStarted and onPageFinished again, so the error page itself
        // gets focus and the navigation script.
        webView.loadDataWithBaseURL(null, errHtml, "text/html", "UTF-8", null);
    }

    /**
     * 处理 Android TV 遥控器按键
     *
     * 遥控器按键映射（Android KeyEvent → 网页）：
     *   KEYCODE_DPAD_UP/DOWN/LEFT/RIGHT → 上/下/左/右
     *   KEYCODE_DPAD_CENTER → 点击（Enter）
     *   KEYCODE_ENTER → 点击（Enter）
     *   KEYCODE_BACK → WebView返回
     *   KEYCODE_MENU / KEYCODE_SPACE → 重新加载
     *   KEYCODE_VOLUME_MUTE + KEYCODE_DPAD_RIGHT → 切换模拟鼠标模式
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key handled here except MUTE and BACK is consumed. Each script call is guarded
        // with "window.fn&&", so a key pressed before the script is injected does nothing instead
        // of raising a script error.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                mutePending = false;
                if (mouseMode) {
                    webView.evaluateJavascript(
                        "window.__tvMouseMove&&window.__tvMouseMove(0,-40)", null);
                } else {
                    // __tvNav moves focus to the element whose centre lies in that direction with
                    // the lowest score, counting the sideways offset twice. From a centre at
                    // (100,100) going down, (130,150) scores 30·2+50=110 and beats (100,220) at
                    // 120.
                    webView.evaluateJavascript("window.__tvNav&&window.__tvNav('up')", null);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                mutePending = false;
                if (mouseMode) {
                    webView.evaluateJavascript(
                        "window.__tvMouseMove&&window.__tvMouseMove(0,40)", null);
                } else {
                    webView.evaluateJavascript("window.__tvNav&&window.__tvNav('down')", null);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                mutePending = false;
                if (mouseMode) {
                    webView.evaluateJavascript(
                        "window.__tvMouseMove&&window.__tvMouseMove(-40,0)", null);
                } else {
                    webView.evaluateJavascript("window.__tvNav&&window.__tvNav('left')", null);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mutePending) {
                    // MUTE + RIGHT = 切换鼠标模式
                    mutePending = false;
                    // The Java flag and the page's mode are flipped together; if the page has no
                    // script, only the Java flag changes and arrow keys then call a missing
                    // __tvMouseMove, which the guard ignores.
                    mouseMode = !mouseMode;
                    webView.evaluateJavascript("window.__tvToggleMode&&window.__tvToggleMode()", null);
                    // 稍后补发一次 MUTE 按下/抬起
                    timeoutHandler.postDelayed(() -> {
                        // A synthetic MUTE down and up pair is sent through this activity's own
                        // dispatch 200 ms after the combo.
                        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE));
                        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_MUTE));
                        // If the synthetic MUTE down reaches onKeyDown, it sets mutePending again;
                        // clearing it here stops the next right key from toggling the mode.
                        mutePending = false;
                    }, 200);
                    return true;
                }
                if (mouseMode) {
                    // Each press moves the cursor 40 px and clamps it 10 px inside the viewport.
                    // With a width of 1280 and X at 1260, moving right gives min(1270, 1300)=1270.
                    webView.evaluateJavascript(
                        "window.__tvMouseMove&&window.__tvMouseMove(40,0)", null);
                } else {
                    webView.evaluateJavascript("window.__tvNav&&window.__tvNav('right')", null);
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // 单独 MUTE 不做拦截，之后 MUTE+右键才生效
                mutePending = true;
                // Removing the earlier post restarts the 2-second window from the latest MUTE
                // press rather than from the first one.
                timeoutHandler.removeCallbacks(muteTimeoutRunnable);
                timeoutHandler.postDelayed(muteTimeoutRunnable, MUTE_COMBO_WINDOW_MS);
                // Returning false lets the system handle the key, so MUTE still mutes while the
                // combo is pending.
                return false; // 不消费，让系统处理静音

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                mutePending = false;
                // Mouse mode dispatches mousedown, mouseup and click at the cursor point. Focus
                // mode clicks the active element, unless that is the body.
                if (mouseMode) {
                    webView.evaluateJavascript("window.__tvMouseClick&&window.__tvMouseClick()", null);
                } else {
                    webView.evaluateJavascript("window.__tvClick&&window.__tvClick()", null);
                }
                return true;

            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SPACE:
                // 菜单键 / 空格键 → 退出鼠标模式并原生刷新页面
                mutePending = false;
                // Same reload path as the pull-to-refresh listener, and it also leaves mouse mode;
                // onPageStarted would reset mouseMode as well once the reload begins.
                pageLoaded = false;
                mouseMode = false;
                webView.reload();
                timeoutHandler.removeCallbacks(timeoutRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS);
                return true;

            case KeyEvent.KEYCODE_BACK:
                // Consumed only when the WebView has history; otherwise it falls through to the
                // default handling, which ends in onBackPressed.
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Checks the history again, because this path can also be reached without going through
        // onKeyDown.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history into the same bundle that onCreate checks, which is why a
        // restored start skips the diagnostic page.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has already restored from the same bundle, so the state is applied
        // twice on a restore.
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (timeoutHandler != null) {
            // A null token removes every pending post on this Handler: the load timeout, the mute
            // window, the delayed home load and the synthetic MUTE pair.
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
            // Nulling the field makes a late X5 readiness callback return early instead of loading
            // into a destroyed view.
            webView = null;
        }
        super.onDestroy();
    }
}

/*
 * Builds and owns the game screen: an absolute layout holding a web view, a top-right platform
 * button, a centered progress spinner, a touch-blocking mask and an optional balance button. The
 * constructor creates these views and posts a runnable that calls layoutWidgets with the autofit
 * rectangle when the frame's message queue runs it. The show and hide methods toggle visibility,
 * while the mask and the balance button are added to the frame only on demand. Button taps and
 * community requests go through PlatformProxy. destroy tears down the web view, after which
 * getWebView returns null.
 */
package com.ralnevan.android.sphybrid;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;

import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import java.io.IOException;

import jp.obtarel.dot.Dot;
import jp.obtarel.platform.PlatformBalanceButton;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

public class GameViewController {

	private WGFAbsoluteLayout 	frameView;

	private WGFWebView webView;
	private WGFWebViewClient webViewClient;

	private WGFAbsoluteLayout progressView;
	private ProgressBar progressBar;

	private WGFImageButton ralnevanButtonTopRight;

	private Dot activity;
	
	private static String TAG = "DashboardViewController"; 

	public GameViewController(Dot activity, Dot.AutofitFrame autofit) {
		super();
		

		this.activity = activity;

		this.frameView = new WGFAbsoluteLayout(activity);
		
		this.webView = new WGFWebView(activity);
		this.webView.setWebChromeClient(new WebChromeClient());
		this.webViewClient = new WGFWebViewClient(activity);
		this.webView.setWebViewClient(webViewClient);
		// Cookies are accepted, but expired and session cookies are cleared at start, so the game
		// view does not begin with a previous session's session cookies.
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
		CookieManager.getInstance().removeSessionCookie();
		// Child order sets drawing order: the web view at the back, then the corner button, then
		// the progress view; the mask and balance button, added later, draw above them.
		this.frameView.addView(webView);

		this.setupRalnevanButtons(activity, frameView);

		this.progressView = new WGFAbsoluteLayout(activity);
		this.frameView.addView(progressView);

		this.progressBar = new ProgressBar(activity, null,
				android.R.attr.progressBarStyleLarge);
		this.progressView.addView(progressBar);

		// Two equal colors give a flat translucent black backdrop with rounded corners behind the
		// spinner.
		GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						0x66000000, 0x66000000 });
		gd.setCornerRadius(4.f);
		this.progressView.setBackgroundDrawable(gd);

		// initial layout once the frame is attached
		frameView.post(new Runnable() {
			@Override
			public void run() {
				layoutWidgets(autofit);
			}
		});

		// Created after the post call but before its runnable runs, since post only queues it;
		// layoutWidgets sets the mask's frame, so the mask must exist by then.
		maskView = new WGFAbsoluteLayout(activity);
		maskView.setBackgroundColor(0x99000000);
		// Returning true consumes every touch, so while the mask is attached, taps never reach the
		// web view or buttons beneath it.
		maskView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	protected WGFWebViewClient createWebViewClient() {
		return new WGFWebViewClient(activity);
	}
	
	// プラットフォームボタンの設定
	protected void setupRalnevanButtons(Context context,
			WGFAbsoluteLayout _frameView) {
		// タブレットと携帯電話の画面サイズを判定
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// Sizes the icon from the display's shorter side in either orientation; for example, a
		// 1280x720 display gives (int)(720 * 0.11875) = 85.
		if (width > height) {
			this.iconSize = (int) (height * 0.11875); // 高さ基準
		} else {
			this.iconSize = (int) (width * 0.11875); // 横幅基準
		}

		// The size picks the asset set: up to 64 uses low, 65 to 128 medium, above 128 high, so 85
		// selects the 128 folder.
		String folder = "CommunityBtn-64-LowRez/";
		if (iconSize > 64)
			folder = "CommunityBtn-128-MedRez/";
		if (iconSize > 128)
			folder = "CommunityBtn-192-HiRez/";

		this.ralnevanButtonTopRight = new WGFImageButton(context);

		// Load failures are only logged, which leaves the button without that state's image.
		try {
			this.ralnevanButtonTopRight.loadImage(folder + "top-right.png",
					WGFImageButton.State.Normal);
			this.ralnevanButtonTopRight.loadImage(folder + "top-right-down.png",
					WGFImageButton.State.Pressed);
		} catch (WGFImageButton.UnsupportedStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.ralnevanButtonTopRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openCommunityUI();
			}
		});
		_frameView.addView(this.ralnevanButtonTopRight);

		// The button starts hidden; this call also hides the platform dynamic bar.
		this.hideRalnevanButton();
	}

	private int iconSize;

	public void layoutWidgets(Dot.AutofitFrame autofit) {
		
		// Game View
		int L = autofit.viewRect.left;
		int T = autofit.viewRect.top;
		int W = autofit.viewRect.width;
		int H = autofit.viewRect.height;

		// The frame spans from the origin to the rectangle's far corner, so children share its
		// absolute coordinates; for example, L=40 and W=1200 give a frame width of 1240.
		frameView.setFrameRect(0, 0, L + W, T + H);

		this.maskView.setFrameRect(L, T, W, H);
		
		// The null check covers calls made after destroy has cleared the web view.
		if (this.webView != null) {
			this.webView.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(L, T, W, H));
		}
		
		// Progress View
		final int kWidth  = 60;
		final int kHeight = 60;
		// Centers the 60x60 box; for example, L=0 and W=720 give a left edge of (720-60)/2 = 330.
		int progressLeft = (L + ((W - kWidth)/2));
		int progressTop = (T + ((H - kHeight)/2));
		progressView.setFrameRect(progressLeft, progressTop, kWidth, kHeight);
		final int kMargin = 4;
		// Insets the spinner 4 px on each side, which leaves 52x52 inside the box.
		this.progressBar.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(kMargin,kMargin,kWidth-kMargin*2,kHeight-kMargin*2));
		
		// A square in the game rectangle's top-right corner; iconSize comes from
		// setupRalnevanButtons, which the constructor runs first.
		this.ralnevanButtonTopRight.setLayoutParams(
				new WGFViewRect(L + W - iconSize, T, iconSize, iconSize).getLayoutParams()
		);

	}
	
	public WGFWebView getWebView(){
		return webView;
	}

	public void showProgressView() {
		progressBar.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.VISIBLE);
	}

	public void hideProgressView() {
		progressBar.setVisibility(View.INVISIBLE);
		progressView.setVisibility(View.INVISIBLE);
	}

	public void loadURL(String urlStr) {
			this.webView.loadUrl(urlStr);
	}
	
	public WGFWebViewClient getWebViewClient(){
		return webViewClient;
	}
	
	public WGFAbsoluteLayout getFrameView() {
		return frameView;
	}

	// バランスボタン
	private PlatformBalanceButton balanceButton;

	public void showBalanceButton(WGFViewRect viewRect_dot) {
		// 全ての計算はDOTサイズでしてるので最後のフレームセットだけスクリーンサイズに直す
		// (メソッド外部ではDOTサイズで処理)
		viewRect_dot.convertDOTtoScreenSize();
		final WGFViewRect viewRect = viewRect_dot;
		
		// The first call requests the button asynchronously and adds it to the frame when it
		// arrives; later calls reuse it, making it visible and moving it to the new rectangle.
		if (this.balanceButton == null) {
			PlatformProxy.getBalanceButton(activity, viewRect,
					new PlatformSuccessCallback() {

						@Override
						public void onError(PlatformError error) {

						}

						@Override
						public void onSuccess() {

						}

						@Override
						public void onSuccess(PlatformBalanceButton button) {
							balanceButton = button;
							balanceButton.setLayoutParams(viewRect.getLayoutParams());
							// Added last, so it draws above the existing children; an error
							// callback adds nothing, and balanceButton stays null.
							frameView.addView(balanceButton.Button);
						}
					});
		} else {
			this.balanceButton.setVisibility(View.VISIBLE);
			this.balanceButton.setLayoutParams(viewRect.getLayoutParams());
		}
	}

	public void hideBalanceButton() {
		if (this.balanceButton != null)
			this.balanceButton.setVisibility(View.INVISIBLE);
	}

	public void updateBalanceButton() {
		if (this.balanceButton != null) {
			// Refreshes only while a network is connected or connecting; otherwise the button
			// keeps its last value.
			if (activity.isNetworkConnectedOrConnecting()) {
				this.balanceButton.update();
			}
		}
	}

	public static enum CornerType {
		TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
	}

	/**
	 * Ignores the corner type and only shows the platform dynamic bar; the top-right button keeps
	 * its current visibility.
	 */
	public void showRalnevanButton(CornerType type) {
		PlatformProxy.showDynamicBar();
	}

	public void hideRalnevanButton() {
		if (this.ralnevanButtonTopRight != null)
			this.ralnevanButtonTopRight.setVisibility(View.INVISIBLE);
		PlatformProxy.hideDynamicBar();
	}

	private WGFAbsoluteLayout maskView;

	public void addMaskView() {
		// The check keeps the mask from being added twice, which would throw because a view can
		// have only one parent.
		if (this.frameView.indexOfChild(this.maskView) == -1)
			this.frameView.addView(this.maskView);
	}

	public void removeMaskView() {
		if (this.frameView.indexOfChild(this.maskView) != -1)
			this.frameView.removeView(this.maskView);
	}

	public void openCommunityUI() {
		PlatformProxy.showCommunity(activity,
				new PlatformSuccessCallback() {
			
			@Override
			public void onSuccess() {
				Log.v(TAG, "Success");
			}
			
			@Override
			public void onError(PlatformError error) {
				Log.v(TAG, "Community UI error: " + error.getDescription());
			}
			
			@Override
			public void onDismiss() {
				Log.v(TAG, "Dismissed");
			}
		});
	}

	/**
	 * Detaches both clients and removes the web view from the frame before destroying it; any
	 * exception is logged and swallowed. Afterwards, loadURL has no web view to use, while
	 * layoutWidgets skips it.
	 */
	public void destroy() {
		try {
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);

			frameView.removeView(webView);
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		} catch (Exception e) {
			Log.e("GameViewController", "failed in setting progress: " + e.getMessage());
		}
	}
}

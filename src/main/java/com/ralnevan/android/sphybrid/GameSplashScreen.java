/*
 * Builds a splash view by inflating a layout, showing an image from the app assets with a
 * half-second fade-in, and revealing a progress area found by resource name. The caller places
 * getView in its own hierarchy. Later it can hide the progress area, swap in a resource image with
 * loadBackground, or hide the image with unloadBackground.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import tw.ralnevan.g23000091.R;

public class GameSplashScreen {

	private Activity activity;
	private FrameLayout baseView;
	private ImageView splashView;

	public GameSplashScreen(Activity activity, int layoutId, ViewGroup.LayoutParams params) {
		super();
		this.activity = activity;
		loadView(layoutId, params);
	}

	private void loadView(int layoutId, ViewGroup.LayoutParams params) {

		// Inflated without a parent, so the layout root must be a FrameLayout and the caller
		// attaches the view itself.
		baseView = (FrameLayout) activity.getLayoutInflater().inflate(layoutId, null);

		// The layout must contain an ImageView with id gamesplashbg, because loadImage and the
		// animation below use it.
		this.splashView = (ImageView) baseView.findViewById(R.id.gamesplashbg);
		
		this.loadImage();

		Animation fadeIn = new AlphaAnimation(0.f, 1.f);
		fadeIn.setDuration(500);
		fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
		splashView.startAnimation(fadeIn);
		showProgressView();
	}
	
	public void setImage(int imageId) {
		// Decodes the resource at full size; FIT_CENTER then scales it to fit inside the view and
		// keeps its aspect ratio.
		Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), imageId);
		BitmapDrawable background = new BitmapDrawable(bm);
		splashView.setImageDrawable(background);
		splashView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
	

	public View getView() {
		return baseView;
	}

	private void loadImage() {

		// The image is read from the assets folder, not from res; if the file is missing, the
		// IOException is only logged and the view keeps whatever image the layout set.
		final String splashImagePath = "sphybrid/game_splash.png";
		try {
			InputStream inputStream = activity.getResources().getAssets().open(splashImagePath);
			Bitmap bm = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			BitmapDrawable background = new BitmapDrawable(bm);
			splashView.setImageDrawable(background);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void showProgressView() {
		// Looked up by name on each call, so the layout needs an id named BootProgressArea or
		// findViewById returns null.
		int progressViewId = activity.getResources().getIdentifier("BootProgressArea", "id", activity.getPackageName());
		baseView.findViewById(progressViewId).setVisibility(View.VISIBLE);
	}

	public void hideProgressView() {
		int progressViewId = activity.getResources().getIdentifier("BootProgressArea", "id", activity.getPackageName());
		// INVISIBLE keeps the area's space in the layout, unlike GONE.
		baseView.findViewById(progressViewId).setVisibility(View.INVISIBLE);
	}
	
	public void unloadBackground() {
		disposeBitmapBackground();
	}

	/**
	 * GONE removes the image from layout; a later loadBackground sets a new image but does not
	 * change this visibility.
	 */
	private void disposeBitmapBackground() {
		if (splashView != null) {
			splashView.setVisibility(View.GONE);
		}
	}

	public void loadBackground(int backgroundResId) {
		this.setImage(backgroundResId);
	}
}

/*
 * Shows one pairing instruction page with looping frame animations, plus a continue button that
 * opens the proximity control screen. Each of the layout's six image views gets its own
 * AnimationDrawable, built from a small set of frame drawables that the views share.
 */
package com.cynerix.ezio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityControlActivity;

public class FirstTimePage1Activity extends Activity {

	/**
	 * Holds this activity; it is set in onCreate before setUp reads resources through it.
	 */
	private Context context;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.guide_page2_with_button);
		setUp();

	}

	private void setUp() {
		// Frame durations are in milliseconds: an arrow runs three frames in 3 × 250 = 750 ms per
		// cycle, and a dot runs two frames in 2 × 500 = 1000 ms.
		int arrowInterval = 250;
		int dotInterval = 500;

		ImageView arrow1 = this.findViewById(R.id.arrow);
		final Drawable arrow1_1 = context.getResources().getDrawable(R.drawable.arrow);
		final Drawable arrow1_2 = context.getResources().getDrawable(R.drawable.arrow2);
		final Drawable arrow1_3 = context.getResources().getDrawable(R.drawable.arrow3);
		AnimationDrawable draw = new AnimationDrawable();
		// setOneShot(false) makes the frames loop instead of stopping on the last one.
		draw.setOneShot(false);
		draw.addFrame(arrow1_1, arrowInterval);
		draw.addFrame(arrow1_2, arrowInterval);
		draw.addFrame(arrow1_3, arrowInterval);
		arrow1.setImageDrawable(draw);
		draw.start();

		ImageView greenDot = this.findViewById(R.id.green_dot);
		final Drawable greenDot1 = context.getResources().getDrawable(R.drawable.p3_green_dot2);
		final Drawable greenDot2 = context.getResources().getDrawable(R.drawable.p3_green_dot);
		draw = new AnimationDrawable();
		draw.setOneShot(false);
		draw.addFrame(greenDot1, dotInterval);
		draw.addFrame(greenDot2, dotInterval);
		greenDot.setImageDrawable(draw);
		draw.start();

		ImageView redDot = this.findViewById(R.id.red_dot);
		// The red dot starts on the same frame resource as the green dot and then alternates with
		// its own red frame.
		final Drawable redDot1 = context.getResources().getDrawable(R.drawable.p3_green_dot2);
		final Drawable redDot2 = context.getResources().getDrawable(R.drawable.p3_red_dot);
		draw = new AnimationDrawable();
		draw.setOneShot(false);
		draw.addFrame(redDot1, dotInterval);
		draw.addFrame(redDot2, dotInterval);
		redDot.setImageDrawable(draw);
		draw.start();

		ImageView arrow2 = this.findViewById(R.id.arrow2);
		// A fresh AnimationDrawable is built for each view, while the frame drawables themselves
		// are shared across views.
		draw = new AnimationDrawable();
		draw.setOneShot(false);
		draw.addFrame(arrow1_1, arrowInterval);
		draw.addFrame(arrow1_2, arrowInterval);
		draw.addFrame(arrow1_3, arrowInterval);
		arrow2.setImageDrawable(draw);
		draw.start();

		ImageView secondGreenDot = this.findViewById(R.id.green_dot2);
		draw = new AnimationDrawable();
		draw.setOneShot(false);	
		draw.addFrame(greenDot1, dotInterval);
		draw.addFrame(greenDot2, dotInterval);
		secondGreenDot.setImageDrawable(draw);
		draw.start();

		ImageView secondRedDot = this.findViewById(R.id.red_dot2);
		draw = new AnimationDrawable();
		draw.setOneShot(false);
		draw.addFrame(redDot1, dotInterval);
		draw.addFrame(redDot2, dotInterval);
		secondRedDot.setImageDrawable(draw);
		draw.start();

	}

	/**
	 * Opens the proximity control screen; the view argument is the clicked button and is not read.
	 */
	public void onContinueButton(View view) {
		Intent intent = new Intent(FirstTimePage1Activity.this,
				ProximityControlActivity.class);
		startActivity(intent);
	}

}

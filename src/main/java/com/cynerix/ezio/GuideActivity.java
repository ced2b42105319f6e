/*
 * Builds a nine-page swipeable guide. Each page is inflated from its own layout, the animated
 * pages get looping frame animations, and all pages go into a ViewPager through
 * CustomPagerAdapter. Pages 2 and 5 reuse one set of arrow and dot frame drawables, with a
 * separate AnimationDrawable for each view. Page 4 has a two-frame down arrow, and page 5 adds a
 * four-frame signal animation. The page change listener is attached, but all of its callbacks are
 * empty.
 */
package com.cynerix.ezio;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.cynerix.ezio.adapter.CustomPagerAdapter;

import java.util.Vector;

public class GuideActivity extends Activity {

	private ViewPager.OnPageChangeListener pagerChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) {}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}

		@Override
		public void onPageSelected(int arg0) {}

	};
	
	/**
	 * Must run after setContentView, because it looks up the pager in the activity's layout.
	 */
	private void setUpPager() {
		Vector<View> pages = new Vector<View>();
		// Each page is inflated against the application context with no parent, so it stays
		// detached until the pager adds it.
		Context context = this.getApplicationContext();
		
		// page1
		View page1 = View.inflate(context, R.layout.guide_page1, null);
		
		// page2
		View page2 = View.inflate(context, R.layout.guide_page2, null);
		
		// Frame times are in ms. One arrow cycle is 3 × 250 = 750 ms, a dot cycle is 2 × 500 =
		// 1000 ms, the signal cycle is 4 × 500 = 2000 ms, and the down arrow cycle is 2 × 500 =
		// 1000 ms.
		int arrowInterval = 250;
		int dotInterval = 500;
		int wifiInterval = 500;
		int arrowDownInterval = 500;
		
		// Lookups run on page2 rather than on the activity, because the inflated page is not part
		// of the activity's view tree.
		ImageView arrow1 = page2.findViewById(R.id.arrow);
		final Drawable arrow1_1 = context.getResources().getDrawable(R.drawable.arrow);
		final Drawable arrow1_2 = context.getResources().getDrawable(R.drawable.arrow2);
		final Drawable arrow1_3 = context.getResources().getDrawable(R.drawable.arrow3);
		AnimationDrawable draw = new AnimationDrawable();
		// Looping keeps the frames cycling instead of halting on the last one.
		draw.setOneShot(false);
		draw.addFrame(arrow1_1, arrowInterval);
		draw.addFrame(arrow1_2, arrowInterval);
		draw.addFrame(arrow1_3, arrowInterval);
		arrow1.setImageDrawable(draw);
		draw.start();

		ImageView greenDot = page2.findViewById(R.id.green_dot);
		final Drawable greenDot1 = context.getResources().getDrawable(R.drawable.p3_green_dot2);
		final Drawable greenDot2 = context.getResources().getDrawable(R.drawable.p3_green_dot);
		draw = new AnimationDrawable();
		draw.setOneShot(false);
		draw.addFrame(greenDot1, dotInterval);
		draw.addFrame(greenDot2, dotInterval);
		greenDot.setImageDrawable(draw);
		draw.start();

		ImageView redDot = page2.findViewById(R.id.red_dot);
		// The red dot's first frame is the same resource as the green dot's first frame; only its
		// second frame is red.
		final Drawable redDot1 = context.getResources().getDrawable(R.drawable.p3_green_dot2);
		final Drawable redDot2 = context.getResources().getDrawable(R.drawable.p3_red_dot);
		draw = new AnimationDrawable();
		draw.setOneShot(false);
		draw.addFrame(redDot1, dotInterval);
		draw.addFrame(redDot2, dotInterval);
		redDot.setImageDrawable(draw);
		draw.start();

		// The second arrow reuses the three arrow frame drawables but gets its own
		// AnimationDrawable.
		ImageView arrow2 = page2.findViewById(R.id.arrow2);
		draw = new AnimationDrawable();
		draw.setOneShot(false);
		draw.addFrame(arrow1_1, arrowInterval);
		draw.addFrame(arrow1_2, arrowInterval);
		draw.addFrame(arrow1_3, arrowInterval);
		arrow2.setImageDrawable(draw);
		draw.start();

		ImageView secondGreenDot = page2.findViewById(R.id.green_dot2);
		draw = new AnimationDrawable();
		draw.setOneShot(false);
		draw.addFrame(greenDot1, dotInterval);
		draw.addFrame(greenDot2, dotInterval);
		secondGreenDot.setImageDrawable(draw);
		draw.start();

		ImageView secondRedDot = page2.findViewById(R.id.red_dot2);
		draw = new AnimationDrawable();
		draw.setOneShot(false);
		draw.addFrame(redDot1, dotInterval);
		draw.addFrame(redDot2, dotInterval);
		secondRedDot.setImageDrawable(draw);
		draw.start();
		
		// page3
		View page3 = View.inflate(context, R.layout.guide_page3, null);
		
		// page4
		View page4 = View.inflate(context, R.layout.guide_page4, null);
		
		// Page 4 has one animated view, a down arrow that alternates two frames every 500 ms.
		ImageView arrowDown = page4.findViewById(R.id.arrowDown);
		final Drawable arrowDown1 = context.getResources().getDrawable(R.drawable.arrow_down1);
		final Drawable arrowDown2 = context.getResources().getDrawable(R.drawable.arrow_down2);
		draw = new AnimationDrawable();
		draw.setOneShot(false);
		draw.addFrame(arrowDown1, arrowDownInterval);
		draw.addFrame(arrowDown2, arrowDownInterval);
		arrowDown.setImageDrawable(draw);
		draw.start();
		
		// page5
		// wifi frames shown one-by-one
		
		View page5 = View.inflate(context, R.layout.guide_page5, null);
		
		// Four signal frames, each held for 500 ms, loop in order from 1 to 4.
		ImageView wifi = page5.findViewById(R.id.wifi);
		final Drawable wifi1 = context.getResources().getDrawable(R.drawable.wifi_1);
		final Drawable wifi2 = context.getResources().getDrawable(R.drawable.wifi_2);
		final Drawable wifi3 = context.getResources().getDrawable(R.drawable.wifi_3);
		final Drawable wifi4 = context.getResources().getDrawable(R.drawable.wifi_4);
		draw = new AnimationDrawable();
		draw.setOneShot(false);
		draw.addFrame(wifi1, wifiInterval);
		draw.addFrame(wifi2, wifiInterval);
		draw.addFrame(wifi3, wifiInterval);
		draw.addFrame(wifi4, wifiInterval);
		wifi.setImageDrawable(draw);
		draw.start();

		// Page 5 reuses the ids green_dot and red_dot. The lookup is scoped to page5, so it
		// finds page 5's views and not page 2's.
		ImageView greenDot3 = page5.findViewById(R.id.green_dot);
		// Page 5's dots reuse page 2's dot frames, so both pages blink with the same images and
		// timing.
		draw = new AnimationDrawable();
		draw.setOneShot(false);
		draw.addFrame(greenDot1, dotInterval);
		draw.addFrame(greenDot2, dotInterval);
		greenDot3.setImageDrawable(draw);
		draw.start();

		ImageView redDot3 = page5.findViewById(R.id.red_dot);
		draw = new AnimationDrawable();
		draw.setOneShot(false);
		draw.addFrame(redDot1, dotInterval);
		draw.addFrame(redDot2, dotInterval);
		redDot3.setImageDrawable(draw);
		draw.start();
		
		ImageView secondGreenDot3 = page5.findViewById(R.id.green_dot2);
		draw = new AnimationDrawable();
		draw.setOneShot(false);
		draw.addFrame(greenDot1, dotInterval);
		draw.addFrame(greenDot2, dotInterval);
		secondGreenDot3.setImageDrawable(draw);
		draw.start();

		ImageView secondRedDot3 = page5.findViewById(R.id.red_dot2);
		draw = new AnimationDrawable();
		draw.setOneShot(false);
		draw.addFrame(redDot1, dotInterval);
		draw.addFrame(redDot2, dotInterval);
		secondRedDot3.setImageDrawable(draw);
		draw.start();
		
		// page6
		View page6 = View.inflate(context, R.layout.guide_page6, null);
		
		// page7
		View page7 = View.inflate(context, R.layout.guide_page7, null);
		
		// page8
		View page8 = View.inflate(context, R.layout.guide_page8, null);
		
		// page9
		View page9 = View.inflate(context, R.layout.guide_page9, null);
		
		// add page to pager
		pages.add(page1);
		// The order of these adds is the swipe order; page1 is the page shown first.
		pages.add(page2);
		pages.add(page3);
		pages.add(page4);
		pages.add(page5);
		pages.add(page6);
		pages.add(page7);
		pages.add(page8);
		pages.add(page9);
		
		// The pager comes from the sc_guide layout, which onCreate sets before this method runs.
		ViewPager viewPager = findViewById(R.id.pager);
		// The adapter receives the activity and the full nine-page list.
		CustomPagerAdapter adapter = new CustomPagerAdapter(
				GuideActivity.this, pages);
		viewPager.setAdapter(adapter);
		// Registers the listener above, whose callbacks do nothing.
		viewPager.setOnPageChangeListener(pagerChangeListener);

	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because setUpPager finds the pager in it.
		setContentView(R.layout.sc_guide);
		setUpPager();
	}
	
}

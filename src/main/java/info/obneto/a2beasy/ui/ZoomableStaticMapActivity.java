/*
 * Shows one static map image, picked by an int resource id in the launching Intent, and keeps a
 * zoom seek bar in step with the image's zoom in both directions. onCreate sets up the drawer
 * fragment and the image view before configureStaticImageView runs, because that method uses both.
 * Seek bar progress from 0 to 100 maps linearly onto the image's min-to-max zoom range, and each
 * touch move maps the current zoom back to a percentage.
 */
package info.obneto.a2beasy.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.widget.SeekBar;

import info.obneto.a2beasy.R;
import info.obneto.a2beasy.common.Settings;
import info.obneto.lib.ui.TouchImageView;

public class ZoomableStaticMapActivity extends ActionBarActivity {

	private static final String LOG_TAG = ZoomableStaticMapActivity.class.getSimpleName();
	/**
	 * Intent extra key under which callers pass the drawable resource id to display.
	 */
	static final String DRAWABLE_RES_ID = "DRAWABLE_RES_ID";

	private NavigationDrawerFragment _navigationDrawerFragment;

	private TouchImageView _mapImageView;
	private SeekBar _zoomSeekBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tube_map);

		_navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.f_navigation_drawer);
		_navigationDrawerFragment.setUp(R.id.f_navigation_drawer, (DrawerLayout) findViewById(R.id.tubeMapActivityLayout));

		_mapImageView = (TouchImageView) findViewById(R.id.tiv_map);
		_mapImageView.setOnTouchImageViewListener(_onTouchImageViewListener);

		Intent intent = getIntent();
		// Without the extra, tube_medium_zoned is shown, which takes the first branch of
		// configureStaticImageView.
		int drawableResId = intent.getIntExtra(DRAWABLE_RES_ID, R.drawable.tube_medium_zoned);
		configureStaticImageView(drawableResId);

		_zoomSeekBar = (SeekBar) findViewById(R.id.sb_zoom);
		_zoomSeekBar.setOnSeekBarChangeListener(_onSeekBarChangeListener);
		setZoomSeekBarColor();
	}

	/**
	 * Sets the image, then chooses the drawer highlight index, double-tap zoom factor and max zoom
	 * for each known drawable; any other id gets index -1, factor 1.0 and max zoom 2.0.
	 */
	private void configureStaticImageView(int drawableResId) {
		_mapImageView.setImageResource(drawableResId);

		if (drawableResId == R.drawable.tube_medium_zoned) {
			_navigationDrawerFragment.setHighlightedNavigationOption(2);
			_mapImageView.setDoubleTapZoomFactor(0.51f);
			_mapImageView.setMaxZoom(6.0f);
		} else if (drawableResId == R.drawable.london_rail_and_tube_services_map) {
			_navigationDrawerFragment.setHighlightedNavigationOption(3);
			_mapImageView.setDoubleTapZoomFactor(0.34f);
			_mapImageView.setMaxZoom(10.0f);
		} else {
			_navigationDrawerFragment.setHighlightedNavigationOption(-1);
			_mapImageView.setDoubleTapZoomFactor(1.0f);
			_mapImageView.setMaxZoom(2.0f);
		}
	}

	/**
	 * Tints the seek bar with the theme's primary colour; the lint suppression covers the API-21
	 * setTint calls, which run only behind the version check.
	 */
	@SuppressLint("NewApi")
	private void setZoomSeekBarColor() {
		int colour = getResources().getColor(R.color.app_theme_primary);
		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN);

		// NB: The setTint and setTintList methods are not available till API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			Settings.logger.d(LOG_TAG + " LOLLIPOP detected in seek bar colouring.");
			_zoomSeekBar.getProgressDrawable().setTint(colour);
			_zoomSeekBar.getThumb().setTint(colour);
		} else if (Build.VERSION.SDK_INT >= 16) {
			Settings.logger.d(LOG_TAG + " JELLY_BEAN detected in seek bar colouring.");
			_zoomSeekBar.getProgressDrawable().setColorFilter(colorFilter);
			_zoomSeekBar.getThumb().setColorFilter(colorFilter);
		} else {
			// Below API 16 only the progress drawable is filtered, since SeekBar.getThumb exists
			// only from API 16.
			_zoomSeekBar.getProgressDrawable().setColorFilter(colorFilter);
		}
	}

	private final SeekBar.OnSeekBarChangeListener _onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		// fromUser is not checked, so a setProgress call from onMove also reaches this method and
		// sets the zoom again, rounded to a whole percent.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// progress is in percent.
			float totalZoomCapacity = _mapImageView.getMaxZoom() - _mapImageView.getMinZoom();
			// With min zoom 1.0 and max 6.0, progress 40 gives 40 * 5 / 100 = 2.0, then adding the
			// minimum gives zoom 3.0.
			float newZoom = (progress * totalZoomCapacity) / 100;
			newZoom += _mapImageView.getMinZoom();
			_mapImageView.setZoom(newZoom);
		}

		@Override public void onStartTrackingTouch(SeekBar seekBar) { }
		@Override public void onStopTrackingTouch(SeekBar seekBar) { }
	};

	private final TouchImageView.OnTouchImageViewListener _onTouchImageViewListener = new TouchImageView.OnTouchImageViewListener() {

		@Override
		public void onMove() {
			// Inverse of the seek bar mapping: zoom 3.0 with min 1.0 and max 6.0 gives (3 - 1) / 5
			// = 0.4, rounded to progress 40.
			float zoomProportion = _mapImageView.getCurrentZoom() - _mapImageView.getMinZoom();
			zoomProportion = zoomProportion / (_mapImageView.getMaxZoom() - _mapImageView.getMinZoom());
			int progress = Math.round(100 * zoomProportion);
			_zoomSeekBar.setProgress(progress);
		}
	};

}

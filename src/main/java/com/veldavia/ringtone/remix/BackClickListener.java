/*
 * Click handler that shows the DetailActivity's loading bar and then runs the same back navigation
 * as the system back key.
 */
package com.veldavia.ringtone.remix;

import android.view.View;

class BackClickListener implements View.OnClickListener {

	final DetailActivity activity;

	BackClickListener(DetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.showLoading();
		activity.onBackPressed();
	}

}

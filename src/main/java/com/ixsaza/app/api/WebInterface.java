/*
 * Lets JavaScript in a WebView show a short toast or an alert dialog with a fixed title and OK
 * button, both built from the constructor's context.
 */
package com.ixsaza.app.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.view.fragment.SimpleDialogFragment;

public class WebInterface {
	private Context mContext;

	/** Instantiate the interface and set the context */
	public WebInterface(Context c) {
		mContext = c;
	}

	/** Show a toast from the web page */
	@JavascriptInterface
	public void showToast(String toast) {
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public void showAlertDialog(String message) {
		// Requires the context to be an ActionBarActivity; any other context throws
		// ClassCastException here.
		FragmentManager fm = ((ActionBarActivity) mContext)
				.getSupportFragmentManager();
		SimpleDialogFragment dialog = new SimpleDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", mContext.getString(R.string.tip));
		bundle.putString("message", message);
		bundle.putString("positive", mContext.getString(android.R.string.ok));
		dialog.setArguments(bundle);
		dialog.show(fm, "WebAlertDialog");
	}
}

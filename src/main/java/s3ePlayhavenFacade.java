/*
 * Wraps a content SDK for native game code: the constructor configures it with a token and secret,
 * openRequest and iapTrackingRequest send session and purchase-tracking requests, and
 * contentRequest shows placements. mPlacements caches one preloaded placement per tag; a request
 * shows a loaded entry and clears it, while a missing or cleared entry starts a preload instead of
 * showing anything. Dismissal, lost window focus and content failure each reset the tag's entry so
 * a later request gets fresh content. MyWindowed shows the content window in immersive fullscreen
 * on API 19 and above.
 */
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.ResourcesGetter;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.req.PurchaseTrackingRequest;
import com.playhaven.android.view.PlayHavenListener;
import com.playhaven.android.view.PlayHavenView;
import com.playhaven.android.view.Windowed;

import java.util.HashMap;

public class s3ePlayhavenFacade implements PlacementListener,
		PlayHavenListener {
	public static final String TAG = "s3ePlayhavenFacade";
	public static final String STORE = "android";
	/**
	 * Integer codes native code passes as resolution; resolutionToResult turns them into purchase
	 * results.
	 */
	public static final int s3ePHPurchaseResolutionBuy = 0;
	public static final int s3ePHPurchaseResolutionCancel = 1;
	public static final int s3ePHPurchaseResolutionError = 2;
	public static final int s3ePHPurchaseResolutionFailure = 3;

	/**
	 * Activity given to the constructor; every request and content window uses it.
	 */
	private Activity currentActivity;

	public s3ePlayhavenFacade(Activity activity, String token, String secret) {
		// The static resource context is set before configure; a configure failure is only logged
		// and the facade is still constructed.
		ResourcesGetter.initializeStaticContext(activity);
		currentActivity = activity;
		try {
			PlayHaven.configure(activity, token, secret);
		} catch (PlayHavenException e) {
			Log.e("PlayHavenException", e.getMessage());
		}
	}

	public void openRequest() {
		Log.d(TAG, "openRequest");
		OpenRequest req = new OpenRequest();
		req.send(currentActivity);
	}

	public void reportResolution(int resolution) {
		Log.d(TAG, "reportResolution");
	}

	public void iapTrackingRequest(String sku, int quantity, int resolution,
			String priceStr) {

		Log.d(TAG, "iapTrackingRequest '" + sku + "' " + quantity + " "
				+ resolution + " '" + priceStr + "' ");
		// convert int resolution to Purchase.Result
		final Purchase.Result result = resolutionToResult(resolution);
		Purchase p = new Purchase();
		p.setSKU(sku);
		p.setPrice(priceStr);
		p.setStore(STORE);
		// The SKU doubles as payload and order ID, so repeated purchases of one SKU report the
		// same order ID.
		p.setPayload(sku);
		p.setOrderId(sku);
		p.setQuantity(quantity);
		p.setResult(result);
		PurchaseTrackingRequest r = new PurchaseTrackingRequest(p);
		r.send(currentActivity);
	}

	/**
	 * 0 maps to Bought, 1 to Cancelled, and 2, 3 or any other value to Error; for example,
	 * resolution 3 gives Error.
	 */
	private Purchase.Result resolutionToResult(int resolution) {
		Purchase.Result result;
		switch (resolution) {
		case s3ePHPurchaseResolutionBuy:
			result = Purchase.Result.Bought;
			break;
		case s3ePHPurchaseResolutionCancel:
			result = Purchase.Result.Cancelled;
			break;
		default:
			result = Purchase.Result.Error;
			break;
		}
		return result;
	}

	/**
	 * Tag to placement; a missing key or null value means nothing is ready, and a non-null value
	 * lives from preloadRequest until the entry is shown or fails.
	 */
	private HashMap<String, Placement> mPlacements = new HashMap<String, Placement>();

	public void contentRequest(String placement_tag) {
		Log.d(TAG, "contentRequest '" + placement_tag + "'");
		Placement placement = mPlacements.get(placement_tag);
		// The first request for a tag only starts a preload, so content appears on a later call.
		if (placement == null) {
			Log.d(TAG, "placement '" + placement_tag + "' is null");
			preloadRequest(placement_tag);
		} else if (placement.isLoading()) {
			Log.d(TAG, "placement '" + placement_tag
					+ "' hasn't loaded yet; skipping");
		} else {
			Log.d(TAG, "showing preloaded '" + placement_tag + "'");
			MyWindowed view = new MyWindowed(currentActivity, placement);
			view.setPlayHavenListener(this);
			view.show();
			// We'll trigger the PH content load for the next time we show this
			// tag.
			mPlacements.put(placement_tag, null);
		}
	}

	public void preloadRequest(String placement_tag) {
		Log.d(TAG, "preloadRequest '" + placement_tag + "'");
		Placement p = new Placement(placement_tag);
		// Stored before preload, with the listener set, so a failure reported during preload finds
		// the entry to remove; a second call for a tag replaces the earlier placement.
		mPlacements.put(placement_tag, p);
		p.setListener(this);
		p.preload(currentActivity);
	}

	/* Placement Listener */

	@Override
	public void contentLoaded(Placement p) {
	}

	@Override
	public void contentFailed(Placement p, PlayHavenException e) {
		try {
			Log.d(TAG, "contentFailed '" + p.getPlacementTag() + "'");
			// Removing the entry makes the next contentRequest for this tag start a new preload.
			mPlacements.remove(p.getPlacementTag());
		} catch (Throwable t) {
			Log.e(TAG, "contentFailed", t);
		}
	}

	@Override
	public void contentDismissed(Placement p,
			PlayHavenView.DismissType dismissType, Bundle reward) {
	}

	/* PlayHavenListener */

	@Override
	public void viewFailed(PlayHavenView view, PlayHavenException w) {
	}

	@Override
	public void viewDismissed(PlayHavenView view,
			PlayHavenView.DismissType dismissType, Bundle reward) {
		try {
			Log.d(TAG, "viewDismissed dismissType=" + dismissType);
			Placement p = view.getPlacement();
			if (p != null) {
				Log.d(TAG, "viewDismissed placement '" + p.getPlacementTag()
					+ "'");
				// Starts loading the next content for this tag as soon as the current view is
				// dismissed.
				preloadRequest(p.getPlacementTag());
			}
		} catch (Throwable t) {
			Log.e(TAG, "viewDismissed", t);
		}
	}

	/**
	 * Plain data holders handed to the native callbacks declared below.
	 */
	public static class Reward {
		public String name;
		public String receipt;
		public int quantity;
	}

	public static class PublisherContent {
		public String closeButtonURLPath;
		public String dismissReason;
		public String url;
		public String placement;
		public int transition;
	}

	/**
	 * Implemented in native code through JNI.
	 */
	public static native void native_contentReceived(String placement);

	public static native void native_contentFailed(String placement);

	public static native void native_contentUnlockReward(Reward reward);

	public static native void native_contentWillDisplay(PublisherContent content);

	public static native void native_contentDidDisplay(PublisherContent content);

	public static native void native_contentDismissing(PublisherContent content);

	public static native void native_contentStart(String placement);
	

	
	private class MyWindowed extends Windowed {
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			Log.i(TAG, "MyWindowed hasFocus=" + hasFocus);
			super.onWindowFocusChanged(hasFocus);
			// On focus loss the tag is preloaded again and the window closed, rather than left
			// behind whatever took focus.
			if (!hasFocus){
				s3ePlayhavenFacade.this.preloadRequest(getPlacementTag());
				dismiss();
			}

		}

		@Override
		public void show() {
			// IMMERSIVE_STICKY needs API 19. Below that, the view is shown without the flags.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				try {
					Log.d(TAG, "MyWindowed show");
					// The window is non-focusable only while show runs with the new system UI
					// flags, then made focusable again so it takes input.
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					View decorView = getWindow().getDecorView();
					int visibility = decorView.getSystemUiVisibility(); // get the original system UI visibility flags
					// ORs the immersive bits onto the decor view's current flags rather than
					// replacing them.
					visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
					visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
					visibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
					visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
					visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; /* available in Android 4.4 */
					decorView.setSystemUiVisibility(visibility); // apply flags on system UI
					super.show();
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				} catch (Exception e) {
					// If an exception occurs before super.show, the window is not shown and only
					// the log records it.
					Log.e(TAG, "MyWindowed show failed", e);
				}
			} else {
				super.show();
			}
		}

		public MyWindowed(Context context) {
			super(context);
		}

		public MyWindowed(Context context, int theme) {
			super(context, theme);
		}

		public MyWindowed(Context context, Placement placement) {
			super(context, placement);
		}

		public MyWindowed(Context context, String placement_tag) {
			super(context, placement_tag);
		}

		public MyWindowed(Context context, PlayHavenListener listener) {
			super(context, listener);
		}

		public MyWindowed(Context context, Placement placement,
				PlayHavenListener listener) {
			super(context, placement, listener);
		}

		public MyWindowed(Context context, String placement_tag,
				PlayHavenListener listener) {
			super(context, placement_tag, listener);
		}

		public MyWindowed(Context context, Placement placement,
				PlayHavenListener listener, int theme) {
			super(context, placement, listener, theme);
		}

		public MyWindowed(Context context, String placement_tag,
				PlayHavenListener listener, int theme) {
			super(context, placement_tag, listener, theme);
		}

	}


}

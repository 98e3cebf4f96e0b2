/*
 * Banner client bound to an EvrotiaMediaView. The constructor registers itself as the view's click
 * listener, adds two full-size ImageViews for the view to flip between, and records the display's
 * scaled density for image sizing. start runs a MediaBannerTask that fetches banner parameters
 * from the app URL. A click opens, in a browser, the redirect URL last stored in the property map.
 */
package jp.evrotia.androidsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class EvrotiaMedia extends EvrotiaApi implements View.OnClickListener {

	final EvrotiaMediaView view; // EvrotiaMediaViewを保持する。
	private final String siteId;
	private final String locationId;
	float density = 0.0F;

	/**
	 * @param context APIクライアントのコンテキスト
	 * @param siteId サイトID
	 * @param locationId ロケーションID
	 * @param view EvrotiaMediaView
	 */
	public EvrotiaMedia(Context context, String siteId, String locationId, EvrotiaMediaView view){
		super(context);
		this.siteId = siteId;
		this.locationId = locationId;
		// Rebuilt because the superclass constructor called createAccessURI before siteId and
		// locationId were set.
		this._accessUrl = createAccessURI();
		this.view = view;
		this.view.setOnClickListener(this);
		this.view.setClickable(true);
		this.view.setFocusable(true);

		// ImageViewを生成し、ViewFlipperに追加する。
		ImageView imgView[] = new ImageView[2];
		// Both ImageViews hold this same LayoutParams object, so a width or height set through
		// either one's getLayoutParams applies to both.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER;

		for(int i = 0; i < imgView.length ; ++i){
			imgView[i] = new ImageView(context);
			imgView[i].setAdjustViewBounds(true);
			imgView[i].setLayoutParams(lp);
			this.view.addView(imgView[i]);
		}

		// The context must be an Activity, because the cast on the next line needs its
		// WindowManager.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// scaledDensity includes the user's font scale; MediaBannerTask multiplies image sizes by
		// it twice.
		density = metrics.scaledDensity;
	}

	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if(v == view) clickBanner(EvrotiaUtil.getRedirectUrl(getProp()));
	}

	/**
	 * @return siteId
	 */
	public String getSiteId(){
		return siteId;
	}

	/**
	 * @return locationId
	 */
	public String getLocationId(){
		return locationId;
	}

	@Override
	protected String createAccessURI() {
		StringBuilder sb = new StringBuilder(86);
		sb.append(ROOT_URL);
		sb.append("app?");
		sb.append("_v=");
		sb.append(SDK_VERSION);
		sb.append("&_uid=");
		sb.append(getAndroidId());
		sb.append("&_site=");
		sb.append(siteId);
		sb.append("&_loc=");
		sb.append(locationId);
		return sb.toString();
	}

	/**
	 * バナーをクリックした時の処理を行う。
	 * @param url リダイレクトURL
	 */
	public void clickBanner(String url){

		StringBuffer sb = new StringBuffer(168);
		sb.append(url);

		// The default redirect URL is opened as it is; any other URL gets &_uid=<Android
		// ID>&_browser=1 appended.
		if(!url.equals(EvrotiaUtil.DEFAULT_REDIRECT_URL)){
			sb.append("&_uid=")
				.append(getAndroidId())
				.append("&_browser=")
				.append(1);
		}

		Uri uri = Uri.parse(sb.toString());
		String scheme = uri.getScheme();
		// Only http and https URIs launch an ACTION_VIEW intent; any other scheme, or no scheme,
		// makes the click do nothing.
		if(scheme == null
				|| !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))){
			return;
		}
		_context.startActivity( new Intent(Intent.ACTION_VIEW, uri) );
	}

	/**
	 * バナー表示を開始する。
	 * サーバからbanner情報を取得し、表示するだけのスレッドを生成し、即return。
	 */
	public void start(){
		executeTask();
	}

	/* (非 Javadoc)
	 * @see jp.evrotia.androidsdk.EvrotiaApi#createTask()
	 */
	@Override
	protected EvrotiaAsyncTask createTask() {
		return new MediaBannerTask(this, this);
	}
}

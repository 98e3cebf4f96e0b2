/*
 * Runs one banner refresh cycle. The background request fetches the banner XML, and doAfter parses
 * it and takes the image from the view's cache or the network. onPostExecute shows the image,
 * merges the parameters into the client's property map, frees the task slot and starts the next
 * cycle while the change interval is positive.
 */
package jp.evrotia.androidsdk;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.util.HashMap;

final class MediaBannerTask extends EvrotiaAsyncTask {

	private EvrotiaMedia media;
	private Drawable drawable;
	private HashMap params; 	// サーバコンテンツより取得したパラメータを保持する
	private boolean animate = false; 	// バナーのアニメーションを行うかどうか
	private boolean firstImage = false; // 最初の画像時にtrue

	/**
	 * @param media バナーへのハンドルを保持しているEvrotiaMedia
	 * @param api APIクライアント
	 */
	MediaBannerTask(EvrotiaMedia media, EvrotiaApi api){
		super(api);
		this.media = media;
	}

	/* (非 Javadoc)
	 * @see jp.evrotia.androidsdk.EvrotiaAsyncTask#doBefore()
	 */
	@Override
	protected final boolean doBefore(){

		// 画像を保持しているViewFlipperが0番のImageViewが、画像を表示しているかどうかで始めてか、それ以降かを判別する。
		if( ((ImageView) media.view.getChildAt(0)).getDrawable() != null ){
			// An empty first ImageView means no banner has been shown, so the first fetch runs at
			// once. Later cycles sleep here first, inside doInBackground, which keeps the wait off
			// the UI thread.
			try {
				Thread.sleep( EvrotiaUtil.getChangeInterval(media.getProp()) );
			}catch (InterruptedException e) {
				// 特に何もしない
			}
		}else{
			animate = true;
			firstImage = true;
		}

		return true;
	}

	/* (非 Javadoc)
	 * @see jp.evrotia.androidsdk.EvrotiaAsyncTask#doAfter(java.lang.String)
	 */
	@Override
	protected final String doAfter(String response){

		if(!isCancelled()){

			params = EvrotiaUtil.parseXml(response);
			String imgUrl = EvrotiaUtil.getImageUrl(params);

			drawable = media.view.getCash(imgUrl);

			if(drawable == null){
				drawable = EvrotiaUtil.getDrawable(imgUrl);
				media.view.addCash(imgUrl, drawable);
			}

			int animationTypeForNew = EvrotiaUtil.getAnimationType(params);
			// New animations are applied when the type changes or is random, or when the duration
			// or interpolator differs from the stored settings.
			if( ((animationTypeForNew == EvrotiaUtil.getAnimationType(media.getProp()))
					&& (animationTypeForNew != EvrotiaUtil.RANDOM_ROTATION)) ){

				if( (EvrotiaUtil.getAnimationDuration(params) != EvrotiaUtil.getAnimationDuration(media.getProp()))
						|| (EvrotiaUtil.getAnimationInterpolator(params) != EvrotiaUtil.getAnimationInterpolator(media.getProp())) ){
					animate = true;
				}
			}else{
				animate = true;
			}
		}

		return response;
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected final void onPostExecute(Boolean result){
		if(result && !isCancelled() && drawable != null){

			if(this.animate){
				EvrotiaUtil.setAnimation(media.view,
						EvrotiaUtil.getAnimationType(params),
						EvrotiaUtil.getAnimationDuration(params),
						EvrotiaUtil.getAnimationInterpolator(params));
			}

			// 次の表示をするImageView
			ImageView imgView = (ImageView) media.view.getChildAt( firstImage || media.view.getDisplayedChild() == 1 ? 0: 1);
			// The target is child 0 on the first banner or when child 1 is showing, otherwise
			// child 1.
			imgView.setImageDrawable(drawable);

			// The intrinsic size is multiplied by density twice; e.g. a 100-pixel-wide image at
			// density 1.5 becomes 225 pixels.
			final int fittingWidth = (int) (drawable.getIntrinsicWidth() * media.density * media.density);
			final int fittingHeight = (int) (drawable.getIntrinsicHeight() * media.density * media.density);

			imgView.getLayoutParams().width = fittingWidth;
			imgView.getLayoutParams().height = fittingHeight;

			// 取得したパラメータを保持する
			_api.getProp().putAll(params);

			// On the first banner, two flips cycle 0→1→0, leaving child 0, which holds the image,
			// on display; later cycles flip once to the newly loaded view.
			if(firstImage)	media.view.showNext();

			media.view.showNext();

			// stopTask frees the client's slot so that media.start can create the next task.
			media.stopTask(); // スレッド停止
			if( EvrotiaUtil.getChangeInterval(media.getProp()) > 0 )	media.start(); // 次のバナー取得スレッド開始

		}else{

			if(drawable == null) Log.d("EVROTIA", "IMAGE IS NULL");
			media.stopTask(); // スレッド停止
		}

		// 解放処理
		drawable = null;
		params = null;
		_api = null;
	}
}

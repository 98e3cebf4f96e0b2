/*
 * ViewFlipper that shows banners and owns a small image cache. init creates the EvrotiaMedia that
 * drives it; start and stop delegate to that object and throw IllegalStateException if init has
 * not run. The cache maps image URLs to Drawables, and a queue of the same capacity evicts them
 * first in, first out.
 */
package jp.evrotia.androidsdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class EvrotiaMediaView extends ViewFlipper {

	private EvrotiaMedia media;
	/* キャッシュに関する変数 */
	private int cashSize = 5;
	// String=>URL Drawable=>Image 画像データを格納
	private Map cash = new HashMap(cashSize);
	private Queue cashQueue = new ArrayBlockingQueue(cashSize);

	/**
	 * @param context
	 * @param attrs
	 */
	public EvrotiaMediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param context
	 */
	public EvrotiaMediaView(Context context) {
		super(context);
	}

	/**
	 * 各パラメータを使用して、初期化する。
	 * @param siteId サイトID
	 * @param locationId ロケーションID
	 */
	public void init(String siteId, String locationId){
		media = new EvrotiaMedia(this.getContext(), siteId, locationId, this);
	}

	/**
	 * 管理しているEvrotiaMediaのインスタンスを返す。
	 * @return EvrotiaMedia
	 */
	private EvrotiaMedia getMedia(){
		if(media == null)
			throw new IllegalStateException("先にinit()を呼び出してください。");
		return media;
	}

	/**
	 * バナー表示を停止する。バナーが取得出来ていない場合にも停止する。
	 */
	public void stop(){
		getMedia().stopTask();
	}

	/**
	 * バナー表示を開始する
	 */
	public void start(){
		getMedia().start();
	}

	public int getCashSize() {
		return cashSize;
	}

	/**
	 * 画像のキャッシュ領域のサイズを設定する。デフォルトは５。
	 * @param cashSize 0以下の場合はキャッシュを使用しない
	 */
	public void setCashSize(int cashSize) {
		// The old cache is cleared only when one exists, since a size of 0 leaves both containers
		// null.
		if(this.cashSize != 0){
			cash.clear();
			cashQueue.clear();
		}

		// Any value of 0 or below disables caching; getCash and addCash then skip the null
		// containers.
		if(cashSize <= 0){
			this.cashSize = 0;
			cash = null;
			cashQueue = null;
			return;
		}

		this.cashSize = cashSize;
		cash = new HashMap(this.cashSize);
		cashQueue = new ArrayBlockingQueue(this.cashSize);
	}

	/**
	 * キャッシュ領域に"URL"と一致する画像データがあれば取り出す。
	 * @param imgUrl 画像URL
	 * @return キャッシュデータ
	 */
	protected Drawable getCash(String imgUrl){
		if(cashSize != 0){
			return (Drawable) cash.get(imgUrl);
		}
		return null;
	}

	/**
	 * 画像データをキャッシュ領域に保存する。
	 * @param imgUrl 画像URL
	 * @param drawable 画像データ
	 */
	protected void addCash(String imgUrl, Drawable drawable){
		if( cashSize == 0 ) return;

		// The size check runs before adding, so with capacity 5 the sixth new URL evicts the first
		// one queued, and the bounded queue never overflows.
		if(!cash.containsKey(imgUrl)){ // 既にCashされていた場合には何もしない
			if(cash.size() >= cashSize)
				cash.remove( cashQueue.poll() ); // 最も古いものを削除
			cashQueue.add(imgUrl);
			cash.put(imgUrl, drawable);
		}
	}

	/* (非 Javadoc)
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		// If the superclass detach throws IllegalArgumentException, flipping is stopped directly
		// instead.
		try{
		    super.onDetachedFromWindow();
		}catch(IllegalArgumentException e){
		    stopFlipping(); // 手動でViewFlipperを停止
		}
	}
}

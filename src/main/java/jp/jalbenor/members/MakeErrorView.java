/*
 * Builds the view shown when a connection fails. makeView asks MyPageCache for a saved bitmap and
 * its date: when both exist it inflates members_image showing them, otherwise it inflates the
 * plain connection_error_view.
 */
package jp.jalbenor.members;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MakeErrorView {

	private Context context;
	private LayoutInflater inflater;
	public MakeErrorView(Context context){
		this.context = context;
		
		 inflater = LayoutInflater.from(context);
	}
	
	public View makeView(){
		// This placeholder is replaced on both branches below.
		View ret = new View(this.context);
		
		MyPageCache myPageCache = new MyPageCache();
		Bitmap cache = myPageCache.loadCache(this.context);
		String cacheDate = myPageCache.loadCacheDate(this.context);
		// Both the bitmap and its date must be present; either one missing gives the plain error
		// view.
		if(cache != null && cacheDate != null){
			//キャッシュのあるとき
			ret = setMembersError(cache, cacheDate);
		}else{
			//キャッシュがないとき
			ret = setOtherError();
		}

		
		return ret;
	}
	
	
	/**
	 * キャッシュがないときのエラービューを生成する
	 */
	private View setOtherError(){
		View ret = inflater.inflate(R.layout.connection_error_view, null);
		
		return ret;
	}
	
	/**
	 * Inflates members_image, then puts the cached bitmap in the background image and the cache
	 * date in capeDate.
	 */
	private View setMembersError(Bitmap cache, String cacheDate){
		
        // 表示するViewをxmlリソースから作成する
        View view = inflater.inflate(R.layout.members_image, null);
        ImageView backGroundImage = (ImageView)view.findViewById(R.id.backgroundImage);
        TextView capeDate = (TextView)view.findViewById(R.id.capeDate);
        
        
		backGroundImage.setImageBitmap(cache);
		capeDate.setText(cacheDate);
        
		return view;
	}
}

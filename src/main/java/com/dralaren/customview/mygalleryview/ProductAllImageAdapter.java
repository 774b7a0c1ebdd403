/*
 * Feeds a Gallery with product images from the bitmap cache in ProductDetailActivity, keyed by
 * each item's productImageNameSmall value, and uses background_non_load when the key has no
 * bitmap. It builds a new ImageView for each position, with larger sizes per screen-width band
 * than the shop thumbnails.
 */
package com.dralaren.customview.mygalleryview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dralaren.mapshopuser.ProductDetailActivity;
import com.dralaren.mapshopuser.R;

import java.util.HashMap;
import java.util.List;

public class ProductAllImageAdapter extends BaseAdapter 
{
	public static final BaseAdapter Adapter = null;
	private List<HashMap<String, Object>> imageUrls;

	int mGalleryItemBackground;
	private Context context;

	int mobileWidth = 0;
	int mobileHeight = 0;
	// imageUrls数据源, context上下文
	public ProductAllImageAdapter(List<HashMap<String, Object>> imageUrls, Context context, int mobileWidth, int mobileHeight) 
	{
		this.mobileWidth=mobileWidth;
		this.mobileHeight=mobileHeight;
		this.imageUrls = imageUrls;
		this.context = context;

		TypedArray typedArray = context.obtainStyledAttributes(R.styleable.Gallery1);

		// This is the resource id of the first Gallery1 attribute, or 0 when the theme does not
		// set it.
		mGalleryItemBackground = typedArray.getResourceId(0, 0);// 获取Gallery主题样式集值

		typedArray.recycle(); // 回收 typedArray
	}

	@Override
	public int getCount() // 获取图片数量
	{
		return imageUrls.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return imageUrls.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ImageView imageView = new ImageView(context);

		Bitmap bitmap = ProductDetailActivity.imagesCache.get(imageUrls.get(position).get("productImageNameSmall")); 
		if(bitmap==null)
		{
			// When neither the image nor the fallback is cached, the view gets a null bitmap and
			// stays empty.
			bitmap=ProductDetailActivity.imagesCache.get("background_non_load");
		}

		imageView.setImageBitmap(bitmap);
		
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		// Widths under 400, including the unset 0, keep the default layout. Widths from 400 to 719
		// give 360x270 and 720 or more give 470x360, so a width of 1080 gets 470x360.
		if(mobileWidth!=0&&mobileWidth>=400)
		{
			if(mobileWidth>=400&&mobileWidth<720)
			{
			imageView.setLayoutParams(new Gallery.LayoutParams(360,270));
			}else
			{
				imageView.setLayoutParams(new Gallery.LayoutParams(470, 360));
			}
		}
		
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		return imageView;
	}

}

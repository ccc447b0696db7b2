/*
 * A ViewPager is built over the list of image URLs from the intent. Its inline adapter makes one
 * ImageView per page, loads the image with Glide, and removes the view when the pager drops the
 * page. Each page's long press saves that page's own URL through one shared ImageSaveListener. The
 * close button finishes the screen.
 */
package com.zalverel.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalverel.listener.ImageSaveListener;
import com.vrfitness.android.R;

import java.util.List;

/**
 * Full-screen gallery of an article's images (EXTRA_IMAGES), opened at EXTRA_POSITION; a long
 * press offers to save the image shown.
 */
public class ImagePagerActivity extends BaseFragmentActivity {

    public static String EXTRA_IMAGES = "EXTRA_IMAGES";
    public static String EXTRA_POSITION = "EXTRA_POSITION";

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);

        // The extra must hold a serializable List of String. It is read once and shared by every
        // page of the adapter.
        final List<String> images = (List<String>) getIntent().getSerializableExtra(EXTRA_IMAGES);
        final ImageSaveListener imageSaveListener = new ImageSaveListener(this, null);

        ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's object is its own ImageView, so an identity comparison is all the
                // pager needs.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The URL is captured per page, so a long press saves the image of the page that
                // was pressed.
                final String url = images.get(position);
                ImageView imageView = new ImageView(ImagePagerActivity.this);
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        imageSaveListener.saveImage(url);
                        return true;
                    }
                });
                Glide.with(ImagePagerActivity.this).load(url).into(imageView);
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Returning the view itself is what lets isViewFromObject match it, and
                // destroyItem later removes that same view.
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // -1 means the tapped image was not found among them.
        pager.setCurrentItem(Math.max(getIntent().getIntExtra(EXTRA_POSITION, 0), 0));

        findViewById(R.id.image_pager_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

/*
 * Fills RecyclerView cards with posts, using either a compact or an extended item layout, one or
 * two columns, and optional date, comment count, custom field and excerpt lines. Each bind
 * recomputes the image width from the screen width, makes relative image URLs absolute, picks a
 * Glide load (original, center-cropped or cropped to the compact image size) and shows or hides
 * each optional line. Views that only some layouts have are held as nullable and checked before
 * use.
 */
package com.zalverel.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalverel.object.Post;
import com.zalverel.object.PostListItem;
import com.zalverel.object.WordpressDate;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.CropTransformation;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.Utils;
import com.vrfitness.android.R;

import java.util.List;

/**
 * Binds PostListItem entries to compact or extended cards. Display options are read once from
 * ZalverelPreferences in the constructor, so a preference change needs a new adapter.
 */
public class ListPostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Looks up every child view once by id; views missing from the inflated layout stay null,
     * which is why some fields are nullable.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageArt;
        TextView mTitle;
        @Nullable
        TextView excerpt;
        TextView mDate;
        TextView mCommentsText;
        ImageView mCommentsImage;
        ViewGroup mCommentsAndDateLine;
        @Nullable
        private View mContainer;
        @Nullable
        private View mArticleTextContainer;
        @Nullable
        TextView mCustom1;
        ViewHolder(View v, boolean isRTL) {
            super(v);
            mContainer = v.findViewById(R.id.article_list_item_compact_container);
            mImageArt = (ImageView) v.findViewById(R.id.img_art);
            mArticleTextContainer = v.findViewById(R.id.article_compact_text_container);
            mTitle = (TextView) v.findViewById(R.id.txt_title_art);
            excerpt = (TextView) v.findViewById(R.id.txt_excerpt);
            mCustom1 = (TextView) v.findViewById(R.id.txt_custom1);
            mDate = (TextView) v.findViewById(R.id.txt_date_art);
            mCommentsText = (TextView) v.findViewById(R.id.text_comments);
            mCommentsImage = (ImageView) v.findViewById(R.id.image_comments);
            mCommentsAndDateLine = (ViewGroup) v.findViewById(R.id.comments);
            // The date and comments row is taken from R.id.comments when present, otherwise from
            // R.id.commentsLine.
            if (mCommentsAndDateLine == null) {
                // Layouts without R.id.comments use R.id.commentsLine instead.
                mCommentsAndDateLine = (ViewGroup) v.findViewById(R.id.commentsLine);
            }

            if (isRTL) {
                v.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
    }

   private int cropHeight = 0;
    private boolean isDual;
    private boolean isLandscape;
    private int imageWidth;
    /**
     * When true, compact images are cropped from the top instead of the center.
     */
    private final boolean cropFromTheTop;

    private AsyncTask<Void, Void, Void> imagePreloaderTask;
    private Context mContext;
    private boolean showComments;
    private boolean showDates;
    private boolean showCustom;
    private boolean showExcerpt;
    private boolean showExtended;
    private boolean originalSize = false;
    private RequestManager mGlide;
    private DiskCacheStrategy strategy;
    private static final String DATETIME = "datetime";

    private List<PostListItem> mDataset;

    public ListPostsAdapter(Context context, List<PostListItem> myDataset, RequestManager glide) {
        mDataset = myDataset;
        mContext = context;
        mGlide = glide;
        SharedPreferences sp = context.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        showDates = CommonFunctions.getBooleanPreference(sp, "enable_dates", true);
        showComments = CommonFunctions.getBooleanPreference(sp, "show_comments_count", false);
        showCustom = CommonFunctions.getBooleanPreference(sp, "show_custom_field", false);
        showExcerpt = CommonFunctions.getBooleanPreference(sp, "show_excerpts", false);
        showExtended = sp.getString("list_format", "extended").equals("extended");
        // Original-size images are cached as source data only (SOURCE), while the other loads use
        // ALL, which also caches transformed results.
        originalSize = sp.getBoolean("original_size_image_list", false);
        cropFromTheTop = sp.getBoolean("AlignCompactImageTop", false);
        if (originalSize) {
            strategy = DiskCacheStrategy.SOURCE;
        } else {
            strategy = DiskCacheStrategy.ALL;
        }
        configDual();
    }

    /**
     * Two columns come either from the is_dual resource or, failing that, from landscape together
     * with the extended format; compact cards in landscape stay single unless is_dual is set.
     */
    private void configDual() {

        isDual = mContext.getResources().getBoolean(R.bool.is_dual);
        isLandscape = mContext.getResources().getBoolean(R.bool.is_landscape);

        // show dual view only If Landscape and Extended or hard coded
        // as dual
        if (!isDual) {
            isDual = isLandscape && showExtended;
        }
    }

    @NonNull
    @Override
    public ListPostsAdapter.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View v;
        if (!showExtended) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_list_item_compact, parent, false);
        } else {
            // Extended cards register a one-off layout listener that sets imageWidth from the
            // card's measured width once it is above zero.
            final View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_list_item_extended, parent, false);
            v1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (v1.getWidth() > 0) {
                        // The listener removes itself only after writing imageWidth; if the parent
                        // width equals the current imageWidth it stays registered for later
                        // layouts.
                        if (parent.getWidth() != imageWidth) {
                            imageWidth = v1.getWidth() - Utils.dpToPx(mContext, 20);
                            v1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
            v = v1;
        }
        // The RTL preference is read for each new holder, so a change applies to holders created
        // after it.
        boolean isRTL = CommonFunctions.getBooleanPreference(mContext.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE), "rtl_text_enable", false);
        return new ViewHolder(v, isRTL);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Moves the touch feedback hotspot to the touch point, shifted by the view's left
                // and top offsets.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    float x = event.getX() + view.getLeft(), y = event.getY() + view
                            .getTop();
                    holder.itemView.drawableHotspotChanged(x, y);
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        holder.itemView.setPressed(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        holder.itemView.setPressed(false);
                }

                // Returning false leaves the event to the view's own click handling after the
                // pressed state is set.
                return false;
            }
        });
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int measuredWidth = metrics.widthPixels;
        // Example: a 1080 px wide screen where dpToPx returns 60 gives 1020, and 510 per image in
        // dual mode.
        measuredWidth -= Utils.dpToPx(mContext, 20);

        // In dual layout each image takes half of the available width

        if (isDual) {
            imageWidth = measuredWidth / 2;
        } else {
            imageWidth = measuredWidth;
        }

        // Limit item position from oob.
        if (position >= mDataset.size()) position = 0;
        // A position at or past the end falls back to the first item.
        final PostListItem postListItem = mDataset.get(position);

        viewHolder.mTitle.setText(postListItem.title);
        //Collection container
        int containerHeight;
        // Only compact cards get a minimum height, so compact layouts must provide the container
        // view.
        if (!showExtended) {
            if (isDual) {
                containerHeight = (int) mContext.
                        getResources().
                        getDimension(R.dimen.compact_card_height) + Utils.dpToPx(mContext, 15);
                viewHolder.mContainer.setMinimumHeight(containerHeight);
            } else {
                containerHeight = (int) mContext.
                        getResources().
                        getDimension(R.dimen.compact_card_height_half);
                viewHolder.mContainer.setMinimumHeight(containerHeight);
            }
        }

        if (!TextUtils.isEmpty(postListItem.image_url)) {
            viewHolder.mImageArt.setVisibility(View.VISIBLE);

            if (Utils.isTablet(mContext)) {
                cropHeight = (int) (imageWidth / Double.parseDouble(mContext.getResources().
                        getString(R.string.tabletImageRatioDivider)));
            } else {
                cropHeight = mContext.getResources().
                        getInteger(R.integer.imageMaxHeightPhone);
            }
            // Rewrites the stored URL, so later binds of the same item find it absolute and skip
            // this prefixing.
            if (postListItem.image_url.startsWith("/")) {
                postListItem.image_url = SettingsUtils.getRootUrl() + postListItem.image_url;
            }
            // An imageWidth of 0 (no width measured yet) falls through to the compact-style crop
            // even for extended cards.
            if (showExtended && imageWidth > 0) {

                // Missing dimensions are filled with the current column width and the
                // header_img_height value, changing the item in the list.
                if (postListItem.image_width == 0) postListItem.image_width = imageWidth;
                if (postListItem.image_height == 0) {
                    postListItem.image_height = mContext.
                            getResources().
                            getInteger(R.integer.header_img_height);
                }

                final String image_url = postListItem.image_url;
                // Original-size loads keep the ImageView's layout parameters; the cropped branch
                // instead sets them to the column width and a fixed height.
                if (originalSize) {
                    mGlide.load(image_url).
                            dontAnimate().
                            diskCacheStrategy(strategy).
                            into(viewHolder.mImageArt);
                } else {
                    mGlide.load(image_url).
                            dontAnimate().
                            diskCacheStrategy(strategy).
                            centerCrop().
                            into(viewHolder.mImageArt);
                    // The height is a raw integer resource, used directly as pixels.
                    LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(imageWidth,
                            mContext.getResources().
                                    getInteger(R.integer.imageStandardHeightPhone));
                    viewHolder.mImageArt.setLayoutParams(imgParams);
                }
            } else {
	            // Compact view
	            int width = mContext.getResources()
			            .getDimensionPixelSize(R.dimen.compact_card_image_width);
	            int height = mContext.getResources()
			            .getDimensionPixelSize(R.dimen.compact_card_height);
	            // Every compact image is cut to the compact card's image width and height, from
	            // the top or center as configured.
	            CropTransformation.CropType cropType = cropFromTheTop ?
		                                                   CropTransformation.CropType.TOP :
		                                                   CropTransformation.CropType.CENTER;
	            final String image_url = postListItem.image_url;
                mGlide.load(image_url).
                        dontAnimate().
                        diskCacheStrategy(strategy).
                        bitmapTransform(new CropTransformation(mContext,
                                width,
                                height, cropType)).
                        into(viewHolder.mImageArt);
            }
        } else {
            viewHolder.mImageArt.setVisibility(View.GONE);
            // Clearing the drawable stops a recycled holder from showing the previous item's
            // image.
            viewHolder.mImageArt.setImageDrawable(null);
        }

        if (showDates && postListItem.date != null) {
            viewHolder.mDate.setVisibility(View.VISIBLE);
            // A "datetime" date type parses the date with WordpressDate; any other type formats it
            // through Post.setDateString.
            if (SettingsUtils.getDateType().equals(DATETIME)) {
                viewHolder.mDate.setText(WordpressDate.getInstance().parse(postListItem.date));
            } else {
                viewHolder.mDate.setText(Post.setDateString(postListItem.date));
            }
        } else {
            viewHolder.mDate.setVisibility(View.GONE);
        }

        int count = postListItem.comments_count;
        if (count > 0) {
            // The count appears only when it is above zero and the preference allows it; otherwise
            // icon and text are both hidden.
            if (MySharedPreferences.willShowCommentsCount(mContext)) {
                viewHolder.mCommentsText.setText(Integer.toString(count));
                viewHolder.mCommentsImage.setVisibility(View.VISIBLE);
                viewHolder.mCommentsText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mCommentsImage.setVisibility(View.GONE);
                viewHolder.mCommentsText.setVisibility(View.GONE);
            }
        } else {
            viewHolder.mCommentsImage.setVisibility(View.GONE);
            viewHolder.mCommentsText.setVisibility(View.GONE);
        }

        // The row is hidden only when dates are disabled and no count is shown; it depends on the
        // showDates setting, not on whether this post has a date.
        if (!(showDates || (count > 0 && MySharedPreferences.willShowCommentsCount(mContext)))) {
            viewHolder.mCommentsAndDateLine.setVisibility(View.GONE);
        } else {
            viewHolder.mCommentsAndDateLine.setVisibility(View.VISIBLE);
        }

        // Custom text needs the setting on, a non-empty value and a layout that has the view;
        // layouts without it are left untouched.
        if (postListItem.custom1 != null && showCustom && !TextUtils.isEmpty(postListItem.custom1) && viewHolder.mCustom1 != null) {
            viewHolder.mCustom1.setVisibility(View.VISIBLE);
            viewHolder.mCustom1.setText(postListItem.custom1);
        } else if (viewHolder.mCustom1 != null) {
            viewHolder.mCustom1.setVisibility(View.GONE);
        }
        // The excerpt view exists only in some layouts, so both branches check it before use.
        if (showExcerpt && !TextUtils.isEmpty(postListItem.excerpt) && viewHolder.excerpt != null) {
            // Show excerpt.
            viewHolder.excerpt.setText(postListItem.excerpt);
            viewHolder.excerpt.setVisibility(View.VISIBLE);
        } else if (viewHolder.excerpt != null) {
            viewHolder.excerpt.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}

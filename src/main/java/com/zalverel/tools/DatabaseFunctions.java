package com.zalverel.tools;

import android.content.Context;
import android.support.annotation.Nullable;

import com.zalverel.application.BaseApplication;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Category;
import com.zalverel.object.DownloadedPosts;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.object.PostCategory;
import com.zalverel.object.PostListItem;
import com.zalverel.sqlite.CacheTable;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.sqlite.PostOpenCountTable;
import com.zalverel.sqlite.PostsCategoriesTable;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.sqlite.UrlCacheTable;
import com.zalverel.utils.CacheUtils;
import com.zalverel.utils.IntentUtils;
import com.zalverel.utils.SettingsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that open one table, run one read or write and close it again, so no table stays
 * open between calls.
 */
public class DatabaseFunctions {

	/**
	 * A null or empty list returns without opening the table. The search and favorites paths pass
	 * a null slug.
	 */
	public static void storePostInDb(List<Post> posts, String category_slug) {
		if (posts != null) {
			if (posts.size() > 0) {
				PostsTable post_table = new PostsTable(BaseApplication.getContext());
				post_table.open();
				for (Post post : posts) {
					post_table.insertPostWithCheck(post, category_slug);
				}
				post_table.close();
			}
		}
	}

	public static List<Post> getPostsFromDb(String category_id, Integer page) {
		PostsCategoriesTable table = new PostsCategoriesTable(BaseApplication.getContext());
		table.open();
		List<Post> posts = table.getPostsForCategoryId(category_id, page);
		table.close();
		return posts;
	}

	public static void clearPostsFromDb(Context context) {
		PostsTable post_table = new PostsTable(context);
		post_table.open();
		post_table.clearTable();
		post_table.close();
	}

	/**
	 * Runs on a new thread, so the caller returns before the row is written and a read right after
	 * may miss it. Failures are only printed.
	 */
	private static void storeCacheInDb(final int type, final int id, final String post_content) {
		Thread cache_insert_thread = new Thread() {
			@Override
			public void run() {
				try {
					CacheTable cache_table = new CacheTable();
					cache_table.open();
					cache_table.insertItemWithCheck(type, id, post_content);
					cache_table.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		cache_insert_thread.start();
	}

	private static void storeUrlCacheInDb(final String url, final String content) {
		Thread cache_insert_thread = new Thread() {
			@Override
			public void run() {
				try {
					UrlCacheTable cache_table = new UrlCacheTable();
					cache_table.open();
					cache_table.insertItemWithCheck(url, content);
					cache_table.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		cache_insert_thread.start();
	}

	/**
	 * Same pattern as the cache writes: one background thread for each opened post, with failures
	 * only printed.
	 */
	private static void storePostOpenInDb(final int post_id) {
		Thread cache_insert_thread = new Thread() {
			@Override
			public void run() {
				try {
					PostOpenCountTable cache_table = new PostOpenCountTable();
					cache_table.open();
					cache_table.insertItem(post_id);
					cache_table.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		cache_insert_thread.start();
	}

	public static Post getPostFromDB(int id) {
		PostsTable post_table = new PostsTable(BaseApplication.getContext());
		post_table.open();
		Post post = post_table.getPostsById(id);
		post_table.close();

		return post;
	}

	/**
	 * Stored posts are read when offline or on reload. A download happens when online and not
	 * reloading, or on reload when nothing is stored. If the download throws, the returned object
	 * keeps any stored posts and is marked failed.
	 */
	private static DownloadedPosts getPostsByCategory(Context context, String category_slug, Integer page, boolean is_reload) {
		DownloadedPosts dp = new DownloadedPosts();

		if (!CommonFunctions.hasInternet(context) || is_reload) {
			PostsCategoriesTable table = new PostsCategoriesTable(context);
			table.open();
			List<Post> posts = table.getPostsForCategoryId(category_slug, page);
			dp.setPostList(posts);
			table.close();
		}

		if (CommonFunctions.hasInternet(context) && !is_reload
				|| CommonFunctions.hasInternet(context) && dp.getPostList() == null && is_reload) { // try to download posts also if we have nothing saved for given category
			try {
				dp = downloadPostsAndSaveToDb(context, category_slug, page);
				// For a non-empty slug the download step has already stored these posts, so they
				// are written again here.
				storePostInDb(dp.getPostList(), category_slug);
			}
			catch (Exception ex) {
				dp.setFailed(true);
				ex.printStackTrace();
			}
		}
		return dp;
	}

	@Nullable
	public static DownloadedPosts downloadPostsAndSaveToDb(Context context, String category_slug, Integer page) throws IOException {
		// The flag is reset and the stop intent sent even when an API call throws.
		CommonFunctions.downloading = true;
		IntentUtils.sendDownloadingStartIntent(context, category_slug);

		try {
			DownloadedPosts dp = new DownloadedPosts();
			ZalverelAPI api = new ZalverelAPI();

			// Look up the category by its slug
			CategoriesTable cs_table = new CategoriesTable(context);
			cs_table.open();
			// The slug branch calls category.getSlug(), so a non-empty slug needs a matching row in
			// CategoriesTable.
			Category category = cs_table.getCategoryBySlug(category_slug);
			cs_table.close();

			// A null page, or one with nothing stored for the category, always downloads when online,
			// even while the settings cache is still alive.
			if (CommonFunctions.hasInternet(context) && (!CacheUtils.isCacheAliveCall("settings_update_time", 0.5f) || page == null || getPostsFromDb(category_slug, page) == null)) {

				if(category_slug == null || category_slug.isEmpty()) {
					// if endpoint doesn't have slug get all posts without category filtration
					List<Post> posts = api.getAllPosts(context, page);
					dp.setPostList(posts);
				}
				else {
				 	// get posts with category assigned to them
					List<Post> posts = api.getPostsByCategorySlug(category.getSlug(), page);
					dp.setPostList(posts);

					// Assure that all the downloaded posts have the category from that endpoint
					if (posts != null) {
						for (Post post : posts) {
							boolean category_set_correctly = false;

							if(post.list_categories != null) {
								for (PostCategory postCategories : post.list_categories){
									if (postCategories.getSlug() != null) {
										if (postCategories.getSlug().equals(category_slug)) {
											category_set_correctly = true;
											break; // the category is set correctly
										}
									}
								}
							}

							if (!category_set_correctly) { // api didn't give us the correct category so let's just add the category from which it was called
								if (post.list_categories == null) {
									post.list_categories = new ArrayList<PostCategory>();
								}
								// Appending rather than replacing keeps any categories the API did
								// return.
								post.list_categories.add(new PostCategory(category_slug));
							}
						}
					}

					storePostInDb(dp.getPostList(), category_slug); // save posts with category assigned to them
				}
			}
			// otherwise fall back to the posts stored for this category
			else {
				List<Post> posts = getPostsByCategory(context, category_slug, page, true).getPostList();
				dp.setPostList(posts);
			}

			return dp;
		} finally {
			CommonFunctions.downloading = false;
			IntentUtils.sendDownloadingStopIntent(context, category_slug);
		}
	}

	/**
	 * Online always refetches and caches under type 2 and the post id. Offline, or when the site
	 * cannot be reached, returns whatever the cache holds for that key.
	 */
	public static String getPostContent(Context context, Post post) {
		String post_content = null;

		if (CommonFunctions.hasInternet(context)) {
			ZalverelAPI api = new ZalverelAPI();

			// get content
			post_content = api.getPostContent(post);

			// save content
			if (post_content != null) {
				storeCacheInDb(CacheTable.PostType, post.id, post_content);
			}
		}
		if (post_content == null) {
			CacheTable cache_table = new CacheTable();
			cache_table.open();
			post_content = cache_table.getContent(CacheTable.PostType, post.id);
			cache_table.close();
		}

		return post_content;
	}

	/**
	 * Content is fetched by url but cached by page.id under type 1, so offline lookup ignores the
	 * url. Posts use type 2 in the same table. The cache also serves when the site cannot be
	 * reached.
	 */
	public static String getPageContent(Context context, Page page, String url) {
		String page_content = null;

		if (CommonFunctions.hasInternet(context)) {
			ZalverelAPI api = new ZalverelAPI();

			// get content
			page_content = api.getUrlContent(url);

			// save content
			if (page_content != null) {
				storeCacheInDb(CacheTable.PageType, page.id, page_content);
			}
		}
		if (page_content == null) {
			CacheTable cache_table = new CacheTable();
			cache_table.open();
			page_content = cache_table.getContent(CacheTable.PageType, page.id);
			cache_table.close();
		}

		return page_content;
	}

	/**
	 * Cached by the url string, so offline lookup needs exactly the same url. The cache also
	 * serves when the site cannot be reached.
	 */
	public static String getCustomLinkContent(Context context, String url) {
		String link_content = null;

		if (CommonFunctions.hasInternet(context)) {
			ZalverelAPI api = new ZalverelAPI();

			// get content
			link_content = api.getUrlContent(url);

			// save content
			if (link_content != null) {
				storeUrlCacheInDb(url, link_content);
			}
		}
		if (link_content == null) {
			UrlCacheTable cache_table = new UrlCacheTable();
			cache_table.open();
			link_content = cache_table.getContent(url);
			cache_table.close();
		}

		return link_content;
	}

	/**
	 * Returns null when offline or when the request throws IOException.
	 */
	public static List<Post> getPostsBySearch(Context context, String search_term, Integer page) {
		List<Post> posts = null;
		if (CommonFunctions.hasInternet(context)) {
			try {
				ZalverelAPI api = new ZalverelAPI();
				posts = api.getPostsBySearch(search_term, page);
				storePostInDb(posts, null); // save the posts in db separately from the category table
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return posts;
	}

	// Favorites
	public static void addFavoritePost(Context context, Post post, Boolean is_favorite) {
		// is_favorite is the current state: true removes, false adds. It is unboxed, so it must
		// not be null. The post is stored afterwards in either case.
		if (post != null) {
			FavoritesTable table_fav = new FavoritesTable();
			if (is_favorite) { // remove the post from the favorite table
				table_fav.open();
				table_fav.removeFav(post.getId());
				table_fav.close();
			}
			else { // add the post to the favorite table
				table_fav.open();
				table_fav.insertFav(post.getId());
				table_fav.close();
			}

			PostsTable post_table = new PostsTable(context);
			post_table.open();
			post_table.insertPostWithCheck(post, null); // need to add a post because it may not be in PostsTable (it is not necessarily in the posts currently downloaded)
			post_table.close();
		}
	}

	public static boolean isPostInFavorites(int post_id) {
		FavoritesTable table_fav = new FavoritesTable();
		table_fav.open();
		boolean is_post_in_favorites = table_fav.checkIfFavoriteInTable(post_id);
		table_fav.close();
		return is_post_in_favorites;
	}

    /**
     * Returns null when the favorites table returns null.
     */
    public static List<PostListItem> getFavorites(Context context) {
		List<PostListItem> postList = null;
		List<Integer> favorites = null;

		FavoritesTable favTbl = new FavoritesTable();
		favTbl.open();
		favorites = favTbl.getAllFav();

        // Get a list of posts which are in the db
		if (favorites != null) { // there are some favorites
			PostsTable postsTable = new PostsTable(context);
			postsTable.open();
            postList = postsTable.getFavoritePosts(favorites);
			postsTable.close();
		}
		favTbl.close();

      return postList;
    }

	public static boolean isFavoritesAvailable(Context context) {
		List<PostListItem> postList = getFavorites(context);
		return postList != null && postList.size() > 0;
	}

	/**
	 * Each id is followed by a comma. For example, ids 12 and 40 append "12,40,". With no
	 * favorites "-1" is appended.
	 */
	public static String getFavoritesUrl(Context context) {
		StringBuilder favUrl = new StringBuilder();
		favUrl.append(SettingsUtils.getFavoritesUrl());

		List<PostListItem> posts = DatabaseFunctions.getFavorites(context);

		if( posts != null && posts.size() > 0 ) {
			for( PostListItem post: posts ) {
				favUrl.append(post.id);
				favUrl.append(",");
			}
		} else {
			favUrl.append("-1");
		}

		return favUrl.toString();
	}

	public static void addPostOpenCount(Post post) {
		storePostOpenInDb(post.id);
	}

	public static PostOpenCountTable.PostCount getPostOpenCount() {
		PostOpenCountTable cache_table = new PostOpenCountTable();
		cache_table.open();
		PostOpenCountTable.PostCount count = cache_table.getOpenCount();
		cache_table.close();
		return count;
	}
}

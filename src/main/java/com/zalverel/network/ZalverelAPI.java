/*
 * Fetches posts, category menus, pages, comments and the plugin version from a WordPress-style
 * server, and posts new comments to it, returning raw strings or parsed objects. The constructor
 * builds one OkHttpClient that replaces each request's headers with a fresh set built from
 * subscription, authorization and post-read counts. Each request method first calls
 * initializeRetrofit, directly or through getQueryParamsMap, to point the shared retrofit field at
 * its base URL, then creates an adapter from it and executes synchronously. Post lists are parsed
 * with a Gson set up for loose number, date, image and video formats. Most failures are logged to
 * Crashlytics and returned as null, empty or unsuccessful results, while a few methods throw
 * IOException.
 */
package com.zalverel.network;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Comment;
import com.zalverel.object.DateDeserializer;
import com.zalverel.object.DownloadedCategoryPage;
import com.zalverel.object.Image;
import com.zalverel.object.ImageDeserializer;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.object.PostCategory;
import com.zalverel.object.PostsResponseObject;
import com.zalverel.object.Video;
import com.zalverel.object.VideoDeserializer;
import com.zalverel.sqlite.PostOpenCountTable;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tools.AuthorizeFunctions;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.DatabaseFunctions;
import com.zalverel.tools.LoggingInterceptor;
import com.zalverel.utils.SettingsUtils;
import com.vrfitness.android.R;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import okhttp3.Headers;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ZalverelAPI {

    /**
     * Keys read from the server's JSON responses by parseCategoryPage and the permalink and
     * category methods.
     */
    public static class JSON_FIELDS {
        public static String PAGES = "pages";
        public static String CATEGORIES = "categories";
        public static String CHILDREN = "children";
        public static String POSTS = "posts";
        public static String URLS = "urls";
        public static String APP_MENU = "app_menu";
    }

    /**
     * Names of request parameters placed into the maps that each call hands to Retrofit.
     */
    public static class HTTP_PARAMS {
        public static String AUTHOR = "author";
        public static String EMAIL = "email";
        public static String COMMENT = "comment";
        public static String COMMENT_POST_ID = "comment_post_ID";
        public static String POST_ID = "post_id";
        public static String SEARCH = "search";
        public static String OFFSET = "offset";
        public static String CATEGORY = "category";
        public static String CATEGORY_ID = "category_id";
        public static String PLATFORM = "platform";
    }

    private final static String TAG = "ZalverelAPI";

    private static final String USER_AGENT = "User-Agent";

    /**
     * Built once in the constructor and handed to every Retrofit instance, so cookies, timeouts
     * and interceptors are shared by all calls.
     */
    private OkHttpClient httpClient;
    /**
     * Replaced by initializeRetrofit before each request, so it always holds the base URL of the
     * most recent call.
     */
    private Retrofit retrofit;
    /**
     * Used both as Retrofit's converter and directly to parse error bodies in getPostsResult, so
     * both paths read numbers and dates the same way.
     */
    private Gson postsGsonDeserializer;

    public ZalverelAPI() {
        JavaNetCookieJar jncj = new JavaNetCookieJar(CookieHandler.getDefault());
        // Interceptors run in the order they are added, so the header interceptor runs before
        // LoggingInterceptor and the logged request already carries the custom headers. Connect,
        // write and read timeouts are two minutes each.
        httpClient = new OkHttpClient.Builder().connectTimeout(2, TimeUnit.MINUTES).writeTimeout(2, TimeUnit.MINUTES).readTimeout(2, TimeUnit.MINUTES).cookieJar(jncj)
                .addInterceptor((chain) -> {
                    // headers() replaces every header already on the request with the set built
                    // here, and getHeaders runs again for each request, so subscription and
                    // read-count values are read at send time.
                    Request request = chain.request().newBuilder()
                            .headers(getHeaders())
                            .build();
                    return chain.proceed(request);
                }).addInterceptor(new LoggingInterceptor())
                .build();

        // Hierarchy adapters also cover subclasses of Date, ImageStructure and Video. The Integer
        // and Double adapters are registered for those exact boxed types.
        GsonBuilder builder = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateDeserializer())
                .registerTypeHierarchyAdapter(Image.ImageStructure.class, new ImageDeserializer())
                .registerTypeHierarchyAdapter(Video.class, new VideoDeserializer())
                .registerTypeAdapter(Integer.class, new IntegerTypeAdapter()).registerTypeAdapter(Double.class, new DoubleTypeAdapter());
        postsGsonDeserializer = builder.create();
    }

    /**
     * Called once per outgoing request, including a database read of the post-open counts. The
     * subscription flag is always sent as "true" or "false". The subscription id and validation
     * headers are added only when they apply.
     */
    private Headers getHeaders() {
        Headers.Builder builder = new Headers.Builder();
        builder.add(USER_AGENT, "Zalverel").
                add("x-ml-platform", "Android");
        if (AuthorizeFunctions.isSubscribed()) {
            builder.add("x-ml-subscription-id", AuthorizeFunctions.getPurchaseId());
        }

        builder.add("x-ml-is-user-subscribed", String.valueOf(AuthorizeFunctions.isSubscribed()));

        if (AuthorizeFunctions.isAuthorized()) {
            builder.add("x-ml-validation", AuthorizeFunctions.getAuthorizationHeader());
        }

        PostOpenCountTable.PostCount postCount = DatabaseFunctions.getPostOpenCount();
        builder.add("x-ml-posts-read-last-1-day", String.valueOf(postCount.getDay()))
                .add("x-ml-posts-read-last-7-days", String.valueOf(postCount.getWeek()))
                .add("x-ml-posts-read-last-30-days", String.valueOf(postCount.getMonth()));


        return builder.build();
    }


    X509TrustManager x509TrustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    };

    public String getContentType(String streamUrl) {
        String type = null;
        try {
            String parsingUrl;

            if (streamUrl.contains("http")) {
                parsingUrl = streamUrl;
            } else {
                parsingUrl = new URL(SettingsUtils.getRootUrl()).getProtocol() + "://" + streamUrl;
            }

            URL url = new URL(parsingUrl);
            URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // getContentType connects and reads the response headers. Only HTTP connections are
            // explicitly disconnected afterwards.
            type = urlConnection.getContentType();
            if (urlConnection instanceof HttpURLConnection) ((HttpURLConnection) urlConnection).disconnect();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return type;
    }

    /**
     * A null map becomes an empty one. getQueryParamsMap must run before retrofit.create, because
     * it is what sets the base URL. A non-2xx status returns "" rather than throwing.
     */
    public String postDataToWordpress(String url, Map<String, String> parameterMap) throws IOException {

        if (parameterMap == null) {
            parameterMap = new HashMap<>();
        }

        Map<String, String> queryParams = getQueryParamsMap(url);

        Call<ResponseBody> commentRequest = retrofit.create(WordpressPostReqAdapter.class).postDataAndGetRawResponse(
                parameterMap, queryParams);
        return getResponseString(commentRequest);
    }

    /**
     * Same flow as postDataToWordpress but with the adapter's GET-style call. The url's own query
     * goes into queryParams and parameterMap travels separately.
     */
    public String getRawDataFromWordPress(String url, Map<String, String> parameterMap) throws IOException {
        if (parameterMap == null) {
            parameterMap = new HashMap<>();
        }

        Map<String, String> queryParams = getQueryParamsMap(url);


        Call<ResponseBody> pageRequest = retrofit.create(WordpressPostReqAdapter.class).getRawResponse(
                parameterMap, queryParams);

        return getResponseString(pageRequest);
    }

    /**
     * Retrofit gives a null body for non-2xx responses, so those come back as "". string() reads
     * the whole body and closes it.
     */
    private String getResponseString(Call<ResponseBody> pageRequest) throws IOException {
        ResponseBody rawPageBody = pageRequest.execute().body();
        return rawPageBody != null ? rawPageBody.string() : "";
    }

    /**
     * Splits on '&' and then on '='. "a=1&b=2" gives {a=1, b=2}, and "a=1=2" gives a=1. A repeated
     * name keeps its last value, and values are not URL-decoded. A part with no value, such as "a"
     * or "a=", and an empty query string all throw ArrayIndexOutOfBoundsException.
     */
    public static Map<String, String> getQueryMap(String queryString) {
        String[] params = queryString.split("&");
        Map<String, String> map = new HashMap<>();
        for (String param : params) {
            String name = param.split("=")[0];
            String value = param.split("=")[1];
            map.put(name, value);
        }
        return map;
    }

    // Splits the query off the url and points retrofit at the remaining base url
    private Map<String, String> getQueryParamsMap(String url) {
        Map<String, String> queryParams = new HashMap<>();
        if (url.contains("?")) {
            // The query starts after the last '?', but the base is cut at the first one. For
            // "h/p?x=1?y=2", the query map is {y=2} and the base becomes "h/p".
            String query = url.substring(url.lastIndexOf("?") + 1);
            try {
                queryParams = ZalverelAPI.getQueryMap(query);
            } catch (ArrayIndexOutOfBoundsException ex) {
                // A part without '=' lands here. The caller gets no query parameters, and retrofit
                // is still pointed at the base URL below.
            }
            url = url.substring(0, url.indexOf("?"));
        }

        initializeRetrofit(url + "/");
        return queryParams;
    }

    /**
     * Holds getPostFromUrlRetrofit's output. result keeps the whole parsed response, so fields
     * beyond posts stay reachable.
     */
    public static class permalinkResponse {
        public String type;
        public String title;
        public List<Post> posts;
        public int ID;
        public JSONObject result;
    }


    /**
     * Fetches through getPostsForPermalinkRetrofit, builds a Post from each entry of the "posts"
     * array, and saves every post with insertPostWithCheck. Returns null when the request fails or
     * the response has no "posts" array. An empty array returns a link with an empty list, null
     * type and title, and ID 0, and the database is not opened.
     */
    public permalinkResponse getPostFromUrlRetrofit(String url, boolean appendPermalink, int offset) {

        permalinkResponse link = new permalinkResponse();
        List<Post> postList = new ArrayList<>();
        PermalinkResult permalinkReqResult = getPostsForPermalinkRetrofit(url, appendPermalink, offset);
        if (permalinkReqResult.isSuccess()) {
            String jsResponse = permalinkReqResult.getBody();
            try {
                JSONObject jsn = new JSONObject(jsResponse);
                JSONArray jsonArray = jsn.getJSONArray(ZalverelAPI.JSON_FIELDS.POSTS);
                for (int i = 0; i < jsonArray.length(); i++) {
                    Post post = new Post(jsonArray.getJSONObject(i));
                    postList.add(post);
                    // These fields are recomputed on every pass, so their final values depend on
                    // the total count. One post gives that post's id, type and title. Two or more
                    // give "category" with the id and name of the first post's first category, or
                    // ID 0 and no title when the first post has no category.
                    List<PostCategory> first = postList.get(0).list_categories;
                    PostCategory category = first != null && !first.isEmpty() ? first.get(0) : null;
                    link.ID = postList.size() > 1 ? (category != null ? category.category_id : 0) : post.id;
                    link.type = postList.size() > 1 ? "category" : post.type;
                    link.title = postList.size() > 1 ? (category != null ? category.name : null) : post.title;
                }
                link.result = jsn;
                link.posts = postList;

                if (link.posts.size() > 0) {
                    // The table is opened once for the whole batch and closed after the last
                    // insert.
                    PostsTable dbManager = new PostsTable(BaseApplication.getContext());
                    dbManager.open();
                    for (int i = 0; i < link.posts.size(); i++) {
                        dbManager.insertPostWithCheck(link.posts.get(i), null);
                    }
                    dbManager.close();
                }

                return link;
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        } else {
            Crashlytics.logException(new Exception("Post from url could not be retrieved + " + url));
        }

        return null;
    }

    @Nullable
    public List<Post> getAllPosts(Context context, Integer offset) throws IOException {
        Map<String, String> paramsMap = getDefaultParamsHashMap();

        if (CommonFunctions.isCategoryFilterSet(context))
            paramsMap.put("categories", context.getResources().getString(R.string.category_filter));

        if (offset != null) {
            paramsMap.put(HTTP_PARAMS.OFFSET, offset.toString());
        }
        return getPostsResult(paramsMap).getPosts();

    }

    //region get category content from WordPress
    public CategoryPage getCategory(Context context, int cat_id, CategoryPage categoryPage) throws IOException {
        String url = SettingsUtils.getPostsUrl() + "?zalverel=true";
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put(HTTP_PARAMS.CATEGORY_ID, "" + cat_id);
        paramsMap.put(HTTP_PARAMS.PLATFORM, "android");
        paramsMap.put("allow_lazy", "false");

        String result = getRawDataFromWordPress(url, paramsMap);

        DownloadedCategoryPage downloadedCategoryPage = new DownloadedCategoryPage(categoryPage);
        try {
            JSONObject jsn = new JSONObject(result);
            String category = jsn.getJSONArray(JSON_FIELDS.POSTS).get(0).toString();
            parseCategoryPage(context, category, downloadedCategoryPage);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return categoryPage;
    }

    /**
     * Same parsing as the other getCategory, but on a response string the caller already has, so
     * no request is made.
     */
    public CategoryPage getCategory(Context context, String callbackWithReturned, CategoryPage categoryPage) {
        try {
            JSONObject jsn = new JSONObject(callbackWithReturned);
            DownloadedCategoryPage downloadedCategoryPage = new DownloadedCategoryPage(categoryPage);
            parseCategoryPage(context, jsn.getJSONArray(JSON_FIELDS.POSTS).get(0).toString(), downloadedCategoryPage);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return categoryPage;
    }


    @NonNull
    public DownloadedCategoryPage getAllCategoriesPages(Context context, CategoryPage categoryPage) throws IOException {
        String url = SettingsUtils.getCategoriesUrl();


        DownloadedCategoryPage downloadedCategoryPage = new DownloadedCategoryPage(categoryPage);
        String rawDataFromWordPress = getRawDataFromWordPress(url, null);
        parseCategoryPage(context, rawDataFromWordPress, downloadedCategoryPage);

        return downloadedCategoryPage;
    }

    /**
     * Fills the wrapper's category, page and URL lists from one JSON object. "categories" and
     * "pages" are required, so a missing one raises JSONException, marks the page failed and skips
     * the sections after it. "urls" is optional. A single bad entry marks failed, but the loop
     * goes on with the next. A null result returns without marking failure.
     */
    private void parseCategoryPage(Context context, String result, DownloadedCategoryPage downloadedCategoryPage) {
        if (result == null) return;

        try {
            JSONObject jsn = new JSONObject(result);
            JSONArray catArray = jsn.getJSONArray(JSON_FIELDS.CATEGORIES);
            for (int i = 0; i < catArray.length(); i++) {
                Category oneCat = null;
                try {
                    oneCat = new Category(catArray.getJSONObject(i));
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    downloadedCategoryPage.setFailed(true);
                }

                // Only categories that pass the configured filter are kept, each tagged as a menu
                // item.
                if (oneCat != null && CommonFunctions.isCategoryInFilter(context, oneCat)) {
                    oneCat.setList_type(Category.CATEGORY_FIELDS.LIST_TYPE_MENU);
                    downloadedCategoryPage.getCategoryPage().getList_categories().add(oneCat);
                }
            }

            // Pages
            JSONArray pagesArray = jsn.getJSONArray(JSON_FIELDS.PAGES);
            for (int i = 0; i < pagesArray.length(); i++) {
                Page onePage = null;
                try {
                    onePage = new Page(pagesArray.getJSONObject(i));
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    downloadedCategoryPage.setFailed(true);
                }
                // Pages whose title is null, empty or the literal text "null" are dropped.
                if (onePage != null && onePage.getTitle() != null && !onePage.getTitle().equals("") && !onePage.getTitle().equals("null")) {
                    onePage.setList_type(Page.POST_FIELDS.LIST_TYPE_MENU);
                    downloadedCategoryPage.getCategoryPage().getList_pages().add(onePage);
                }
            }

            //Urls
            JSONArray urlArray = jsn.optJSONArray(JSON_FIELDS.URLS);
            if (urlArray != null) {
                for (int i = 0; i < urlArray.length(); i++) {
                    com.zalverel.object.URL oneUrl = null;
                    try {
                        oneUrl = new com.zalverel.object.URL(urlArray.getJSONObject(i));
                    } catch (JSONException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        downloadedCategoryPage.setFailed(true);
                    }
                    if (oneUrl != null) downloadedCategoryPage.getCategoryPage().getList_urls().add(oneUrl);
                }
            }


        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            downloadedCategoryPage.setFailed(true);
        } catch (NullPointerException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            downloadedCategoryPage.setFailed(true);
        }

    }
    //endregion

    //region get posts from WordPress by category slug


    @NonNull
    public List<Post> getPostsByCategorySlug(String categorySlug, Integer offset) throws IOException {
        Map<String, String> paramsMap = getDefaultParamsHashMap();
        if (offset != null) {
            paramsMap.put(HTTP_PARAMS.OFFSET, offset.toString());
        } else {
            paramsMap.put(HTTP_PARAMS.OFFSET, "0");
        }
        boolean isAllposts = true;
        if (categorySlug != null && !categorySlug.equals("allposts")) {
            isAllposts = false;
            paramsMap.put(HTTP_PARAMS.CATEGORY, categorySlug);
        }

        Context context = BaseApplication.getContext();

        if (isAllposts && CommonFunctions.isCategoryFilterSet(context))
            paramsMap.put("categories", BaseApplication.getContext().getResources().getString(R.string.category_filter));

        return getPostsResult(paramsMap).getPosts();
    }

    @NonNull
    private Map<String, String> getDefaultParamsHashMap() {
        Map<String, String> paramsMap = new LinkedHashMap<>();
        paramsMap.put(HTTP_PARAMS.PLATFORM, "android");
        paramsMap.put("allow_lazy", "true");
        paramsMap.put("zalverel", "true");
        paramsMap.put("image_format", "2");
        paramsMap.put("app_version", "2.0");
        return paramsMap;
    }
    //endregion

    //region get posts from WordPress by search
    @NonNull
    public List<Post> getPostsBySearch(String searchText, Integer offset) throws IOException {
        Map<String, String> paramsMap = getDefaultParamsHashMap();
        if (offset != null) {
            paramsMap.put(HTTP_PARAMS.OFFSET, offset.toString());
        }
        paramsMap.put(HTTP_PARAMS.SEARCH, searchText);

        return getPostsResult(paramsMap).getPosts();

    }
    //endregion

    @Nullable
    private GetPostsResult getPostsResult(Map<String, String> paramsMap) throws IOException {
        Context context = BaseApplication.getContext();
        SettingsUtils.getSettingsPreference(context);

        long start1 = System.nanoTime();
        try {

            initializeRetrofit(SettingsUtils.getPluginsUrl() + "/");

            long start = System.nanoTime();
            Call<PostsResponseObject> postsRequest = retrofit.create(WordpressGETRequestsAdapter.class).postsList(
                    paramsMap
            );
            long creationTimming = System.nanoTime();
            long execTimesB = System.nanoTime();

            retrofit2.Response<PostsResponseObject> execute = postsRequest.execute();
            long execTimesE = System.nanoTime();

            long finish = System.nanoTime();
            if (execute == null) {
                return new GetPostsResult(false, null);
            }

            PostsResponseObject postList = execute.body();
            if (postList != null) {
                long finish1 = System.nanoTime();
                return new GetPostsResult(true, postList.postList);
            } else {
                // An error response may still carry a posts payload
                ResponseBody erorrBody = execute.errorBody();
                if (erorrBody != null) {
                    String errorString = erorrBody.string();
                    long execFinish1 = System.nanoTime();
                    // An empty error body makes fromJson return null, so reading postList throws
                    // NullPointerException, which the catch below turns into IOException.
                    Post[] posts = postsGsonDeserializer.fromJson(errorString, PostsResponseObject.class).postList;
                    long deseralisationFinishTime = System.nanoTime();

                    return new GetPostsResult(true, posts);
                }

            }
            return new GetPostsResult(false, null);
        } catch (Exception e) {
            // The class checks use exact equality, so subclasses of either exception fall through
            // to the IOException path.
            if (e.getClass() == JsonSyntaxException.class && e.getCause() != null && e.getCause().getClass() == NumberFormatException.class) {
                return new GetPostsResult(true, null);
            }

            Crashlytics.logException(e);
            e.printStackTrace();
            throw new IOException();
        }
    }

    /**
     * With appendPermalink the whole link is sent as "permalink". Without it, the link's own query
     * parameters are copied in last and override same-named entries. For example, "...?offset=5"
     * replaces a computed offset of 20. Uri.getQueryParameter takes the first value of a repeated
     * name. Failures and exceptions come back as an unsuccessful result, never as a throw.
     */
    public PermalinkResult getPostsForPermalinkRetrofit(String link, boolean appendPermalink, int offset) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put(HTTP_PARAMS.PLATFORM, "android");
        if (appendPermalink) {
            paramsMap.put("permalink", link);
        }
        paramsMap.put("allow_lazy", "false");

        // Zero and negative offsets are left out.
        if (offset > 0) {
            paramsMap.put("offset", String.valueOf(offset));
        }

        if (!appendPermalink) {
            Uri uri = Uri.parse(link);
            Set<String> params = uri.getQueryParameterNames();
            for (String param : params) {
                paramsMap.put(param, uri.getQueryParameter(param));
            }
        }

        try {

            initializeRetrofit(SettingsUtils.getPluginsUrl() + "/");

            Call<ResponseBody> postsRequest = retrofit.create(WordpressGETRequestsAdapter.class).postsListRaw(paramsMap);


            retrofit2.Response<ResponseBody> execute = postsRequest.execute();
            if (!execute.isSuccessful()) {
                return new PermalinkResult(false, null);
            }

            String jsResponse = execute.body().string();
            return new PermalinkResult(true, jsResponse);

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return new PermalinkResult(false, null);
        }
    }


    /**
     * Requests by post_id and then scans the returned list for that exact id. For example, if
     * posts 10 and 12 come back for postId 12, the second one is returned. A failed request or an
     * IOException gives (false, null). A successful request with no match or no list gives (true,
     * null).
     */
    public GetPostResult getPostResult(int postId) {
        Map<String, String> paramsMap = getDefaultParamsHashMap();
        paramsMap.put(HTTP_PARAMS.POST_ID, Integer.toString(postId));

        GetPostsResult getPostsResult = null;
        try {
            getPostsResult = getPostsResult(paramsMap);
        } catch (IOException e) {
            e.printStackTrace();
        }


        // The null check covers the IOException case, where getPostsResult stays unassigned.
        if (getPostsResult == null || !getPostsResult.isSuccess()) {
            return new GetPostResult(false, null);
        }

        List<Post> posts = getPostsResult.getPosts();
        if (posts != null) {
            for (Post post : posts) {
                if (post.id == postId) {
                    return new GetPostResult(true, post);
                }
            }
        }


        return new GetPostResult(true, null);

    }


    //region get posts content



    public String getPostContent(Post post) {
        // getQueryParamsMap splits this query off again, so post_id, fullcontent and zalverel
        // travel as query parameters against the full-article base URL.
        String URLstring = SettingsUtils.getFullArticleUrl() + "?post_id=" + post.id + "&fullcontent=true&zalverel=true";
        // Gives null when the request throws, and "" for a non-2xx status.
        return getUrlContent(URLstring);
    }

    @Nullable
    public String getUrlContent(String url) {
        String result = null;


        try {
            result = getRawDataFromWordPress(url, null);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }


    public String getPluginVersion(String pluginUrl) {
        String versionResult = null;

        String url = pluginUrl + "/version";
        String result = ZalverelAPI.this.getUrlContent(url);

        if (result != null) {
            try {
                JSONObject jsn = new JSONObject(result);
                versionResult = jsn.getString("version");
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

        return versionResult;
    }
    //endregion

    //region get comments
    public String getCommentsByPost(int post_id) {
        String result = "";
        // The id is appended raw, so the comments URL must end where the id belongs, inside a
        // query that already has '?'. Otherwise the "&zalverel=true" part stays in the base path.
        String url = SettingsUtils.getCommentsUrl() + post_id + "&zalverel=true";

        try {
            // A failed request leaves result as "", so "" stands for both an error and an empty
            // reply.
            result = getRawDataFromWordPress(url, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    //endregion

    //region add comment
    public List<Post> addComment(Comment comment) throws IOException {
        // The "?zalverel=true" suffix is split off by getQueryParamsMap and sent as a query
        // parameter. getPost() and getAuthor() must be non-null, or the method throws before any
        // request is made. The server's reply is discarded.
        String url = SettingsUtils.getAddCommentUrl() + "?zalverel=true";
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put(HTTP_PARAMS.COMMENT_POST_ID, Integer.toString(comment.getPost().getId()));
        paramsMap.put(HTTP_PARAMS.AUTHOR, comment.getAuthor().getName());
        paramsMap.put(HTTP_PARAMS.EMAIL, comment.getAuthor().getEmail());
        paramsMap.put(HTTP_PARAMS.COMMENT, comment.getContent());

        try {
            postDataToWordpress(url, paramsMap);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        // Returns null once the comment was sent; a network failure throws IOException.
        return null;
    }
    //endregion

    private void initializeRetrofit(String baseUrl) {
        // A new Retrofit instance is built per call but reuses httpClient, so pooled connections,
        // cookies and interceptors carry over between base URLs.
        retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(httpClient).addConverterFactory(GsonConverterFactory.create(postsGsonDeserializer)).build();
    }

    // Reads integers sent as strings; an empty string becomes 0
    public class IntegerTypeAdapter extends TypeAdapter<Number> {

        @Override
        public void write(JsonWriter out, Number value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.value(value);
        }

        @Override
        public Number read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            try {
                String fuckedFormat = in.nextString();
                if ("".equals(fuckedFormat)) {
                    return 0;
                }
                return Integer.parseInt(fuckedFormat);
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }
    }

    // Reads doubles sent as strings; an empty string becomes 0
    public class DoubleTypeAdapter extends TypeAdapter<Double> {

        @Override
        public void write(JsonWriter out, Double value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.value(value);
        }

        @Override
        public Double read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            try {
                String fuckedFormat = in.nextString();
                if ("".equals(fuckedFormat)) {
                    return 0d;
                }
                return Double.parseDouble(fuckedFormat);
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }
    }
}

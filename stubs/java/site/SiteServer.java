// Stand-in for the site's plugin API (/ml-api/v2, /ml-api/v1/menu, wp-comments-post.php) and the few site pages
// the app links to: a small HTTPS server on localhost whose answers are computed from the data folder stubs/site/.
package site;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {

    private static final String P = "/ml-api/v2";
    private static final int PAGE_SIZE = 10;
    private static final String[] IMAGE_SIZES = {"full", "medium_large", "medium", "big_thumb", "thumbnail"};
    private static final Pattern NUMBER = Pattern.compile("^-?\\d{1,9}");

    private final File dataDir;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final String root;
    private final Gson gson = new Gson();
    private final JsonObject settings;
    private final JsonArray posts, pages, categories, users, urls;
    /** The data folder's comments, then the ones posted since the start. */
    private final List<JsonObject> comments = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger lastCommentId = new AtomicInteger();
    /** Login tokens handed out in x-ml-validation, with their user. */
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The headers of each request received, in order (read by tests). */
    public final List<Headers> received = Collections.synchronizedList(new ArrayList<>());

    private SiteServer(File dataDir, int port) throws Exception {
        this.dataDir = dataDir;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        char[] password = System.getProperty("site.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("site.keystore", "target/site.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        root = "https://localhost:" + server.getAddress().getPort();

        settings = read("settings.json").getAsJsonObject();
        posts = read("posts.json").getAsJsonArray();
        pages = read("pages.json").getAsJsonArray();
        categories = read("categories.json").getAsJsonArray();
        users = read("users.json").getAsJsonArray();
        urls = read("urls.json").getAsJsonArray();
        for (JsonElement comment : read("comments.json").getAsJsonArray()) {
            comments.add(comment.getAsJsonObject());
            lastCommentId.set(Math.max(lastCommentId.get(), comment.getAsJsonObject().get("id").getAsInt()));
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts the site on https://localhost:port. */
    public static SiteServer start(File dataDir, int port) throws Exception {
        SiteServer site = new SiteServer(dataDir, port);
        site.server.start();
        return site;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** A data file, with each "{root}" in it replaced by this server's root. */
    private JsonElement read(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        return gson.fromJson(text.replace("{root}", root), JsonElement.class);
    }

    private void handle(HttpExchange ex) throws IOException {
        received.add(ex.getRequestHeaders());
        try {
            // Taken from the request line as is: a path starting with "//" would otherwise be read as a host.
            String target = ex.getRequestURI().toString();
            int query = target.indexOf('?');
            String path = decode(query < 0 ? target : target.substring(0, query)).replaceAll("/+", "/");
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, String> q = parseQuery(query < 0 ? null : target.substring(query + 1));
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(parseQuery(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            route(ex, path, q);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        switch (path) {
            case "":
                if (has(q, "p")) sendPost(ex, num(q.get("p")));
                else if (has(q, "page_id")) sendPage(ex, num(q.get("page_id")));
                else sendList(ex, q, str(settings, "app_name"), path);
                return;
            case P + "/config":
                sendJson(ex, 200, settings);
                return;
            case P + "/version":
                JsonObject version = new JsonObject();
                version.addProperty("version", str(settings, "version"));
                sendJson(ex, 200, version);
                return;
            case "/ml-api/v1/menu":
                sendJson(ex, 200, menu());
                return;
            case P + "/posts":
                JsonObject answer = new JsonObject();
                JsonArray list = new JsonArray();
                for (JsonObject post : onePage(find(q), q)) list.add(post);
                answer.add("posts", list);
                sendJson(ex, 200, answer);
                return;
            case P + "/list":
                sendList(ex, q, listTitle(q), path);
                return;
            case P + "/post":
                sendPost(ex, num(q.get("post_id")));
                return;
            case P + "/page":
                sendPage(ex, num(has(q, "page_ID") ? q.get("page_ID") : q.get("page_id")));
                return;
            case P + "/comments":
                sendComments(ex, num(q.get("post_id")), null);
                return;
            case P + "/comments/disqus":
                sendComments(ex, num(q.get("post_id")), q.getOrDefault("shortname", ""));
                return;
            case P + "/auth":
                login(ex, q);
                return;
            case "/wp-comments-post.php":
                addComment(ex, q);
                return;
        }
        if (path.startsWith("/category/")) {
            JsonObject category = category(path.substring("/category/".length()).split("/")[0]);
            if (category != null) {
                q.put("category", str(category, "slug"));
                sendList(ex, q, str(category, "name"), path);
                return;
            }
        } else if ((path.startsWith("/images/") || path.startsWith("/files/")) && !path.contains("..")) {
            File file = new File(dataDir, path.substring(1));
            if (file.isFile()) {
                send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                return;
            }
        } else {
            JsonObject page = pageByPath(path);
            if (page != null) {
                sendPage(ex, page.get("id").getAsInt());
                return;
            }
        }
        notFound(ex);
    }

    // ---- posts ----

    /** Every post the filters of q let through (or the permalink's target), sticky first, then newest first. */
    private List<JsonObject> find(Map<String, String> q) {
        List<JsonObject> found = new ArrayList<>();
        if (q.containsKey("permalink")) {
            found.addAll(byPermalink(q.get("permalink")));
        } else {
            for (JsonElement post : posts) {
                if (matches(post.getAsJsonObject(), q)) found.add(asPost(post.getAsJsonObject(), "post"));
            }
        }
        found.sort(Comparator.comparing((JsonObject post) -> !post.get("sticky").getAsBoolean())
                .thenComparing(post -> str(post, "date"), Comparator.reverseOrder()));
        return found;
    }

    private List<JsonObject> onePage(List<JsonObject> found, Map<String, String> q) {
        int offset = Math.min(Math.max(num(q.get("offset")), 0), found.size());
        return found.subList(offset, Math.min(offset + PAGE_SIZE, found.size()));
    }

    private boolean matches(JsonObject post, Map<String, String> q) {
        int id = post.get("id").getAsInt();
        if (has(q, "post_id") && id != num(q.get("post_id"))) return false;
        if (has(q, "post_ids") && !Arrays.asList(q.get("post_ids").split(",")).contains(String.valueOf(id))) return false;
        if (has(q, "category") && !inCategory(post, q.get("category"))) return false;
        if (has(q, "categories")) {
            boolean any = false;
            for (String key : q.get("categories").split(",")) any |= inCategory(post, key.trim());
            if (!any) return false;
        }
        if ("category".equals(q.get("taxonomy")) && has(q, "term_id") && !inCategory(post, q.get("term_id"))) return false;
        if (has(q, "search")) {
            String text = (str(post, "title") + " " + str(post, "excerpt") + " " + str(post, "content").replaceAll("<[^>]*>", " "));
            return text.toLowerCase().contains(q.get("search").trim().toLowerCase());
        }
        return true;
    }

    /** True when one of the post's categories has the id or slug key. */
    private boolean inCategory(JsonObject post, String key) {
        for (JsonElement id : post.getAsJsonArray("categories")) {
            JsonObject category = category(id.getAsString());
            if (category != null && (id.getAsString().equals(key) || str(category, "slug").equalsIgnoreCase(key))) return true;
        }
        return false;
    }

    /** A post URL gives that post, a page URL the page as a post, a category URL its posts; others nothing. */
    private List<JsonObject> byPermalink(String url) {
        List<JsonObject> found = new ArrayList<>();
        URI uri;
        try {
            uri = new URI(url.trim().replace(" ", "%20"));
        } catch (Exception e) {
            return found;
        }
        if (!url.trim().startsWith(root)) return found;
        Map<String, String> q = parseQuery(uri.getRawQuery());
        String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+", "/").replaceAll("/$", "");
        JsonObject page = has(q, "page_id") ? byId(pages, num(q.get("page_id"))) : pageByPath(path);
        if (page != null && membersOnly(page)) page = null;
        if (has(q, "p")) {
            JsonObject post = byId(posts, num(q.get("p")));
            if (post != null) found.add(asPost(post, "post"));
        } else if (page != null) {
            found.add(asPost(page, "page"));
        } else if (path.startsWith("/category/")) {
            JsonObject category = category(path.substring("/category/".length()).split("/")[0]);
            if (category != null) {
                for (JsonElement post : posts) {
                    if (inCategory(post.getAsJsonObject(), str(category, "slug"))) found.add(asPost(post.getAsJsonObject(), "post"));
                }
            }
        }
        return found;
    }

    /** A post or page of the data folder in the answers' post form; fields that pages lack come out empty. */
    private JsonObject asPost(JsonObject data, String type) {
        int id = data.get("id").getAsInt();
        JsonObject post = new JsonObject();
        post.addProperty("id", id);
        post.addProperty("type", type);
        post.addProperty("title", str(data, "title"));
        post.addProperty("url", root + ("post".equals(type) ? "/?p=" : "/?page_id=") + id);
        post.addProperty("content", str(data, "content"));
        post.addProperty("author", str(data, "author"));
        post.addProperty("date", str(data, "date"));
        post.addProperty("comments_count", "post".equals(type) ? commentsOf(id).size() : 0);
        post.addProperty("custom1", str(data, "custom1"));
        post.addProperty("excerpt", str(data, "excerpt"));
        post.addProperty("sticky", data.has("sticky") && data.get("sticky").getAsBoolean());
        post.addProperty("lazy", false);
        JsonArray list = new JsonArray();
        if (data.has("categories")) {
            for (JsonElement categoryId : data.getAsJsonArray("categories")) {
                JsonObject category = category(categoryId.getAsString());
                JsonObject item = new JsonObject();
                item.addProperty("id", category.get("id").getAsInt());
                item.addProperty("name", str(category, "name"));
                item.addProperty("slug", str(category, "slug"));
                list.add(item);
            }
        }
        post.add("categories", list);
        JsonArray images = new JsonArray();
        if (!str(data, "image").isEmpty()) images.add(image(str(data, "image")));
        post.add("images", images);
        post.add("videos", new JsonArray());
        return post;
    }

    /** Every size of an image is the file itself, with the width and height read from its PNG header. */
    private JsonObject image(String path) {
        int width = 0, height = 0;
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(dataDir, path)))) {
            in.skipBytes(16);
            width = in.readInt();
            height = in.readInt();
        } catch (IOException ignored) {
        }
        JsonObject image = new JsonObject();
        for (String name : IMAGE_SIZES) {
            JsonObject size = new JsonObject();
            size.addProperty("url", root + path);
            size.addProperty("width", width);
            size.addProperty("height", height);
            image.add(name, size);
        }
        return image;
    }

    // ---- menu, pages, categories ----

    private JsonObject menu() {
        JsonObject menu = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonElement element : categories) {
            JsonObject category = element.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("id", category.get("id").getAsInt());
            item.addProperty("name", str(category, "name"));
            item.addProperty("slug", str(category, "slug"));
            item.addProperty("image_url", str(category, "image").isEmpty() ? "" : root + str(category, "image"));
            list.add(item);
        }
        menu.add("categories", list);
        menu.add("pages", pageMenu(0));
        JsonArray links = new JsonArray();
        for (JsonElement url : urls) links.add(url);
        menu.add("urls", links);
        return menu;
    }

    /** The pages under parent, each with its own children. */
    private JsonArray pageMenu(int parent) {
        JsonArray list = new JsonArray();
        for (JsonElement element : pages) {
            JsonObject page = element.getAsJsonObject();
            if (page.get("parent").getAsInt() != parent || membersOnly(page)) continue;
            int id = page.get("id").getAsInt();
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("title", str(page, "title"));
            item.addProperty("link", root + "/?page_id=" + id);
            item.addProperty("ml_link", root + P + "/page/?page_ID=" + id);
            item.addProperty("image_url", "");
            item.add("children", pageMenu(id));
            list.add(item);
        }
        return list;
    }

    /** A page that the site lists nowhere and shows to logged-in users only. */
    private static boolean membersOnly(JsonObject page) {
        return page.has("members_only") && page.get("members_only").getAsBoolean();
    }

    /** The page whose slug path (parents' slugs first) is path, e.g. "/coaches/anna-berg". */
    private JsonObject pageByPath(String path) {
        for (JsonElement element : pages) {
            if (path.equals(slugPath(element.getAsJsonObject()))) return element.getAsJsonObject();
        }
        return null;
    }

    private String slugPath(JsonObject page) {
        JsonObject parent = byId(pages, page.get("parent").getAsInt());
        return (parent == null ? "" : slugPath(parent)) + "/" + str(page, "slug");
    }

    /** The category with this id or slug. */
    private JsonObject category(String key) {
        for (JsonElement element : categories) {
            JsonObject category = element.getAsJsonObject();
            if (category.get("id").getAsString().equals(key) || str(category, "slug").equalsIgnoreCase(key)) return category;
        }
        return null;
    }

    private static JsonObject byId(JsonArray array, int id) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) return element.getAsJsonObject();
        }
        return null;
    }

    // ---- HTML answers ----

    private String listTitle(Map<String, String> q) {
        if (has(q, "search")) return "Search: " + q.get("search");
        if (has(q, "post_ids")) return "Favorites";
        String key = has(q, "category") ? q.get("category") : has(q, "term_id") ? q.get("term_id") : null;
        JsonObject category = key == null ? null : category(key);
        return category != null ? str(category, "name") : "Latest posts";
    }

    /** One page of the posts that q selects, each opening natively in the app, with a link to the next page. */
    private void sendList(HttpExchange ex, Map<String, String> q, String title, String path) throws IOException {
        List<JsonObject> found = find(q);
        StringBuilder body = new StringBuilder("<h1>").append(esc(title)).append("</h1>");
        for (JsonObject post : onePage(found, q)) {
            String id = post.get("id").getAsString();
            body.append("<a class=\"item\" href=\"").append(esc(str(post, "url"))).append('"');
            if ("post".equals(str(post, "type"))) {
                body.append(" onclick=\"if (window.nativeFunctions) { nativeFunctions.handlePost('").append(id).append("'); return false; }\"");
            }
            body.append('>');
            JsonArray images = post.getAsJsonArray("images");
            if (images.size() > 0) {
                body.append("<img src=\"").append(esc(images.get(0).getAsJsonObject().getAsJsonObject("thumbnail").get("url").getAsString())).append("\" alt=\"\">");
            }
            body.append("<h3>").append(esc(str(post, "title"))).append("</h3><small>").append(esc(shortDate(str(post, "date"))))
                    .append(" · ").append(post.get("comments_count").getAsInt()).append(" comments</small><p>")
                    .append(esc(str(post, "excerpt"))).append("</p></a>");
        }
        if (found.isEmpty()) body.append("<p>No posts found.</p>");
        int next = Math.max(num(q.get("offset")), 0) + PAGE_SIZE;
        if (next < found.size()) {
            Map<String, String> nextQuery = new LinkedHashMap<>(q);
            nextQuery.put("offset", String.valueOf(next));
            if (path.startsWith("/category/")) nextQuery.remove("category");
            StringBuilder url = new StringBuilder(root).append(path).append("/?");
            for (Map.Entry<String, String> entry : nextQuery.entrySet()) {
                url.append(encode(entry.getKey())).append('=').append(encode(entry.getValue())).append('&');
            }
            body.append("<p><a class=\"more\" href=\"").append(esc(url.substring(0, url.length() - 1))).append("\">Older posts</a></p>");
        }
        sendHtml(ex, 200, title, body.toString());
    }

    private void sendPost(HttpExchange ex, int id) throws IOException {
        JsonObject data = byId(posts, id);
        if (data == null) {
            notFound(ex);
            return;
        }
        JsonObject post = asPost(data, "post");
        StringBuilder body = new StringBuilder("<article><h1>").append(esc(str(post, "title"))).append("</h1><p class=\"meta\">By ")
                .append(esc(str(post, "author"))).append(" · ").append(esc(shortDate(str(post, "date"))));
        for (JsonElement category : post.getAsJsonArray("categories")) {
            String slug = str(category.getAsJsonObject(), "slug");
            body.append(" · <a href=\"").append(root).append("/category/").append(esc(slug)).append("/\">")
                    .append(esc(str(category.getAsJsonObject(), "name"))).append("</a>");
        }
        body.append("</p>");
        JsonArray images = post.getAsJsonArray("images");
        if (images.size() > 0) {
            body.append("<img src=\"").append(esc(images.get(0).getAsJsonObject().getAsJsonObject("full").get("url").getAsString())).append("\" alt=\"\">");
        }
        body.append(str(post, "content")).append("<p><a href=\"").append(root).append(P).append("/comments/?post_id=").append(id).append("\">")
                .append(post.get("comments_count").getAsInt()).append(" comments</a></p></article>");
        sendHtml(ex, 200, str(post, "title"), body.toString());
    }

    /** A page; one for members only answers 401 with a JSON message unless x-ml-validation holds a token this server gave out. */
    private void sendPage(HttpExchange ex, int id) throws IOException {
        JsonObject page = byId(pages, id);
        if (page == null) {
            notFound(ex);
            return;
        }
        StringBuilder body = new StringBuilder("<h1>").append(esc(str(page, "title"))).append("</h1>");
        if (membersOnly(page)) {
            String token = ex.getRequestHeaders().getFirst("x-ml-validation");
            JsonObject user = token == null ? null : tokens.get(token);
            if (user == null) {
                JsonObject answer = new JsonObject();
                answer.addProperty("message", "Please log in to read this page");
                sendJson(ex, 401, answer);
                return;
            }
            body.append("<p>Hello, ").append(esc(str(user, "display_name"))).append(".</p>");
        }
        body.append(str(page, "content"));
        JsonArray children = pageMenu(id);
        if (children.size() > 0) {
            body.append("<ul>");
            for (JsonElement child : children) {
                body.append("<li><a href=\"").append(esc(str(child.getAsJsonObject(), "link"))).append("\">")
                        .append(esc(str(child.getAsJsonObject(), "title"))).append("</a></li>");
            }
            body.append("</ul>");
        }
        sendHtml(ex, 200, str(page, "title"), body.toString());
    }

    /** The post's comments and the form to add one; with a shortname, the page standing for its Disqus thread. */
    private void sendComments(HttpExchange ex, int postId, String shortname) throws IOException {
        JsonObject post = byId(posts, postId);
        if (post == null) {
            notFound(ex);
            return;
        }
        List<JsonObject> list = commentsOf(postId);
        String title = (shortname == null ? "Comments" : "Disqus thread") + " on “" + str(post, "title") + "”";
        StringBuilder body = new StringBuilder("<h1>").append(esc(title)).append(" (").append(list.size()).append(")</h1>");
        if (shortname != null) body.append("<p class=\"disqus\">Comments powered by Disqus · forum <b>").append(esc(shortname)).append("</b></p>");
        body.append(list.isEmpty() ? "<p>No comments yet.</p>" : "<ol>");
        for (JsonObject comment : list) {
            body.append("<li><b>").append(esc(str(comment, "author"))).append("</b> <small>").append(esc(shortDate(str(comment, "date"))))
                    .append("</small><p>").append(esc(str(comment, "content"))).append("</p></li>");
        }
        if (!list.isEmpty()) body.append("</ol>");
        if (shortname == null) {
            body.append("<form method=\"post\" action=\"").append(root).append("/wp-comments-post.php\">")
                    .append("<input type=\"hidden\" name=\"comment_post_ID\" value=\"").append(postId).append("\">")
                    .append("<p><input name=\"author\" placeholder=\"Name\"></p><p><input name=\"email\" type=\"email\" placeholder=\"Email\"></p>")
                    .append("<p><textarea name=\"comment\" placeholder=\"Comment\"></textarea></p><p><button type=\"submit\">Post comment</button></p></form>");
        }
        sendHtml(ex, 200, title, body.toString());
    }

    private List<JsonObject> commentsOf(int postId) {
        List<JsonObject> list = new ArrayList<>();
        synchronized (comments) {
            for (JsonObject comment : comments) {
                if (comment.get("post_id").getAsInt() == postId) list.add(comment);
            }
        }
        return list;
    }

    // ---- posts from the app ----

    private void addComment(HttpExchange ex, Map<String, String> form) throws IOException {
        int postId = num(form.get("comment_post_ID"));
        // A non-POST request gets 400 here, whereas WordPress answers it with 405 and an Allow:
        // POST header.
        if (!"POST".equals(ex.getRequestMethod()) || byId(posts, postId) == null || !has(form, "comment")) {
            sendHtml(ex, 400, "Comment not posted", "<p>Comment not posted: it needs an existing post and a comment text.</p>");
            return;
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("id", lastCommentId.incrementAndGet());
        comment.addProperty("post_id", postId);
        comment.addProperty("author", has(form, "author") ? form.get("author").trim() : "Anonymous");
        comment.addProperty("email", form.getOrDefault("email", ""));
        comment.addProperty("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        comment.addProperty("content", form.get("comment").trim());
        comments.add(comment);
        // Success redirects to this server's comments page for the post, while WordPress sends the
        // commenter back to the new comment on the post's permalink.
        ex.getResponseHeaders().set("Location", root + P + "/comments/?post_id=" + postId);
        send(ex, 302, "text/html; charset=utf-8", "");
    }

    private void login(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject answer = new JsonObject();
        if (!"POST".equals(ex.getRequestMethod()) || !"login".equals(q.get("action"))) {
            answer.addProperty("status", "error");
            answer.addProperty("message", "Unsupported request");
            sendJson(ex, 400, answer);
            return;
        }
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (str(user, "username").equals(q.get("username")) && str(user, "password").equals(q.get("password"))) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                StringBuilder token = new StringBuilder();
                for (byte b : bytes) token.append(String.format("%02x", b));
                tokens.put(token.toString(), user);
                ex.getResponseHeaders().set("x-ml-validation", token.toString());
                answer.addProperty("status", "ok");
                answer.addProperty("message", "Welcome, " + str(user, "display_name"));
                sendJson(ex, 200, answer);
                return;
            }
        }
        answer.addProperty("status", "error");
        answer.addProperty("message", "Wrong user name or password");
        sendJson(ex, 401, answer);
    }

    // ---- helpers ----

    private void notFound(HttpExchange ex) throws IOException {
        sendHtml(ex, 404, "Not found", "<h1>Not found</h1><p>" + esc(ex.getRequestURI().toString()) + "</p>");
    }

    private void sendHtml(HttpExchange ex, int status, String title, String body) throws IOException {
        send(ex, status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:12px}img{max-width:100%}.item{display:block;color:inherit;"
                + "text-decoration:none;border-bottom:1px solid #ddd;padding:8px 0}</style></head><body>" + body + "</body></html>");
    }

    private void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "pdf": return "application/pdf";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            map.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static boolean has(Map<String, String> q, String key) {
        return q.get(key) != null && !q.get(key).trim().isEmpty();
    }

    /** The number a value starts with ("12", "12/login.php"), else 0. */
    private static int num(String value) {
        Matcher m = NUMBER.matcher(value == null ? "" : value.trim());
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String shortDate(String date) {
        return date.length() >= 16 ? date.substring(0, 16) : date;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

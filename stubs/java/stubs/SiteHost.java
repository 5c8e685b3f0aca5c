/*
 * Stand-in for the film site (StateStore.site()'s default address): section pages with filter
 * segments and paging, search, collections, title pages with player sources and a browser check,
 * player pages (a sized video with a banner frame or with an ad fetched from the ad host) and a
 * placeholder clip, all built from stubs/data/site. While down is set it drops every connection, as an unreachable
 * site would.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * handle checks the request path against the patterns in order, and each branch writes one HTML
 * page through page or StubServer.send. An id with no title falls through to the 404 page. The
 * constructor parses titles and collections once from the data folder, so later edits to those
 * files take effect only in a new SiteHost.
 */
public final class SiteHost implements StubServer.Part {
    static final String SITE = "https://zfilm-hd.day";
    static final int PAGE = 4;
    private static final Map<String, List<String>> SECTIONS = Map.of("films", List.of("movie"),
            "serials", List.of("series"), "multfilmi", List.of("cartoons", "cartoon-series"), "anime", List.of("anime"));
    private static final Pattern SECTION = Pattern.compile("^/(films|serials|multfilmi|anime)/(?:f/((?:[a-z]+:[^/]+/)+))?(?:page/(\\d+)/)?$");
    private static final Pattern TITLE = Pattern.compile("^/(\\d+)-[^/]*\\.html$");
    private static final Pattern COLLECTION = Pattern.compile("^/collections/([a-z]+)/$");
    private static final Pattern PLAYER = Pattern.compile("^/player/(\\d+)/([12])$");
    private static final Pattern MEDIA = Pattern.compile("^/media/(\\d+)\\.mp4$");
    public static volatile boolean down;
    private final Path data;
    private final JSONArray titles;
    private final JSONArray collections;

    SiteHost(Path data) throws Exception {
        this.data = data;
        titles = new JSONArray(Files.readString(data.resolve("titles.json")));
        collections = new JSONArray(Files.readString(data.resolve("collections.json")));
    }

    @Override public void handle(HttpExchange exchange) throws Exception {
        if (down) return;
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Matcher match;
        if (path.equals("/")) page(exchange, "Проверка браузера", "<p id=\"state\">Проверяем браузер…</p><script>"
                + "document.cookie='zfilm_check=1; path=/';"
                + "document.getElementById('state').textContent='Проверка пройдена. Вернитесь в приложение.';</script>");
        else if ((match = SECTION.matcher(path)).matches()) section(exchange, match);
        else if (path.equals("/search/")) search(exchange, query == null ? "" : param(query, "q"));
        else if ((match = COLLECTION.matcher(path)).matches()) collection(exchange, match.group(1));
        else if ((match = TITLE.matcher(path)).matches() && find(Integer.parseInt(match.group(1))) != null)
            title(exchange, find(Integer.parseInt(match.group(1))));
        else if ((match = PLAYER.matcher(path)).matches() && find(Integer.parseInt(match.group(1))) != null)
            player(exchange, Integer.parseInt(match.group(1)), match.group(2).equals("2"));
        else if ((match = MEDIA.matcher(path)).matches() && find(Integer.parseInt(match.group(1))) != null)
            StubServer.send(exchange, 200, "video/mp4", Files.readAllBytes(data.resolve("clip.mp4")));
        else StubServer.send(exchange, 404, "text/html", "<html><body>Страница не найдена</body></html>");
    }

    /** A player page: its video offers three heights; the second player asks the ad host for an ad. */
    private static void player(HttpExchange exchange, int id, boolean vast) throws Exception {
        StringBuilder video = new StringBuilder("<video id=\"main\" data-duration=\"5400\" autoplay>");
        for (int height : new int[] {360, 720, 1080})
            video.append("<source src=\"").append(SITE).append("/media/").append(id).append(".mp4?h=").append(height)
                    .append("\" size=\"").append(height).append("\">");
        video.append("</video>");
        String ads = vast
                ? "<script>var ad = new XMLHttpRequest(); ad.open('GET', '" + AdHost.ORIGIN + "/load-xml/7');"
                + "ad.onload = function () { var file = /<MediaFile[^>]*>\\s*([^<\\s]+)/.exec(ad.responseText || '');"
                + "if (file) { var frame = document.createElement('iframe'); frame.src = file[1]; document.body.appendChild(frame); } };"
                + "ad.send();</script>"
                : "<iframe class=\"banner\" src=\"" + AdHost.ORIGIN + "/banner.html\"></iframe>";
        page(exchange, "Плеер", video + ads);
    }

    static String param(String query, String name) {
        for (String part : query.split("&"))
            if (part.startsWith(name + "=")) return URLDecoder.decode(part.substring(name.length() + 1), StandardCharsets.UTF_8);
        return "";
    }

    private void section(HttpExchange exchange, Matcher match) throws Exception {
        String section = match.group(1);
        int number = match.group(3) == null ? 1 : Integer.parseInt(match.group(3));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject title : all())
            if (SECTIONS.get(section).contains(title.getString("kind")) && filtered(title, match.group(2))) found.add(title);
        int from = (number - 1) * PAGE;
        if (number < 1 || (from >= found.size() && number > 1)) {
            StubServer.send(exchange, 404, "text/html", "<html><body>Страница не найдена</body></html>");
            return;
        }
        StringBuilder cards = new StringBuilder();
        if (number == 1 && match.group(2) == null)
            for (int i = 0; i < collections.length(); i++) {
                JSONObject collection = collections.getJSONObject(i);
                cards.append("<div class=\"poster collection\"><a class=\"poster__link\" href=\"").append(SITE)
                        .append("/collections/").append(collection.getString("slug")).append("/\">")
                        .append(esc(collection.getString("title"))).append("</a></div>");
            }
        for (JSONObject title : found.subList(from, Math.min(found.size(), from + PAGE))) cards.append(card(title));
        String base = SITE + "/" + section + "/" + (match.group(2) == null ? "" : "f/" + match.group(2));
        String next = from + PAGE < found.size()
                ? "<a class=\"pagination__next\" href=\"" + base + "page/" + (number + 1) + "/\">Далее</a>" : "";
        page(exchange, section, "<h1 class=\"page__header\">" + section + "</h1><div class=\"catalog\">" + cards + "</div>" + next);
    }

    /** Each field:value segment must equal one comma-separated entry of the title's field. */
    private static boolean filtered(JSONObject title, String segments) {
        if (segments == null) return true;
        for (String segment : segments.split("/")) {
            String field = segment.substring(0, segment.indexOf(':'));
            String wanted = segment.substring(segment.indexOf(':') + 1).trim();
            String value = title.optString(field.equals("genre") ? "genres" : field.equals("country") ? "countries" : field);
            if (Arrays.stream(value.split(",")).noneMatch(item -> item.trim().equalsIgnoreCase(wanted))) return false;
        }
        return true;
    }

    private void search(HttpExchange exchange, String query) throws Exception {
        StringBuilder cards = new StringBuilder();
        String wanted = query.trim().toLowerCase(Locale.ROOT);
        for (JSONObject title : all())
            if (!wanted.isEmpty() && title.getString("title").toLowerCase(Locale.ROOT).contains(wanted)) cards.append(card(title));
        page(exchange, "Поиск", "<h1 class=\"page__header\">Результаты поиска: " + esc(query) + "</h1><div class=\"catalog\">" + cards + "</div>");
    }

    private void collection(HttpExchange exchange, String slug) throws Exception {
        for (int i = 0; i < collections.length(); i++) {
            JSONObject collection = collections.getJSONObject(i);
            if (!collection.getString("slug").equals(slug)) continue;
            StringBuilder cards = new StringBuilder();
            JSONArray ids = collection.getJSONArray("ids");
            for (int j = 0; j < ids.length(); j++) cards.append(card(find(ids.getInt(j))));
            page(exchange, collection.getString("title"), "<div class=\"hub-page\"><h1 class=\"page__header\">"
                    + esc(collection.getString("title")) + "</h1><div class=\"hub-grid catalog\">" + cards + "</div></div>");
            return;
        }
        StubServer.send(exchange, 404, "text/html", "<html><body>Подборка не найдена</body></html>");
    }

    private void title(HttpExchange exchange, JSONObject title) throws Exception {
        String kind = title.getString("kind");
        String type = kind.contains("series") ? "series" : kind.equals("cartoons") ? "cartoons" : "movie";
        String episode = type.equals("series") ? "?season=1&episode=1" : "";
        int id = title.getInt("id");
        String sources = "<li class=\"player-source\" data-index=\"0\" data-url=\"" + SITE + "/player/" + id + "/1" + episode + "\">Плеер 1</li>"
                + "<li class=\"player-source\" data-index=\"1\" data-url=\"" + SITE + "/player/" + id + "/2" + episode + "\">Плеер 2</li>"
                + "<li class=\"player-source\" data-index=\"2\" data-url=\"" + SITE + "/media/" + id + ".mp4\">Плеер 3</li>";
        page(exchange, title.getString("title"), "<h1 class=\"page__header\">" + esc(title.getString("title")) + "</h1>"
                + "<div class=\"detail\" data-type=\"" + type + "\"><img class=\"detail__poster\" src=\"" + SITE + "/posters/" + id + ".jpg\">"
                + "<span class=\"detail__year\">" + title.getString("year") + "</span><ul class=\"player-sources\">" + sources + "</ul></div>");
    }

    private static String card(JSONObject title) throws Exception {
        return "<div class=\"poster\" data-kind=\"" + title.getString("kind") + "\"><a class=\"poster__link\" href=\"" + url(title)
                + "\"><img src=\"" + SITE + "/posters/" + title.getInt("id") + ".jpg\"><span class=\"poster__title\">" + esc(title.getString("title"))
                + "</span></a><span class=\"poster__year\">" + title.getString("year") + "</span><span class=\"poster__genres\">"
                + esc(title.getString("genres")) + "</span><span class=\"poster__countries\">" + esc(title.getString("countries")) + "</span></div>";
    }

    static String url(JSONObject title) throws Exception {
        return SITE + "/" + title.getInt("id") + "-" + title.getString("slug") + ".html";
    }

    JSONObject find(int id) throws Exception {
        for (JSONObject title : all()) if (title.getInt("id") == id) return title;
        return null;
    }

    private List<JSONObject> all() throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < titles.length(); i++) result.add(titles.getJSONObject(i));
        return result;
    }

    static String esc(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void page(HttpExchange exchange, String title, String body) throws Exception {
        StubServer.send(exchange, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>");
    }
}

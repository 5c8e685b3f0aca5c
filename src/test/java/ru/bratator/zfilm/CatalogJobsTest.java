package ru.bratator.zfilm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static ru.bratator.zfilm.Screens.launch;
import static ru.bratator.zfilm.Screens.press;
import static ru.bratator.zfilm.Screens.screen;
import static ru.bratator.zfilm.Screens.type;
import static ru.bratator.zfilm.Screens.waitFor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.SiteHost;

@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {
    @After public void siteUp() {
        SiteHost.down = false;
    }

    private static MainActivity catalog() throws Exception {
        MainActivity activity = launch();
        waitFor(activity, "Тихий город (2021)");
        return activity;
    }

    @Test public void moviesFilterAndPages() throws Exception {
        MainActivity activity = catalog();
        assertFalse(screen(activity).contains("Округ семь"));
        press(activity, "Подборка: Лучшие драмы");
        waitFor(activity, "Долгая дорога (2020)");
        press(activity, "Фильмы");
        waitFor(activity, "Тихий город (2021)");
        press(activity, "Далее");
        waitFor(activity, "Летний сад (2018)");
        assertFalse(screen(activity).contains("Тихий город"));
        type(activity, "Год", "2021");
        press(activity, "Применить");
        waitFor(activity, "Зеркало времени (2021)");
        String filtered = screen(activity);
        assertTrue(filtered.contains("Северный ветер (2021)"));
        assertFalse(filtered.contains("Долгая дорога") || filtered.contains("[Далее]"));
    }

    @Test public void cachedCopyWhenTheSiteIsDown() throws Exception {
        MainActivity activity = catalog();
        SiteHost.down = true;
        press(activity, "Фильмы");
        waitFor(activity, "показана сохранённая копия");
        assertTrue(screen(activity).contains("Тихий город (2021)"));
        press(activity, "Сериалы");
        waitFor(activity, "Не удалось открыть сайт");
    }

    @Test public void searchKeepsRecentQueries() throws Exception {
        MainActivity activity = catalog();
        press(activity, "Поиск");
        type(activity, "Запрос", "город");
        press(activity, "Найти");
        waitFor(activity, "Небесный город (2017)");
        assertTrue(screen(activity).contains("Тихий город (2021)"));
        press(activity, "Поиск");
        type(activity, "Запрос", "ветер");
        press(activity, "Найти");
        waitFor(activity, "Северный ветер (2021)");
        press(activity, "Поиск");
        String recent = screen(activity);
        assertTrue(recent.indexOf("[ветер]") < recent.indexOf("[город]"));
        press(activity, "город");
        waitFor(activity, "Небесный город (2017)");
    }

    @Test public void titlePageListsPlayerTwoFirstAndResumePoint() throws Exception {
        new StateStore(RuntimeEnvironment.getApplication()).saveProgress(new JSONObject()
                .put("url", "https://zfilm-hd.day/101-tikhiy-gorod.html").put("title", "Тихий город").put("position", 125));
        MainActivity activity = catalog();
        press(activity, "Тихий город (2021)");
        waitFor(activity, "Продолжить с 2:05");
        String page = screen(activity);
        assertTrue(page.indexOf("[Плеер 2]") < page.indexOf("[Плеер 1]"));
        assertTrue(page.indexOf("[Плеер 1]") < page.indexOf("[Плеер 3]"));
    }

    @Test public void accessCheckAndSiteAddress() throws Exception {
        MainActivity activity = catalog();
        press(activity, "Настройки");
        type(activity, "Адрес сайта", "http://192.168.1.2/");
        press(activity, "Сохранить адрес");
        assertTrue(screen(activity).contains("Нужен публичный адрес HTTPS."));
        press(activity, "Проверка доступа");
        waitFor(activity, "[сайт: https://zfilm-hd.day/]");
        assertTrue(screen(activity).contains("← Вернуться в приложение"));
        activity.onBackPressed();
        assertFalse(screen(activity).contains("← Вернуться в приложение"));
        assertFalse(activity.isFinishing());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test public void backTwiceLeaves() throws Exception {
        MainActivity activity = catalog();
        activity.onBackPressed();
        assertEquals("Ещё раз «Назад» — закрыть приложение", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void catalogQueryRules() throws Exception {
        CatalogQuery films = new CatalogQuery("https://zfilm-hd.day/films/page/3/",
                new JSONObject().put("year", "2021").put("genre", "научная фантастика"));
        assertEquals("movie", films.kind);
        assertEquals("https://zfilm-hd.day/films/f/year:2021/genre:%D0%BD%D0%B0%D1%83%D1%87%D0%BD%D0%B0%D1%8F%20"
                + "%D1%84%D0%B0%D0%BD%D1%82%D0%B0%D1%81%D1%82%D0%B8%D0%BA%D0%B0/page/3/", films.source);
        CatalogQuery again = new CatalogQuery("https://zfilm-hd.day/films/f/year:2020/", new JSONObject().put("year", "2021"));
        assertEquals("https://zfilm-hd.day/films/f/year:2021/", again.source);
        CatalogQuery cartoons = new CatalogQuery("https://zfilm-hd.day/multfilmi/?octo_format=series&sort=new", null);
        assertEquals("cartoon-series", cartoons.kind);
        assertEquals("https://zfilm-hd.day/multfilmi/?sort=new", cartoons.source);
        assertEquals("https://zfilm-hd.day/multfilmi/page/2/?octo_format=series", cartoons.continuation("https://zfilm-hd.day/multfilmi/page/2/"));
        assertEquals("", cartoons.continuation(""));
        assertEquals("anime", new CatalogQuery("https://zfilm-hd.day/films/", null, "anime").kind);
        assertEquals("", new CatalogQuery("https://zfilm-hd.day/search/?q=a", null).kind);
        assertThrows(IllegalArgumentException.class, () -> new CatalogQuery("https://zfilm-hd.day/films/", new JSONObject().put("genre", "a/b")));

        JSONArray items = new JSONArray()
                .put(new JSONObject().put("kind", "collection").put("title", "Подборка"))
                .put(new JSONObject().put("contentKind", "movie").put("year", "2021").put("genres", "драма, Научная фантастика"))
                .put(new JSONObject().put("contentKind", "movie").put("year", "2021").put("genres", "драма"))
                .put(new JSONObject().put("contentKind", "series").put("year", "2021").put("genres", "научная фантастика"));
        JSONObject page = films.present(new JSONObject().put("items", items).put("next", ""));
        assertEquals(2, page.getJSONArray("items").length());
        assertEquals("драма, Научная фантастика", page.getJSONArray("items").getJSONObject(1).getString("genres"));
        JSONObject anime = new CatalogQuery("https://zfilm-hd.day/anime/", null, "anime").present(new JSONObject().put("items", items));
        assertEquals(4, anime.getJSONArray("items").length());
    }
}

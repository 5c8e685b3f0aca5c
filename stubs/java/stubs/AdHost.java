/*
 * Plain stand-in for the ad service that the player pages call (a host AdBlockPolicy lists): a VAST
 * document naming one creative, the creative's page and a banner page.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

public final class AdHost implements StubServer.Part {
    static final String ORIGIN = "https://distribrey.com";

    @Override public void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        if (path.matches("/load-xml/\\d+")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            StubServer.send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\">"
                    + "<Ad id=\"" + id + "\"><InLine><AdTitle>Реклама</AdTitle><Creatives><Creative><Linear><Duration>00:00:15</Duration>"
                    + "<MediaFiles><MediaFile type=\"text/html\">" + ORIGIN + "/creative/" + id + "/vast</MediaFile></MediaFiles>"
                    + "</Linear></Creative></Creatives></InLine></Ad></VAST>");
        } else if (path.matches("/creative/\\d+/vast"))
            SiteHost.page(exchange, "Реклама", "<video data-duration=\"15\" autoplay></video><p>Реклама</p>");
        else if (path.equals("/banner.html")) SiteHost.page(exchange, "Баннер", "<p>Баннер</p>");
        else StubServer.send(exchange, 404, "text/plain", "not found");
    }
}

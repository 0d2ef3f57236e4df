/*
 * Stands in for a plain web page, such as the site the app opens to see that it is online
 * (ConnectivityHelper) or the file holding the latest published version name (UpdateRunnable):
 * every request is answered 200 with the given text.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class Page implements HttpHandler {

    private final String type;
    private final String text;

    public Page(String type, String text) {
        this.type = type;
        this.text = text;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Web.answer(exchange, 200, type, text);
    }
}

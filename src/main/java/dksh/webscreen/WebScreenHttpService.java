/*
 * Serves GET requests for the web screen from files under the server's wwwRoot, with serve
 * creating one new handler for each accepted socket. processGet resolves the requested path inside
 * the root. It sends the default page through server.refreshText line by line after dropping its
 * first line, and sends any other file as it is. A path that is missing or leads outside the root
 * goes to responseNotFound, which answers with the default page instead.
 */
package dksh.webscreen;

import dksh.web.HttpServer;
import dksh.web.HttpService;
import dksh.web.HttpServiceProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * This class is default served for handling web page request.
 */
public class WebScreenHttpService extends HttpService implements
        HttpServiceProvider {

    public WebScreenHttpService(HttpServer asserver) {
        super(asserver);
    }

    public WebScreenHttpService(HttpServer asserver, int index, Socket socket,
            boolean useThread) throws java.io.IOException {
        super(asserver, index, socket, false);
    }

    public WebScreenHttpService(HttpServer asserver, int index, Socket socket)
            throws java.io.IOException {
        this(asserver, index, socket, false);
    }

    @Override
    public HttpService serve(int index, Socket socket) throws java.io.IOException {
        return new WebScreenHttpService(server, index, socket);
    }

    @Override
    protected void responseNotFound() throws java.io.IOException {
        // Replies OK and sends the default page in place of a not-found response.
        responseOK();
        sendToDefaultPage();
    }

    /**
     * Both paths are made canonical first, so '..' segments are resolved before the component-wise
     * prefix test; for example, '/../x' lands outside base and yields null.
     */
    private File resolveRequestFile(String abs_path) throws IOException {
        File base = new File(server.wwwRoot + "/").getCanonicalFile();
        File file = new File(server.wwwRoot + "/" + abs_path).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath())) {
            return null;
        }
        return file;
    }

    @Override
    protected void processGet(String abs_path) throws java.io.IOException {
        File requested = resolveRequestFile(abs_path);
        if (requested == null || !requested.exists()) {
            responseNotFound();
            return;
        }

        responseOK();

        // Matched as a case-insensitive suffix, so '/sub/Index.HTML' also takes this branch when
        // defaultPage is 'index.html'.
        if (abs_path.toLowerCase().endsWith(server.defaultPage.toLowerCase())) {
            // the first line of the default page is skipped, the rest is refreshed
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(requested)));
            try {
                if (br.ready()) {
                    br.readLine();
                }
                while (br.ready()) {
                    ps.println(server.refreshText(br.readLine()));
                }
            } finally {
                br.close();
            }
        } else {
            sendFile(requested);
        }
    }
}

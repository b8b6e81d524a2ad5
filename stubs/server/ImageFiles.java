/*
 * Stand-in backend module (stubs/): the server's image files. GET /images/PATH answers the file
 * PATH under the store's "images" folder, where uploaded images are kept, or else under the
 * "images" folder beside the data file, the placeholder pictures that the data set names.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ImageFiles
{
    public static void install(StandInServer server, File shippedRoot)
    {
        final File lRoot = new File(server.storeDir, "images");
        server.addContext("/images/", exchange -> serve(exchange, lRoot, shippedRoot));
    }

    private static void serve(HttpExchange exchange, File root, File shippedRoot) throws IOException
    {
        String lPath = exchange.getRequestURI().getPath().substring("/images/".length());
        File lRoot = new File(root, lPath).isFile() ? root : shippedRoot;
        File lFile = new File(lRoot, lPath);
        boolean lInside = lFile.getCanonicalPath().startsWith(lRoot.getCanonicalPath() + File.separator);
        if (!"GET".equals(exchange.getRequestMethod()) || !lInside || !lFile.isFile()) {
            StandInServer.reply(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        String lType = Files.probeContentType(lFile.toPath());
        StandInServer.reply(exchange, 200, lType == null ? "application/octet-stream" : lType, Files.readAllBytes(lFile.toPath()));
    }
}

package com.brisalio.network;

import com.brisalio.autour.db.Datastore;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Answers a TristanWebServer request with the stored file whose name is the rest of the path,
 * e.g. "assets/html/visit.html"; 404 when there is no such file on the device.
 */
public class FileRequestServerDelegate {

    void respond(String name, OutputStream out) throws IOException {
        File file = name.length() == 0 ? null : Datastore.getFile(name);
        if (file == null || !file.isFile()) {
            TristanWebServer.writeHead(out, "404 Not Found", "text/plain", 0);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name.toLowerCase(Locale.US));
        TristanWebServer.writeHead(out, "200 OK", type != null ? type : "application/octet-stream", file.length());
        Files.copy(file, out);
    }
}

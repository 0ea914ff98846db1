/*
 * Copies the stubs/site tree into a new temporary folder, starts a SiteServer on that copy and
 * saves the server's address under the "server" key of the "autour" preferences, so the app reads
 * its content from the copy. Tests can then edit items, stop and restart the server, and call
 * close() at the end.
 */
package com.brisalio;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import server.SiteServer;

/**
 * A copy of the sample site, served by the content server's stand-in, with the app's server
 * setting pointing at it.
 */
public class Site {
    public final File folder;
    public SiteServer server;

    public Site() throws IOException {
        folder = Files.createTempDirectory("site").toFile();
        Path from = new File("stubs/site").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Each path is rebuilt relative to stubs/site, so stubs/site/items/a.json lands at
                // <copy>/items/a.json; Files.walk yields a directory before its contents, so
                // parents exist before files are copied.
                Path to = folder.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(to);
                else
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        start();
    }

    public void start() throws IOException {
        // Passes 0 on the first start and the earlier server's port afterwards, so a restart after
        // stop() asks for the same port and saves the address again.
        server = SiteServer.start(folder, server == null ? 0 : server.port());
        RuntimeEnvironment.getApplication().getSharedPreferences("autour", Context.MODE_PRIVATE).edit()
                .putString("server", server.address()).commit();
    }

    public void stop() {
        server.stop();
    }

    /** Stops the server and removes the copy. */
    public void close() throws IOException {
        server.stop();
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            // Reverse path order puts every child before its parent, so each directory is already
            // empty when it is deleted.
            for (Path p : (Iterable<Path>) paths.sorted(java.util.Comparator.reverseOrder())::iterator)
                Files.delete(p);
        }
    }

    /** Rewrites an item of the site, replacing text. */
    public void edit(String item, String from, String to) throws IOException {
        Path p = new File(folder, "items/" + item + ".json").toPath();
        Files.write(p, new String(Files.readAllBytes(p), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }
}

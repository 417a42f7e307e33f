package com.renledex.enderwatch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs EnderWatch in the stand-in server, loaded from target/classes through its plugin.yml as the
 * server loads a jar, and plays console lines; ticks are advanced by the test, not the clock.
 */
abstract class ServerTest {

    @TempDir
    File dir;
    Server server;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void startServer() throws Exception {
        server = new Server(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        server.load(new File("target/classes"));
    }

    @AfterEach
    void stopServer() { server.stop(); }

    void restart() throws Exception {
        server.stop();
        startServer();
    }

    /** Plays console lines and returns what they printed. */
    String run(String... lines) {
        out.reset();
        for (String line : lines) server.console(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    String tick(int ticks) {
        out.reset();
        for (int i = 0; i < ticks; i++) server.getScheduler().tick();
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Changes the live config, as an edit of config.yml followed by /ew reload does. */
    void set(String path, Object value) { EnderWatch.getInstance().getConfig().set(path, value); }

    File file(String name) { return new File(dir, "plugins/EnderWatch/" + name); }

    String read(String name) throws Exception { return Files.readString(file(name).toPath()); }

    static int count(String text, String part) { return text.split(java.util.regex.Pattern.quote(part), -1).length - 1; }
}

package com.quabero.quabero_livechat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Runs stubs/chat-server with node on the port of QuabeRoService.CHAT_SERVER_URL, fresh for each
 * test, and connects the website visitors and the admin console that the tests need.
 */
public class StubChatServer {
    private final Process process;
    private final List<Socket> clients = new ArrayList<>();

    private StubChatServer(Process process) {
        this.process = process;
    }

    /** Starts the server on its data file, or on another one when dataFile is not null. */
    public static StubChatServer start(File dataFile) throws Exception {
        List<String> command = new ArrayList<>(List.of("node", "stubs/chat-server/server.js",
                String.valueOf(URI.create(QuabeRoService.CHAT_SERVER_URL).getPort())));
        if (dataFile != null) {
            command.add(dataFile.getPath());
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = output.readLine();
        if (line == null || !line.contains("listening")) {
            process.destroy();
            throw new IllegalStateException("chat server stub did not start: " + line);
        }
        Thread drain = new Thread(() -> {
            try {
                output.lines().forEach(System.out::println);
            } catch (java.io.UncheckedIOException stopped) {
                // stop() closed the stream.
            }
        });
        drain.setDaemon(true);
        drain.start();
        return new StubChatServer(process);
    }

    /** A website visitor, connected with the details given as a query string. */
    public WebClient visitor(String query) {
        WebClient visitor = connect("/visitor", query);
        visitor.socket.on("session", args -> visitor.sessionId = ((org.json.JSONObject) args[0]).optString("sessionId"));
        visitor.socket.on("message", args -> visitor.received.add(((org.json.JSONObject) args[0]).optString("text")));
        return visitor;
    }

    /** The site owner's console. */
    public WebClient admin() {
        return connect("/admin", "");
    }

    /** Another device of an operator, on the app's own namespace. */
    public WebClient operator() {
        return connect("", "");
    }

    private WebClient connect(String namespace, String query) {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.query = query;
        Socket socket = IO.socket(URI.create(QuabeRoService.CHAT_SERVER_URL + namespace), options);
        clients.add(socket);
        WebClient client = new WebClient(socket);
        socket.connect();
        return client;
    }

    public void stop() throws InterruptedException {
        clients.forEach(Socket::close);
        process.destroy();
        process.waitFor();
    }

    public static class WebClient {
        public final Socket socket;
        public volatile String sessionId;
        public final List<String> received = Collections.synchronizedList(new ArrayList<>());
        public final List<String> events = Collections.synchronizedList(new ArrayList<>());
        public final Map<String, Object[]> last = new ConcurrentHashMap<>();

        WebClient(Socket socket) {
            this.socket = socket;
            socket.onAnyIncoming(args -> {
                events.add(String.valueOf(args[0]));
                last.put(String.valueOf(args[0]), Arrays.copyOfRange(args, 1, args.length));
            });
        }
    }
}

package com.melrelix.messaging;

import com.melrelix.core.Configs;
import com.melrelix.messaging.message.Command;
import com.melrelix.messaging.message.Result;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** {@link CommandConnection} a user's connection to the MelreLix server: one JSON line each way. */
public class CommandConnection implements Closeable {
    private final String userName;
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;
    private User user;

    /** {@link CommandConnection#CommandConnection(String)}. */
    public CommandConnection(String userName) {
        this.userName = userName;
    }

    /** Connects to the server of the {@code MELRELIX_SERVER_HOST} and {@code MELRELIX_SERVER_PORT} settings. */
    public CommandConnection connect() throws IOException {
        socket = new Socket(Configs.<String>get("MELRELIX_SERVER_HOST"), Configs.<Integer>get("MELRELIX_SERVER_PORT"));
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        return this;
    }

    /** @return true while connected. */
    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    /** @return true, keeping the {@link User}, if the server accepts the password. */
    public boolean authenticate(String password) throws IOException {
        JSONObject answer = send(new JSONObject().put("request", "login").put("user", userName).put("password", password));
        if (answer.getBoolean("success")) user = new User(answer.getJSONObject("user"));
        return answer.getBoolean("success");
    }

    /** @return the logged in {@link User}, null before login. */
    public User getUser() {
        return user;
    }

    /** @return the server's {@code list} answer. */
    public JSONObject list() throws IOException {
        return send(new JSONObject().put("request", "list"));
    }

    /** Sends the command and sets its {@link Result}. */
    public <T extends Command> T execute(T command) throws IOException {
        command.setResult(new Result(send(command.toJSON())));
        return command;
    }

    private synchronized JSONObject send(JSONObject request) throws IOException {
        out.println(request);
        String line = in.readLine();
        if (line == null) throw new EOFException("Connection closed by the server");
        return new JSONObject(line);
    }

    @Override
    public void close() throws IOException {
        if (socket != null) socket.close();
    }
}

/*
 * Runs command connections against an in-process server stub that is loaded from a JSON data file.
 * The tests cover login, the listing of jobs, statuses and property sets, and create then delete
 * of jobs, calendars and property sets. The stub's port is published through the
 * MELRELIX_SERVER_PORT system property once, before any test connects.
 */
package com.melrelix.messaging;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.job.URLJob;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.Command;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.stub.ServerStub;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandConnectionTest {
    @BeforeAll
    static void startServer() throws Exception {
        // The data path is relative to the working directory, so the tests must run from the
        // module's own folder.
        ServerStub server = new ServerStub(new JSONObject(Files.readString(Path.of("../stubs/data.json"))), 0);
        // The stub runs on its own thread, so the tests can connect while it serves.
        new Thread(server).start();
        System.setProperty("MELRELIX_SERVER_PORT", String.valueOf(server.getPort()));
    }

    /**
     * Connects, and fails the test at once if the password is refused.
     */
    private static CommandConnection login(String user, String password) throws Exception {
        CommandConnection connection = new CommandConnection(user).connect();
        assertTrue(connection.authenticate(password));
        return connection;
    }

    @Test
    void loginAndList() throws Exception {
        CommandConnection connection = new CommandConnection("alice").connect();
        // Before authentication, list reports success false rather than throwing.
        assertFalse(connection.list().getBoolean("success"));
        assertFalse(connection.authenticate("wrong"));
        // A failed login leaves no user, and a correct password still works afterwards on the same
        // connection.
        assertNull(connection.getUser());
        assertTrue(connection.authenticate("alice"));
        assertEquals(Name.parse("/ops/web"), connection.getUser().getHome());
        assertTrue(connection.getUser().hasRole("operator"));
        JSONObject list = connection.list();
        // These counts and paths come from the stub's data file, so they change with it.
        assertEquals(3, list.getJSONArray("jobs").length());
        assertTrue(list.getJSONObject("statuses").getJSONObject("/ops/web/ping").getBoolean("active"));
        assertTrue(list.getJSONObject("properties").has("/ops/web"));
        connection.close();
        assertFalse(connection.isConnected());
    }

    /**
     * Checks the server's duplicate rules for one kind of item: a second create fails with
     * 'already exists' and a second delete with 'does not exist'. Because the item is deleted,
     * each call leaves the server as it found it.
     */
    private static void createTwiceDeleteTwice(CommandConnection connection, Command create, Command delete) throws Exception {
        assertTrue(connection.execute(create).getResult().wasSuccess());
        assertTrue(connection.execute(create).getResult().getMessage().contains("already exists"));
        assertTrue(connection.execute(delete).getResult().wasSuccess());
        assertTrue(connection.execute(delete).getResult().getMessage().contains("does not exist"));
    }

    @Test
    void createAndDelete() throws Exception {
        // All three kinds use the name /ops/new; each pair deletes what it created, so they do not
        // collide.
        CommandConnection connection = login("admin", "admin");
        Name name = Name.parse("/ops/new");
        createTwiceDeleteTwice(connection, new JobCommand(new URLJob(name), JobCommand.Action.CREATE),
                new JobCommand(name, JobCommand.Action.DELETE));
        Calendar calendar = new Calendar().setName(name);
        calendar.getDates().add(LocalDate.of(2027, 1, 2));
        createTwiceDeleteTwice(connection, new CalendarCommand(calendar, CalendarCommand.Action.CREATE),
                new CalendarCommand(name, CalendarCommand.Action.DELETE));
        List<Property> properties = List.of(new Property("url", "http://x/", Property.Type.TEMPLATE, false));
        createTwiceDeleteTwice(connection, new PropertyCommand(name, properties, PropertyCommand.Action.CREATE),
                new PropertyCommand(name, PropertyCommand.Action.DELETE));
    }
}

/*
 * Tests App's client flow against one MockWebServer that plays both the model server and the code
 * generation server, because the upload reply's genServer header points back at the same server.
 * Each test queues canned responses in the order App will make its requests, calls App, and then
 * checks the files written into a temporary workspace and the requests the server recorded. The
 * zip helper builds archives from name and content pairs, so the entry names carry the unpacking
 * rules under test: a trailing slash for directories, the __CREATE_IF_NOT_EXIST_FILE_FLAG suffix,
 * .log entries that are printed instead of written, and a path that climbs out of the workspace.
 */
package skynet.daas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class AppTest {

    /**
     * Holds the model file, the token file and the workspace, and is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * As a rule, the server starts before each test and shuts down after it, and it serves queued
     * responses first in, first out.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    /**
     * Stops a test that hangs, for example a retry loop that never ends or a takeRequest waiting
     * for a request that never comes.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    @Test
    public void mainUploadsModelAndUnpacksGeneratedCode() throws Exception {
        String daas = daas();
        // Answers the upload, and its genServer header sends the download to this same server.
        server.enqueue(new MockResponse().setHeader("genServer", daas).setBody("ok"));
        server.enqueue(zip("app/", "", "app/A.java", "class A {}"));
        File ws = tmp.newFolder("ws");
        // The asserts below show that the CRLF line and the trailing newline come out as "A: x\nB:
        // y", and that only the token file's first line, "secret", is sent.
        App.main(new String[]{"shop", "app", ws.getPath(), file("model.txt", "A: x\r\nB: y\n"), daas, file("token.txt", "secret\nother")});

        assertEquals("class A {}", read(new File(ws, "app/A.java")));
        // takeRequest returns requests in arrival order, so the upload PUT comes first.
        RecordedRequest put = server.takeRequest();
        assertEquals("PUT", put.getMethod());
        assertEquals("secret", put.getHeader("Authorization"));
        JsonObject body = JsonParser.parseString(put.getBody().readUtf8()).getAsJsonObject();
        JsonObject change = body.getAsJsonArray("modelChangeEventList").get(0).getAsJsonObject();
        assertEquals("A: x\nB: y", change.get("modelDefinition").getAsString());
        assertEquals("shop", change.get("projectName").getAsString());
        assertEquals("MODEL_CHANGE", body.getAsJsonObject("requestType").get("id").getAsString());
        // The download is a GET to /codegen/{project}/{scope}, carrying the token as daasToken and
        // the model server URL as daasServer.
        RecordedRequest get = server.takeRequest();
        assertEquals("/codegen/shop/app", get.getPath());
        assertEquals("secret", get.getHeader("daasToken"));
        assertEquals(daas, get.getHeader("daasServer"));
    }

    @Test
    public void mainRetriesAfterFailedUpload() throws Exception {
        // The first upload fails with a 500 and App retries it, which gives three requests in all:
        // the failed PUT, the good PUT and the GET.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setHeader("genServer", daas()));
        server.enqueue(zip("A.java", "class A {}"));
        File ws = tmp.newFolder("ws");
        App.main(new String[]{"shop", "app", ws.getPath(), file("model.txt", "A: x"), daas(), file("token.txt", "secret")});

        assertEquals("class A {}", read(new File(ws, "A.java")));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void uploadRefusesErrors() throws Exception {
        String model = file("model.txt", "A: x");
        String token = file("token.txt", "secret");
        // A missing model file fails with IllegalArgumentException before anything is sent, as the
        // request count of 0 confirms.
        assertThrows(IllegalArgumentException.class, () -> App.upload("shop", tmp.getRoot() + "/none.txt", daas(), token));
        assertEquals(0, server.getRequestCount());

        // A hasError header turns a 200 reply into a RuntimeException whose message is exactly the
        // body.
        server.enqueue(new MockResponse().setHeader("hasError", "true").setBody("bad model line"));
        assertEquals("bad model line", assertThrows(RuntimeException.class, () -> App.upload("shop", model, daas(), token)).getMessage());
        server.enqueue(new MockResponse().setResponseCode(500));
        assertTrue(assertThrows(RuntimeException.class, () -> App.upload("shop", model, daas(), token)).getMessage().contains("500"));
    }

    @Test
    public void downloadUnpacksByEntryRules() throws Exception {
        File ws = tmp.newFolder("ws");
        Files.write(new File(ws, "plain.txt").toPath(), "old".getBytes());
        Files.write(new File(ws, "kept.txt").toPath(), "mine".getBytes());
        // plain.txt overwrites "old", flagged kept.txt keeps "mine", and flagged made.txt is
        // created without its suffix because it was absent; .log entries go to stdout only.
        server.enqueue(zip("plain.txt", "new", "kept.txt__CREATE_IF_NOT_EXIST_FILE_FLAG", "gen", "made.txt__CREATE_IF_NOT_EXIST_FILE_FLAG", "gen",
                "dir/", "", "warn.log", "careful", "banner.log", "hello"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // stdout is captured with autoflush on and restored in the finally block, so later output
        // is unaffected even if download throws.
        System.setOut(new PrintStream(out, true));
        try {
            App.download("shop", "app", daas(), ws.getPath(), file("token.txt", "secret"), daas());
        } finally {
            System.setOut(stdout);
        }

        assertEquals("new", read(new File(ws, "plain.txt")));
        assertEquals("mine", read(new File(ws, "kept.txt")));
        assertEquals("gen", read(new File(ws, "made.txt")));
        assertTrue(new File(ws, "dir").isDirectory());
        assertFalse(new File(ws, "banner.log").exists());
        assertFalse(new File(ws, "warn.log").exists());
        assertTrue(out.toString().contains("careful"));
        assertTrue(out.toString().contains("hello"));
    }

    @Test
    public void downloadRefusesErrors() throws Exception {
        String ws = tmp.newFolder("ws").getPath();
        String token = file("token.txt", "secret");
        // An error.log entry makes the download fail.
        server.enqueue(zip("error.log", "broken"));
        assertThrows(RuntimeException.class, () -> App.download("shop", "app", daas(), ws, token, daas()));
        // "../x" would resolve to x in the temporary root, outside ws, so the download must throw
        // and write nothing there.
        server.enqueue(zip("../x", "outside"));
        assertThrows(RuntimeException.class, () -> App.download("shop", "app", daas(), ws, token, daas()));
        assertFalse(new File(tmp.getRoot(), "x").exists());
        server.enqueue(new MockResponse().setResponseCode(404));
        assertThrows(RuntimeException.class, () -> App.download("shop", "app", daas(), ws, token, daas()));
    }

    private String daas() {
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    private String file(String name, String text) throws Exception {
        // Writes the text as UTF-8 into the temporary root and returns the path; reusing a name
        // overwrites the file.
        return Files.write(tmp.getRoot().toPath().resolve(name), text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static MockResponse zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries alternate name and content, so zip("A.java", "class A {}") gives one entry;
            // an odd count fails at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The try block has closed the stream by this point, which writes the zip's central
        // directory before the bytes are taken.
        return new MockResponse().setBody(new Buffer().write(bytes.toByteArray()));
    }
}

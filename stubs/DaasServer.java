// Stand-in for the DaaS server and the code generation server that App talks to; not the real servers.
// Its model format is its own: one entity a line, "Name: field1, field2".
// Run: java -cp target/daas-client-all.jar stubs/DaasServer.java PORT TOKEN_FILE
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.lang.model.SourceVersion;

public class DaasServer {

    private static final Map<String, List<String[]>> MODELS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String token = Files.readAllLines(Paths.get(args[1])).get(0);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/daas/changeRequestService/uploadModelDefinition/", ex -> {
            if (!token.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "bad token");
                return;
            }
            JsonObject body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            StringBuilder text = new StringBuilder();
            for (JsonElement change : body.getAsJsonArray("modelChangeEventList")) {
                String project = change.getAsJsonObject().get("projectName").getAsString();
                List<String[]> entities = new ArrayList<>();
                for (String line : change.getAsJsonObject().get("modelDefinition").getAsString().split("\n")) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    String[] parts = line.split(":", -1);
                    // name first, then the fields
                    String[] entity = (parts[0] + "," + parts[parts.length - 1]).trim().split("\\s*,\\s*");
                    if (parts.length != 2 || !Arrays.stream(entity).allMatch(s -> SourceVersion.isIdentifier(s) && !SourceVersion.isKeyword(s))) {
                        ex.getResponseHeaders().add("hasError", "true");
                        reply(ex, 200, "bad model line: " + line);
                        return;
                    }
                    entities.add(entity);
                }
                MODELS.put(project, entities);
                text.append(String.format("took %d entities for project %s%n", entities.size(), project));
            }
            ex.getResponseHeaders().add("genServer", "http://localhost:" + port);
            reply(ex, 200, text.toString());
        });
        server.createContext("/codegen/", ex -> {
            String[] path = ex.getRequestURI().getPath().split("/");
            List<String[]> entities = MODELS.get(path[2]);
            if (!token.equals(ex.getRequestHeaders().getFirst("daasToken"))) {
                reply(ex, 401, "bad token");
            } else if (entities == null) {
                reply(ex, 404, "no model for project " + path[2]);
            } else {
                ex.sendResponseHeaders(200, 0);
                try (ZipOutputStream zip = new ZipOutputStream(ex.getResponseBody())) {
                    generate(zip, path[2], path[3], entities);
                }
            }
        });
        server.start();
        System.out.println("listening on http://localhost:" + port);
    }

    private static void generate(ZipOutputStream zip, String project, String scope, List<String[]> entities) throws IOException {
        Set<String> names = new HashSet<>();
        StringBuilder warn = new StringBuilder();
        for (String[] entity : entities) {
            if (!names.add(entity[0])) {
                add(zip, "error.log", "entity " + entity[0] + " is defined twice\n");
                return;
            }
        }
        zip.putNextEntry(new ZipEntry(scope + "/"));
        for (String[] entity : entities) {
            StringBuilder fields = new StringBuilder();
            for (String field : Arrays.asList(entity).subList(1, entity.length)) {
                fields.append("    private String ").append(field).append(";\n");
            }
            if (entity.length == 1) {
                warn.append("entity ").append(entity[0]).append(" has no fields\n");
            }
            add(zip, scope + "/" + entity[0] + ".java",
                    String.format("package %s;%n%npublic class %s {%n%s}%n", scope, entity[0], fields));
            add(zip, scope + "/" + entity[0] + "Service.java__CREATE_IF_NOT_EXIST_FILE_FLAG",
                    String.format("package %s;%n%npublic class %sService {%n}%n", scope, entity[0]));
        }
        if (warn.length() > 0) {
            add(zip, "warn.log", warn.toString());
        }
        add(zip, "banner.log", String.format("generated %d entities of project %s into scope %s", entities.size(), project, scope));
    }

    private static void add(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

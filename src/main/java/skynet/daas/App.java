/*
 * Uploads a model file to a daas server, then downloads the generated code as a zip and unpacks it
 * into a project directory. main checks for six arguments and hands them to codeGen, which repeats
 * upload followed by download until one pair succeeds. upload turns the model into a JSON body
 * with createData, PUTs it, and returns the code-gen server named in the response's genServer
 * header. download fetches the zip from that server and writes its entries under the project
 * directory. Both upload and download take the token as a file path and read the token from that
 * file's first line.
 */
package skynet.daas;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class App {


    /**
     * Content type for the JSON body that upload sends.
     */
    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Reassigning token here changes only this local copy, so codeGen can pass the same path to
     * upload and to download. An empty token file makes findFirst().get() throw
     * NoSuchElementException.
     */
    public static void download(String project, String scope, String genServer, String projectDir, String token,String daas) throws Exception {
        Preconditions.checkArgument(token != null, "token file is not provided");
        File tokenFile = new File(token);
        Preconditions.checkArgument(tokenFile.isFile() && tokenFile.exists(), "token file should be a file");
        try (Stream<String> lines = Files.lines(tokenFile.toPath())) {
            token = lines.findFirst().get();
        }

        // genServer is the header value returned by upload, so it is null when the server leaves
        // that header out.
        if (genServer == null || genServer.trim().isEmpty()) {
            throw new Exception("no code gen server found");
        } else {
            System.out.println("download the codes from : " + genServer);
            String template = "%s/codegen/%s/%s";
            String uri = String.format(template, genServer, project, scope);

            int timeoutMinutes = 10;
            try {
                // A non-numeric TIME_OUT_MINUTES value is swallowed and the 10-minute default
                // stays.
                timeoutMinutes = Integer.parseInt(System.getProperty("TIME_OUT_MINUTES", "10"));
            } catch (Exception e) {
            }
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(timeoutMinutes, TimeUnit.MINUTES)
                    .build();
            Request request = new Request.Builder()
                    .url(uri)
                    .header("daasToken", token)
                    .header("daasServer", daas)
                    .build();

            Response res = client.newCall(request).execute();

            // The status code is still readable after close, so the exception message can report
            // it.
            if(!res.isSuccessful()) {
                res.close();
                throw new RuntimeException("gen server连接错误, response code: "+res.code());
            }

            //read input
            byte[] data = res.body().bytes();

            System.out.println("update local files");
            // The whole response is buffered in memory and then read as a zip, one entry at a
            // time.
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data));
            ZipEntry entry = null;
            byte buff[] = new byte[1024];
            int i = -1;
            ByteArrayOutputStream banner = new ByteArrayOutputStream();
            // The canonical base directory is the reference point for the containment check on
            // each entry.
            File baseDir = new File(projectDir + "/").getCanonicalFile();
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                // Entries before error.log have already been written when this throws. codeGen
                // then retries the whole upload and download.
                if(name.equals("error.log")) {
                    while((i = zis.read(buff)) > 0) {
                        System.err.write(buff, 0, i);
                    }
                    throw new RuntimeException("error when gen code from the model.");
                }
                if(name.equals("warn.log")) {
                    while((i = zis.read(buff)) > 0) {
                        System.out.write(buff, 0, i);
                    }
                    continue;
                }
                // endsWith matches a banner.log at any depth in the archive. All matching entries
                // are gathered and printed only after the last entry.
                if(name.endsWith("banner.log")) {
                    while((i = zis.read(buff)) > 0) {
                        banner.write(buff, 0, i);
                    }
                    continue;
                }
                // The create-only suffix is stripped so the file lands under its real name; the
                // unstripped name is still checked below.
                String fileName = projectDir+"/" + name.replace("__CREATE_IF_NOT_EXIST_FILE_FLAG", "");
                File file = new File(fileName);
                // Canonical paths resolve "..", so an entry such as "../x" fails here.
                // Path.startsWith compares whole name elements, so "/proj2" does not count as
                // inside "/proj".
                if (!file.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
                    throw new RuntimeException("entry is outside of the project directory: " + name);
                }
                //判断是否写文件
                boolean writeFile = true;
                // This checks the unstripped name, so only flagged entries are skipped when the
                // target already exists. Other entries overwrite the file.
                if (file.exists() && name.endsWith("__CREATE_IF_NOT_EXIST_FILE_FLAG")) {
                    writeFile = false;
                }

                // A file entry's parent directory must already exist, for example from an earlier
                // directory entry, or FileOutputStream throws.
                if (entry.isDirectory()) {
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                } else {
                    if (writeFile) {
                        System.out.println("updated: " + file.getAbsolutePath());
                        try (BufferedOutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(file), 10240)) {
                            // zis.read stops at the end of the current entry, so each file
                            // receives only its own bytes.
                            while ((i = zis.read(buff)) > 0) {
                                fileOutputStream.write(buff, 0, i);
                            }
                        }
                    } else {
                        System.out.println("ignored: " + file.getAbsolutePath());
                    }

                }
            }

            // Converts the banner bytes with the platform default charset.
            System.out.println(new String(banner.toByteArray()));
        }
    }

    public static void main(String[] args) {

        // Any argument count other than six exits with status -1 before any network call.
        if (args == null || args.length != 6) {
            System.err.println("bad command");
            System.out.println("usage: java -jar daas-client-all.jar project scope workspace model daas token");
            System.exit(-1);
        }
        try {
            // Arguments are passed in usage order: the workspace becomes the project directory and
            // the last argument is the token file path.
            codeGen(args[0],args[1],args[2],args[3],args[4],args[5]);
        }catch(Exception e){
            System.err.println("Error:"+e.getMessage());
            System.exit(-1);
        }

    }

    public static void codeGen(String project, String scope, String pwd, String model, String daas, String token) throws Exception {
        // Sleep in seconds after each failed attempt: 12 attempts with 63 s of waiting in total.
        // Every attempt uploads the model again before downloading. If all attempts fail, the
        // method throws.
        int[] tryTimes = {1,1,1,2,2,4,6,8,8,10,10,10};
        // A failure in either step sleeps and then starts over from upload. The last failure still
        // sleeps 10 s before the final exception.
        for(int i = 0 ; i < tryTimes.length ; i ++) {
            try {
                String genServer=upload(project, model, daas, token);
                download(project,scope,genServer,pwd,token,daas);
                return;
            }catch(Exception e){
                System.err.println("Error:"+e.getMessage());
                System.err.println(String.format("retry in %d(s)...",tryTimes[i]));
                TimeUnit.SECONDS.sleep(tryTimes[i]);
            }
        }
        throw new RuntimeException("failed to generate the codes after " + tryTimes.length + " attempts");
    }

    public static String upload(String project, String modelFile, String daas, String token) throws Exception {
        Preconditions.checkArgument(project != null, "project name is not provided");
        Preconditions.checkArgument(modelFile != null, "modelFile is not provided");
        Preconditions.checkArgument(token != null, "token file is not provided");
        File tokenFile = new File(token);
        // Prints the token file path, since the token itself is read only below.
        System.out.println(token);
        Preconditions.checkArgument(tokenFile.isFile() && tokenFile.exists(), "token file should be a file");
        try (Stream<String> lines = Files.lines(tokenFile.toPath())) {
            token = lines.findFirst().get();
        }
        System.out.println(String.format("upload model file : %s to %s", modelFile, daas));
        String urlTemplate = "%s/daas/changeRequestService/uploadModelDefinition/";
        String url = String.format(urlTemplate, daas);
        OkHttpClient client = new OkHttpClient.Builder()
                .build();
        String data = createData(project, modelFile);
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", token)
                .put(RequestBody.create(data, JSON))
                .build();

        Response res = client.newCall(request).execute();
        boolean success = res.isSuccessful();
        // The body is read before the status check so that a hasError response can report it.
        String responseBody = res.body().string();
        if(!success) {
            throw new RuntimeException("error when upload the model file, server response code: "+res.code());
        }

        String hasError = res.header("hasError");
        // A successful status with hasError "true" still fails, and the response body becomes the
        // exception message.
        if("true".equalsIgnoreCase(hasError)) {
            throw new RuntimeException(responseBody);
        }
        System.out.println(responseBody);
        // Returns null if the header is absent, and download then rejects the attempt.
        return res.header("genServer");
    }

    /**
     * Builds JSON of the form
     * {"modelChangeEventList":[{"modelDefinition":model,"projectName":project}],"requestType":{"id":"MODEL_CHANGE"}}.
     * Key order follows HashMap iteration and is not fixed.
     */
    private static String createData(String project, String modelFile) throws Exception {
        File f = new File(modelFile);
        Preconditions.checkArgument(f.exists(), "model file %s is not existed", f);
        Preconditions.checkArgument(f.isFile(), "model file %s is a folder", f);

        List<String> strings = Files.readAllLines(f.toPath());
        // Joining with "\n" turns CRLF line endings into LF and drops the trailing newline.
        String model = Joiner.on("\n").join(strings);
        // Join never returns null, so in practice this check rejects empty or whitespace-only
        // model files.
        Preconditions.checkState(model != null && model.trim().length() != 0, "cannot resolve model");

        HashMap<String, Object> top = Maps.newHashMap();
        HashMap<String, Object> modelNode = Maps.newHashMap();
        modelNode.put("modelDefinition", model);
        modelNode.put("projectName", project);
        top.put("modelChangeEventList", new Object[]{modelNode});
        HashMap<String, Object> requestNode = Maps.newHashMap();
        top.put("requestType", requestNode);
        requestNode.put("id", "MODEL_CHANGE");

        return new Gson().toJson(top);
    }

}

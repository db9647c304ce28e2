/*
 * Builds a JSON manifest of the files under the version, libraries and data directories of the
 * working directory, pairing each file's path relative to that directory with its SHA-1 digest.
 * main walks each directory into its own array, pretty-prints the combined object to standard
 * output and writes it as UTF-8 to meta.json.
 */
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

public class Main {
    static File rootFile = new File("."); static String rootPath;
    public static void main(String[] args) throws Exception {
        rootPath = rootFile.getAbsolutePath();
        if(!rootPath.endsWith(File.separator)) rootPath += File.separator;

        JsonObject jo = new JsonObject();
        JsonArray version = new JsonArray();
        walkTree(new File(rootFile, "version"), version);
        JsonArray libraries = new JsonArray();
        walkTree(new File(rootFile, "libraries"), libraries);
        JsonArray data = new JsonArray();
        walkTree(new File(rootFile, "data"), data);
        jo.add("version", version);
        jo.add("libraries", libraries);
        jo.add("data", data);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String json = gson.toJson(jo);
        System.out.println(json);
        FileOutputStream fos = new FileOutputStream(new File("meta.json"));
        fos.write(json.getBytes(Charset.forName("UTF-8")));
        fos.close();
    }

    private static void walkTree(File file, JsonArray ja) throws Exception {
        // The starting directory stays the root for the whole recursion, so nested files keep
        // paths relative to it.
        walkTree(file, ja, file);
    }
    // Adds every file below the directory, with its path relative to root and its SHA-1
    private static void walkTree(File file, JsonArray ja, File root) throws Exception {
        // The directory must exist, since listFiles returns null for a missing one and the loop
        // then fails.
        for(File f : file.listFiles()) {
            if(f.isFile()) {
                String rootPath = root.getAbsolutePath();
                // The trailing separator makes the replace strip it too, so root /w/version and
                // file /w/version/a/b.jar give a/b.jar.
                if(!rootPath.endsWith(File.separator)) rootPath += File.separator;
                JsonObject toAdd = new JsonObject();
                toAdd.addProperty("path", f.getAbsolutePath().replace(rootPath, ""));
                toAdd.addProperty("sha1", calcSHA1(f));
                ja.add(toAdd);
            } else if(f.isDirectory()) walkTree(f, ja, root);
        }
    }
    public static String calcSHA1(File file) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        try(InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len = input.read(buffer);
            // Hashes in 8192-byte chunks until read returns -1, so large files are never held
            // whole in memory.
            while (len != -1) { sha1.update(buffer, 0, len); len = input.read(buffer); }
            // Yields 40 uppercase hex characters.
            return new HexBinaryAdapter().marshal(sha1.digest());
        }
    }
}

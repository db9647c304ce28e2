/*
 * Runs Main as a separate JVM inside a temporary directory that holds version, libraries and data
 * folders. It checks that Main writes meta.json and prints the same text followed by a line
 * separator. Each section lists every file by its path relative to that section's folder and its
 * uppercase hex SHA-1. A second test calls calcSHA1 directly on a large file.
 */
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    /**
     * Expected digests for files holding "abc" and for empty files, as the entries below pair
     * them.
     */
    static final String ABC = "A9993E364706816ABA3E25717850C26C9CD0D89D";
    static final String EMPTY = "DA39A3EE5E6B4B0D3255BFEF95601890AFD80709";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Adds path before sha1, so toString comparisons require Main to emit the keys in that order.
     */
    static JsonObject entry(String path, String sha1) {
        JsonObject jo = new JsonObject();
        jo.addProperty("path", path); jo.addProperty("sha1", sha1);
        return jo;
    }

    @Test public void writesMetaOfEachSectionRelativeToIt() throws Exception {
        Path root = tmp.getRoot().toPath();
        Files.createDirectories(root.resolve("version/a/b"));
        Files.writeString(root.resolve("version/a/b/v.json"), "abc");
        Files.createDirectories(root.resolve("libraries"));
        Files.writeString(root.resolve("libraries/one.jar"), "abc");
        Files.writeString(root.resolve("libraries/two.jar"), "");
        Files.createDirectories(root.resolve("data"));
        // Same java binary and classpath as the test; the working directory makes Main resolve the
        // section folders under root.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "Main").directory(root.toFile())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        String meta = Files.readString(root.resolve("meta.json"));
        assertEquals(meta + System.lineSeparator(), out);
        JsonObject jo = JsonParser.parseString(meta).getAsJsonObject();
        // Built with File.separator so the nested path matches on any platform.
        assertEquals("[" + entry(String.join(File.separator, "a", "b", "v.json"), ABC) + "]",
                jo.get("version").toString());
        // Compared as sets because the test fixes no listing order.
        assertEquals(new HashSet<>(Arrays.asList(entry("one.jar", ABC), entry("two.jar", EMPTY))),
                new HashSet<>(jo.getAsJsonArray("libraries").asList()));
        assertEquals("[]", jo.get("data").toString());
    }

    @Test public void calcSHA1ReadsPastItsBuffer() throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), "a".repeat(1000000).getBytes(StandardCharsets.US_ASCII));
        // The expected digest covers all million bytes, so reading only part of the file gives a
        // different value.
        assertEquals("34AA973CD4C4DAA4F61EEB2BDBAD27316534016F", Main.calcSHA1(f));
    }
}

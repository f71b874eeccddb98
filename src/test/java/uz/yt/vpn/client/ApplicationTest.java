/*
 * Starts the client in a separate JVM with this test's java and class path and checks its exit
 * code and console output: without a config, or with settings missing, it prints help and exits
 * with 0, and with a wrong keystore password it exits with an error naming ProviderException.
 */
package uz.yt.vpn.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/** Runs the client the way its users start it, as its own java process. */
public class ApplicationTest {

    private String output;

    private int run(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Application.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The merged output is read to its end before waitFor, so a child that prints a lot never
        // blocks on a full pipe.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    private static String store(Properties config) throws IOException {
        // The temp file is removed when the test JVM exits, after the child has read it.
        File file = File.createTempFile("client", ".properties");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            config.store(writer, null);
        }
        return file.getPath();
    }

    @Test
    public void startStopsOnAMissingOrIncompleteConfig() throws Exception {
        assertEquals(0, run());
        // Matches a version that starts with a digit and has a dot in or after it, such as v1.0.
        assertTrue(output, output.matches("(?s).*VPN-CLIENT v\\d[\\w.]*\\..*"));
        assertTrue(output, output.contains("Please, provide configuration file path as argument."));

        assertEquals(0, run("does-not-exist.properties"));
        assertTrue(output, output.contains("does-not-exist.properties is not exists."));

        Properties partial = new Properties();
        partial.setProperty(Application.LISTEN_ADDRESS, "127.0.0.1");
        // An empty value must be listed like an absent key, while the listen address, which is
        // set, must not be.
        partial.setProperty(Application.CONNECT_PORT, "");
        assertEquals(0, run(store(partial)));
        assertTrue(output, output.contains("\t" + Application.CONNECT_PORT + " = ?"));
        assertTrue(output, output.contains("\t" + Application.TRUSTSTORE_PASSWORD + " = ?"));
        assertTrue(output, !output.contains("\t" + Application.LISTEN_ADDRESS + " = ?"));
        assertTrue(output, !output.contains("Running VPN client"));
    }

    @Test
    public void wrongKeystorePasswordEndsTheStart() throws Exception {
        Properties config = new Properties();
        // client.properties is read from the working directory, and only the keystore password is
        // changed.
        try (FileReader reader = new FileReader("client.properties")) {
            config.load(reader);
        }
        config.setProperty(Application.CLIENT_KEYSTORE_PASSWORD, "wrong");
        assertNotEquals(0, run(store(config)));
        assertTrue(output, output.contains("uz.yt.vpn.common.exception.ProviderException"));
    }
}

/*
 * Reads a properties file named by the single command-line argument and checks that every required
 * key has a non-empty value. It then turns the addresses and ports into socket addresses: the
 * primary connect target comes first, followed by up to three numbered failover targets. That
 * list, the listen and virtual addresses and the key and trust store settings are handed to an
 * HttpToTunnel, which is then started. A wrong argument count, a missing file or missing keys log
 * a message and exit with status 0 before anything is started.
 */
package uz.yt.vpn.client;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.vpn.client.http.HttpToTunnel;
import uz.yt.vpn.common.exception.ProviderException;

public class Application {

    private final static Logger LOG = Logger.getLogger(Application.class.getName());
    /**
     * The bundle is loaded during class initialization, so a missing version resource fails class
     * loading before main runs.
     */
    private final static ResourceBundle bundle = ResourceBundle.getBundle("version");
    /**
     * Every occurrence of -SNAPSHOT is removed from the bundle value before it is logged or
     * exposed.
     */
    public final static String VERSION = bundle.getString("version").replace("-SNAPSHOT", "");

    /**
     * Failover keys with suffixes 1 through 3 are probed; higher suffixes in the file are ignored.
     */
    private final static int FAILOVER_MAX = 3;

    final static String LISTEN = "listen";
    final static String CONNECT = "connect";
    final static String VIRTUAL = "virtual";
    final static String FAILOVER = "failover";
    final static String CLIENT = "client";
    final static String TRUSTSTORE = "truststore";
    final static String ADDRESS = "address";
    final static String PORT = "port";
    final static String KEYSTORE = "keystore";
    final static String PATH = "path";
    final static String PASSWORD = "password";
    final static String ALIAS = "alias";
    final static String ACCOUNT = "account";

    /**
     * Dotted keys are built from the parts above, e.g. LISTEN_PORT becomes "listen.port".
     */
    final static String LISTEN_ADDRESS = LISTEN + '.' + ADDRESS;
    final static String LISTEN_PORT = LISTEN + '.' + PORT;
    final static String CONNECT_ADDRESS = CONNECT + '.' + ADDRESS;
    final static String CONNECT_PORT = CONNECT + '.' + PORT;
    /**
     * The failover prefixes end with a dot so appending the index gives keys like
     * "connect.failover.address.1" and "connect.failover.port.1".
     */
    final static String CONNECT_FAILOVER_ADDRESS = CONNECT + '.' + FAILOVER + '.' + ADDRESS + '.';
    final static String CONNECT_FAILOVER_PORT = CONNECT + '.' + FAILOVER + '.' + PORT + '.';
    final static String VIRTUAL_ADDRESS = VIRTUAL + '.' + ADDRESS;
    final static String VIRTUAL_PORT = VIRTUAL + '.' + PORT;
    final static String CLIENT_KEYSTORE_PATH = CLIENT + '.' + KEYSTORE + '.' + PATH;
    final static String CLIENT_KEYSTORE_PASSWORD = CLIENT + '.' + KEYSTORE + '.' + PASSWORD;
    final static String CLIENT_KEYSTORE_ALIAS = CLIENT + '.' + KEYSTORE + '.' + ALIAS;
    final static String TRUSTSTORE_PATH = TRUSTSTORE + '.' + PATH;
    final static String TRUSTSTORE_PASSWORD = TRUSTSTORE + '.' + PASSWORD;

    /**
     * The failover keys are optional and are deliberately absent from this list.
     */
    final static String[] REQUIRED_PARAMS = new String[]{
            LISTEN_ADDRESS, LISTEN_PORT,
            CONNECT_ADDRESS, CONNECT_PORT,
            VIRTUAL_ADDRESS, VIRTUAL_PORT,
            CLIENT_KEYSTORE_PATH, CLIENT_KEYSTORE_PASSWORD, CLIENT_KEYSTORE_ALIAS,
            TRUSTSTORE_PATH, TRUSTSTORE_PASSWORD
    };

    /**
     * Filled once by main and read only while main builds the tunnel.
     */
    private static Properties config;

    public static void main(String[] args) throws InterruptedException, ProviderException, IOException {

        LOG.log(Level.INFO, "VPN-CLIENT v{0}.", VERSION);

        // Exactly one argument is accepted; zero or several both end the program with status 0
        // rather than an error status.
        if (args.length != 1) {
            LOG.log(Level.WARNING, "Please, provide configuration file path as argument.");
            System.exit(0);
        }

        File configFile = new File(args[0]);
        config = new Properties();

        // Only existence is checked; an unreadable path or a directory fails later in FileReader
        // with an IOException thrown out of main.
        if (!configFile.exists()) {
            LOG.log(Level.SEVERE, "Config file {0} is not exists.", configFile.getCanonicalPath());
            System.exit(0);
        }

        LOG.log(Level.INFO, "Trying run configuration in {0}.", configFile.getCanonicalPath());
        // try-with-resources closes the reader even when load throws.
        try (FileReader reader = new FileReader(configFile)) {
            config.load(reader);
        }

        List<String> missingValues = new ArrayList<>();
        for (String param : REQUIRED_PARAMS) {
            // The "" default makes an absent key and a key with an empty value both count as
            // missing.
            if (config.getProperty(param, "").isEmpty()) {
                missingValues.add(param);
            }
        }

        // All missing keys are reported together, one "name = ?" line each on standard output, so
        // the file can be completed in one pass.
        if (!missingValues.isEmpty()) {
            LOG.log(Level.WARNING, "Please, Fill in the fields respectively in file  {0} : ", configFile.getCanonicalPath());
            for (String name : missingValues) {
                System.out.println("\t" + name + " = ?");
            }
            System.exit(0);
        }

        // The primary target is at index 0, which is where HttpToTunnel starts its connection
        // attempts.
        List<InetSocketAddress> connect = new LinkedList<>();
        // A non-numeric port makes Integer.parseInt throw NumberFormatException, and a port
        // outside 0 to 65535 makes InetSocketAddress throw IllegalArgumentException; neither is
        // caught here.
        connect.add(new InetSocketAddress(
                config.getProperty(CONNECT_ADDRESS),
                Integer.parseInt(config.getProperty(CONNECT_PORT))
        ));
        // An index is added only when both its address and port are set, and gaps are allowed:
        // entries 1 and 3 without 2 give three targets in total.
        for (int i = 1; i <= FAILOVER_MAX; i++) {
            if (!config.getProperty(CONNECT_FAILOVER_ADDRESS + i, "").isEmpty() && !config.getProperty(CONNECT_FAILOVER_PORT + i, "").isEmpty()) {
                connect.add(new InetSocketAddress(
                        config.getProperty(CONNECT_FAILOVER_ADDRESS + i),
                        Integer.parseInt(config.getProperty(CONNECT_FAILOVER_PORT + i))
                ));
            }
        }

        InetSocketAddress listen = new InetSocketAddress(
                config.getProperty(LISTEN_ADDRESS),
                Integer.parseInt(config.getProperty(LISTEN_PORT))
        );
        InetSocketAddress virtual = new InetSocketAddress(
                config.getProperty(VIRTUAL_ADDRESS),
                Integer.parseInt(config.getProperty(VIRTUAL_PORT))
        );
        // Logs the raw configured strings, not the resolved address.
        LOG.log(Level.INFO, "Running VPN client on {0}.",
                config.getProperty(LISTEN_ADDRESS) + ":" + config.getProperty(LISTEN_PORT));

        HttpToTunnel tunnel = new HttpToTunnel(
                listen, connect.toArray(new InetSocketAddress[]{}), virtual,
                config.getProperty(CLIENT_KEYSTORE_PATH),
                config.getProperty(CLIENT_KEYSTORE_PASSWORD),
                config.getProperty(CLIENT_KEYSTORE_ALIAS),
                config.getProperty(TRUSTSTORE_PATH),
                config.getProperty(TRUSTSTORE_PASSWORD)
        );

        tunnel.start();
    }
}

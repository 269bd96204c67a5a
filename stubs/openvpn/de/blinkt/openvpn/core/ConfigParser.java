// Stand-in for the OpenVPN engine's ConfigParser, not the real library: it parses the small set
// of directives the app's configs use and rejects anything else.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    /** Directives that are accepted and need nothing from this stand-in. */
    private static final List<String> IGNORED = Arrays.asList("client", "dev", "resolv-retry", "nobind",
            "persist-key", "persist-tun", "remote-cert-tls", "cipher", "data-ciphers", "auth", "verb",
            "setenv", "key-direction", "comp-lzo");
    private static final List<String> INLINE_BLOCKS = Arrays.asList("ca", "cert", "key", "tls-auth", "tls-crypt");

    private String remoteHost;
    private int remotePort = -1;
    private int defaultPort = 1194;
    private boolean useUdp = true;
    private boolean askUserPass;

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<")) {
                skipInlineBlock(br, line);
                continue;
            }
            String[] args = line.split("\\s+");
            parseDirective(args);
        }
        if (remoteHost == null) {
            throw new ConfigParseError("No remote line in the config");
        }
    }

    public VpnProfile convertProfile() {
        VpnProfile profile = new VpnProfile("converted profile");
        profile.mServerName = remoteHost;
        profile.mServerPort = remotePort != -1 ? remotePort : defaultPort;
        profile.mUseUdp = useUdp;
        profile.mAskUserPass = askUserPass;
        return profile;
    }

    private void parseDirective(String[] args) throws ConfigParseError {
        String name = args[0];
        if (name.equals("remote")) {
            if (args.length < 2 || args.length > 3) {
                throw new ConfigParseError("Expected remote HOST [PORT]");
            }
            // The first remote line is the one used.
            if (remoteHost == null) {
                remoteHost = args[1];
                if (args.length == 3) {
                    remotePort = parsePort(args[2]);
                }
            }
        } else if (name.equals("port")) {
            if (args.length != 2) {
                throw new ConfigParseError("Expected port PORT");
            }
            defaultPort = parsePort(args[1]);
        } else if (name.equals("proto")) {
            if (args.length != 2) {
                throw new ConfigParseError("Expected proto udp|tcp|tcp-client");
            }
            if (args[1].equals("udp")) {
                useUdp = true;
            } else if (args[1].equals("tcp") || args[1].equals("tcp-client")) {
                useUdp = false;
            } else {
                throw new ConfigParseError("Unsupported proto " + args[1]);
            }
        } else if (name.equals("auth-user-pass")) {
            // A bare line asks the user; with an argument the credentials come from elsewhere.
            askUserPass = args.length == 1;
        } else if (!IGNORED.contains(name)) {
            throw new ConfigParseError("Unknown directive " + name);
        }
    }

    /**
     * The block's lines are read and thrown away, so certificates and keys never reach the
     * profile; the library's parser keeps inline ca, cert, key and tls-auth data in the VpnProfile
     * it builds.
     */
    private void skipInlineBlock(BufferedReader br, String openTag) throws IOException, ConfigParseError {
        if (!openTag.endsWith(">")) {
            throw new ConfigParseError("Bad inline tag " + openTag);
        }
        String name = openTag.substring(1, openTag.length() - 1);
        if (!INLINE_BLOCKS.contains(name)) {
            throw new ConfigParseError("Unknown inline block " + openTag);
        }
        String closeTag = "</" + name + ">";
        String line;
        while ((line = br.readLine()) != null) {
            if (line.trim().equals(closeTag)) {
                return;
            }
        }
        throw new ConfigParseError("Unterminated inline block " + openTag);
    }

    private int parsePort(String value) throws ConfigParseError {
        try {
            int port = Integer.parseInt(value);
            if (port > 0 && port <= 65535) {
                return port;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new ConfigParseError("Bad port " + value);
    }
}

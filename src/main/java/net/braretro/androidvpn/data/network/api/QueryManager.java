/*
 * Builds full request URLs for the remote API by appending fixed paths to one base address. The
 * OpenVPN config builders also append query parameters for package, server, protocol and mirror.
 */
package net.braretro.androidvpn.data.network.api;

public class QueryManager {

    /**
     * The API base and the location URL can be pointed elsewhere (such as a stand-in on this
     * machine) with the system properties vpn.api.url and vpn.location.url.
     */
    private final String secretslineAPI = System.getProperty("vpn.api.url", "https://app.vpnservice.example");


    /**
     * Static and mutable: RemoteAPI.updateDomain overwrites it with the first entry of domains.
     */
    public static String mainDomain = "https://vpnservice.example";


    /**
     * Holds exactly one entry, so the index 0 read by RemoteAPI.updateDomain is always present.
     */
    final String[] domains = {"https://vpnservice.example"};

    String auth() {
        return secretslineAPI + "/v1/user/auth";
    }

    String signUp() {
        return secretslineAPI + "/v1/user/signup";
    }

    String forgotPassword() {
        return secretslineAPI + "/v1/user/remind";
    }

    String getServers() {
        return secretslineAPI + "/v1/server/list";
    }

    String getSubscriptions() {
        return secretslineAPI + "/v1/package/list";
    }

    String getToken() {
        return secretslineAPI + "/v1/api/sign";
    }

    /**
     * The only URL here not built on secretslineAPI; it has its own property and default.
     */
    String getLocation() {
        return System.getProperty("vpn.location.url", "http://api4ip.info/api/ip/checker/full");
    }

    String getDoubleMapIn() {
        return secretslineAPI + "/v1/server/double-map-in";
    }

    /**
     * Every query value is an int or a fixed word, so none needs URL encoding. Example: (3, 17,
     * true, false) gives the base plus
     * /v1/openvpn/config-single-complement?idPackage=3&idServer=17&proto=tcp. With isMirror true,
     * &mirror=true is appended last.
     */
    String getSingleOVPN(int idPackage, int idServer, boolean isTcp, boolean isMirror) {
        String protocol = String.format("&proto=%s", isTcp ? "tcp" : "udp");
        String mirror = isMirror ? "&mirror=true" : "";
        return secretslineAPI + "/v1/openvpn/config-single-complement?idPackage=" + idPackage + "&idServer=" + idServer + protocol + mirror;
    }

    String getOnionOVPN(int idPackage, int idServer, boolean isTcp, boolean isMirror) {
        // The protocol is fixed to udp here, whatever isTcp holds.
        String protocol = "&proto=udp";
        String mirror = isMirror ? "&mirror=true" : "";
        return secretslineAPI + "/v1/openvpn/config-onion-complement?idPackage=" + idPackage + "&idServer=" + idServer + protocol + mirror;
    }

    /**
     * Same shape as the single config, with separate entry and exit server ids. For example, (3,
     * 5, 9, false, true) ends in idServerIn=5&idServerOut=9&proto=udp&mirror=true.
     */
    String getDoubleOVPN(int idPackage, int idServerIn, int idServerOut, boolean isTcp, boolean isMirror) {
        String protocol = String.format("&proto=%s", isTcp ? "tcp" : "udp");
        String mirror = isMirror ? "&mirror=true" : "";
        return secretslineAPI + "/v1/openvpn/config-double-complement?idPackage=" + idPackage + "&idServerIn=" + idServerIn + "&idServerOut=" + idServerOut + protocol + mirror;
    }


}

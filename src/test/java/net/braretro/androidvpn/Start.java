package net.braretro.androidvpn;

import java.nio.file.Paths;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import vpnapi.ApiServer;

/**
 * The README's start: runs the API stand-in on this machine, points the app at it and launches the
 * launcher activity under Robolectric (StartSandbox).
 */
public class Start {

    public static void main(String[] args) throws Exception {
        ApiServer api = ApiServer.start(0, Paths.get("target/accounts.txt"));
        System.setProperty("vpn.api.url", api.url());
        System.setProperty("vpn.location.url", api.url() + "/api/ip/checker/full");
        System.out.println("API stand-in at " + api.url());
        Result result = new JUnitCore().run(Request.method(StartSandbox.class, "launch"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        api.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

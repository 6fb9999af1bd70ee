package com.bridavan.elmscantoyota;

import org.junit.Test;

/**
 * The start (README): the ELM327 stand-in serves stubs/car.txt on 127.0.0.1, the Wi-Fi settings
 * point at it, MainActivity runs under Robolectric, and the screen's texts are printed once the
 * link is up. Left out of the test run; `mvn -B test -Pstart` runs it.
 */
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        startConnectedApp();
        System.out.println("ELM327 stand-in on 127.0.0.1:" + server.getLocalPort() + " answering from stubs/car.txt");
        System.out.println("---- screen ----\n" + screenText() + "----------------");
    }
}

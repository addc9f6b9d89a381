package com.musicapp.stub;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in music service once per JVM (port 80) and checks that the app's hosts reach
 * it, which needs the JVM started with -Djdk.net.hosts.file=stubs/resources/hosts (surefire's
 * argLine).
 */
public class MusicServiceRule extends ExternalResource {

    @Override
    protected void before() throws Throwable {
        MusicServiceStandIn.ensureStarted();
        try {
            if (!InetAddress.getByName("api.musicapp.example").isLoopbackAddress()) {
                throw new IllegalStateException("api.musicapp.example is not mapped to 127.0.0.1");
            }
        } catch (UnknownHostException e) {
            throw new IllegalStateException("the app's hosts do not reach the stand-in: start the JVM"
                    + " with -Djdk.net.hosts.file=stubs/resources/hosts", e);
        }
    }
}

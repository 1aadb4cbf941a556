package com.syviza.moviefree;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;
import com.syviza.moviefree.stub.StubServer;

/**
 * Robolectric's application for the tests (found by its name, "Test" + App): Fresco without native
 * code, which the host JVM lacks, and the stand-in server that answers the app's hosts.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).experiment().setNativeCodeDisabled(true).build());
        StubServer.start();
    }
}

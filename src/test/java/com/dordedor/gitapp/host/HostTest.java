package com.dordedor.gitapp.host;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Base of the tests that share one stand-in Jira host (with the app in it) per test class. */
public abstract class HostTest {
    @TempDir
    protected static Path home;
    protected static TestHost host;

    @BeforeAll
    static void startHost() throws Exception {
        host = TestHost.start(home);
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.close();
    }
}

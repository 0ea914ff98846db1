package com.brisalio;

import static org.junit.Assert.assertTrue;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.Autour;
import com.brisalio.autour.LoaderTest;
import com.brisalio.autour.db.Datastore;

import org.junit.After;
import org.junit.Before;

import java.io.FileWriter;

/**
 * A test that begins on the home screen, after a first start has brought a copy of the sample
 * site's content onto the device.
 */
public abstract class HomeStartedTest {
    protected Site site;
    protected Host host;

    @Before
    public void startHome() throws Exception {
        site = new Site();
        host = new Host();
        LoaderTest.firstStart(host);
    }

    /** A later start of the app, which takes the site's edited content as its update. */
    protected void update() {
        host.start(Autour.class);
        assertTrue(host.await(5000, () -> host.find("Yes") != null));
        host.tap("Yes");
        assertTrue(host.await(5000, () -> host.front(HomeActivity.class) != null));
    }

    /** Replaces the device's config.json and loads it; screens built after this follow it. */
    protected void config(String json) throws Exception {
        try (FileWriter out = new FileWriter(Datastore.getFile("assets/json/config.json"))) {
            out.write(json);
        }
        AMConfig.loadAppConfigFile();
    }

    @After
    public void closeSite() throws Exception {
        site.close();
    }
}

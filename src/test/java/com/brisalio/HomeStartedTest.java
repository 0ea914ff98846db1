package com.brisalio;

import static org.junit.Assert.assertTrue;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.autour.Autour;
import com.brisalio.autour.LoaderTest;

import org.junit.After;
import org.junit.Before;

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

    @After
    public void closeSite() throws Exception {
        site.close();
    }
}

package com.brisalio;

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

    @After
    public void closeSite() throws Exception {
        site.close();
    }
}

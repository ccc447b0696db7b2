package com.zalverel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: runs the app from its launcher against the site stand-in, prints
 * the texts of the screen it settles on and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Rule
    public final AppRunner app = new AppRunner();

    @Test
    public void start() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        app.launch();
        System.out.println("Screen: " + app.top().getClass().getSimpleName());
        for (String text : app.texts()) System.out.println("  " + text);
        app.screenshot(new File("target/start.png"));
        System.out.println("Picture: target/start.png");
    }
}

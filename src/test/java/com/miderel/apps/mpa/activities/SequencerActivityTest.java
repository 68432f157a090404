package com.miderel.apps.mpa.activities;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SequencerActivityTest {
    private SequencerScreen screen;

    @After
    public void close() {
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void opensWithTheEngineStateOnTheLcd() throws Exception {
        SequencerScreen.returningUser(1);
        screen = SequencerScreen.start();
        String lcd = screen.lcd();
        assertTrue(lcd, lcd.contains("SEQ 00 untitled\n"));
        assertTrue(lcd, lcd.contains("PRG A BPM 090"));
        assertTrue(lcd, lcd.contains("PRJ <default>"));
    }
}

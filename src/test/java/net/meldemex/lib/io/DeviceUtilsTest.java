/*
 * Checks DeviceUtils.playAssetSound on Robolectric's media player: a found asset starts playing
 * and its player reaches END after completion, while a missing asset leaves a player in END
 * without throwing.
 */
package net.meldemex.lib.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    @Test
    public void assetSoundPlaysAndIsReleasedOnCompletionAndAMissingAssetIsQuiet() {
        Context app = RuntimeEnvironment.getApplication();
        // Every source reports a length of 1000 ms, so idling one second reaches completion; any
        // asset will do, here a flag image.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // A one-slot array, because the create-listener lambda can only write into an effectively
        // final holder.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);

        DeviceUtils.playAssetSound(app, "flags/DE.png");
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());

        // Cleared so that the next assertion is about the player made for the missing asset.
        player[0] = null;
        DeviceUtils.playAssetSound(app, "sounds/none.mp3");
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }
}

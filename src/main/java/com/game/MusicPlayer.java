/*
 * Plays one MIDI track from the /music resources, picked by index into trackNames, once and at a
 * fixed volume. play stops the previous player before building a new one, and loads nothing while
 * musicOn is 0.
 */
package com.game;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
   private Player player;
   private String[] trackNames = new String[]{"bg1.mid", "bg2.mid", "bg3.mid", "bg4.mid", "bg5.mid", "bg6.mid", "sound1.mid"};
   /**
    * Static switch: play still records the track id while this is 0, but loads nothing.
    */
   public static int musicOn = 0;
   public int currentTrack;
   private int volume = 30;

   public MusicPlayer() {
      String[] altTracks = new String[]{"bg1.mid", "bg2.mid", "bg3.mid", "man_mid.wav"};
   }

   /**
    * trackId indexes trackNames, so valid ids run from 0 to 6.
    */
   public final void play(int trackId) {
      System.out.println((new StringBuffer()).append("音乐ID=").append(trackId).toString());
      this.currentTrack = trackId;
      if(musicOn != 0) {
         this.stop();
         InputStream in = "".getClass().getResourceAsStream((new StringBuffer()).append("/music/").append(this.trackNames[trackId]).toString());

         try {
            this.player = Manager.createPlayer(in, "audio/midi");
            // The player is realized and prefetched before start, so the track is loaded before
            // playback begins.
            this.player.realize();
            this.player.prefetch();
            this.player.setLoopCount(1);
            VolumeControl control;
            (control = (VolumeControl)((Controllable)this.player).getControl("VolumeControl")).setLevel(this.volume);
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            this.player.start();
         } catch (MediaException e) {
            ;
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * On the first call player is still null; the resulting exception is caught and ignored, like
    * any other failure here.
    */
   public final void stop() {
      try {
         this.player.stop();
         this.player.deallocate();
         this.player.close();
      } catch (Exception e) {
         ;
      }
   }
}

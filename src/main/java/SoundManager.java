/*
 * Loads a fixed set of MIDI music tracks and WAV effects as MMAPI Players when constructed, then
 * starts and stops them by small numeric ids. Music uses ids 1 to 3 through playMusic and
 * stopMusic, and effects use ids 4 to 14 through playEffect, so a music id passed to playEffect,
 * or an effect id passed to the music methods, does nothing. The players are static and shared by
 * every instance, while soundEnabled and the two music-tracking bytes belong to each instance. The
 * constructor must run before any play or stop call, because those calls use the players directly.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * All players are static, so constructing a second SoundManager reloads them and replaces them for
 * every instance.
 */
public final class SoundManager {
    private static Player coverMusic;
    private static Player cgMusic;
    public static Player storyMusic;
    private static Player walkSound;
    private static Player pickSound;
    private static Player skillSound;
    private static Player slideSound;
    private static Player trapRestSound;
    private static Player trapRevealSound;
    private static Player deathSound;
    private static Player panelUpSound;
    private static Player panelDownSound;
    private static Player winSound;
    private static Player loseSound;
    /**
     * Gates playMusic and playEffect but not stopMusic. As an instance boolean it starts false, so
     * nothing plays until it is set.
     */
    public boolean soundEnabled;
    /**
     * Id of the music last started, set back to 0 by stopMusic.
     */
    private byte playingMusic;
    /**
     * Set to the requested id by playMusic. On stopMusic it takes the id that was playing, so it
     * keeps the last track after playingMusic is cleared. Two stopMusic calls in a row leave it at
     * 0.
     */
    public byte currentMusic;

    public SoundManager() {
        try {
        	// Each resource is read from the root of the classpath. prefetch acquires the player's
        	// resources up front to shorten the delay at start, and a loop count of -1 repeats the
        	// music indefinitely.
        	coverMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/" + "fengmian.mid"), "audio/midi");
            coverMusic.prefetch();
            coverMusic.setLoopCount(-1);
            cgMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/" + "cg.mid"), "audio/midi");
            cgMusic.prefetch();
            cgMusic.setLoopCount(-1);
            storyMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/" + "juqing.mid"), "audio/midi");
            storyMusic.prefetch();
            storyMusic.setLoopCount(-1);
            // Effects use a loop count of 1, so each start plays once.
            walkSound = Manager.createPlayer(this.getClass().getResourceAsStream("/" + "zoubu.wav"), "audio/x-wav");
            walkSound.prefetch();
            walkSound.setLoopCount(1);
            pickSound = Manager.createPlayer(this.getClass().getResourceAsStream("/" + "shiqu.wav"), "audio/x-wav");
            pickSound.prefetch();
            pickSound.setLoopCount(1);
            skillSound = Manager.createPlayer(this.getClass().getResourceAsStream("/" + "shifangjineng.wav"), "audio/x-wav");
            skillSound.prefetch();
            skillSound.setLoopCount(1);
            slideSound = Manager.createPlayer(this.getClass().getResourceAsStream("/" + "shunshenyidong.wav"), "audio/x-wav");
            slideSound.prefetch();
            slideSound.setLoopCount(1);
            trapRestSound = Manager.createPlayer(this.getClass().getResourceAsStream("/" + "xianjinghuibu.wav"), "audio/x-wav");
            trapRestSound.prefetch();
            trapRestSound.setLoopCount(1);
            trapRevealSound = Manager.createPlayer(this.getClass().getResourceAsStream("/" + "xianjingbaolu.wav"), "audio/x-wav");
            trapRevealSound.prefetch();
            trapRevealSound.setLoopCount(1);
        	deathSound = Manager.createPlayer(this.getClass().getResourceAsStream("/" + "siwang.wav"), "audio/x-wav");
            deathSound.prefetch();
            deathSound.setLoopCount(1);
            panelUpSound = Manager.createPlayer(this.getClass().getResourceAsStream("/" + "bankuaishangsheng.wav"), "audio/x-wav");
            panelUpSound.prefetch();
            panelUpSound.setLoopCount(1);
            panelDownSound = Manager.createPlayer(this.getClass().getResourceAsStream("/" + "bankuaixiajiang.wav"), "audio/x-wav");
            panelDownSound.prefetch();
            panelDownSound.setLoopCount(1);
            winSound = Manager.createPlayer(this.getClass().getResourceAsStream("/" + "youxishengli.wav"), "audio/x-wav");
            winSound.prefetch();
            winSound.setLoopCount(1);
            loseSound = Manager.createPlayer(this.getClass().getResourceAsStream("/" + "youxishibai.wav"), "audio/x-wav");
            loseSound.prefetch();
            loseSound.setLoopCount(1);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }

    }

    /**
     * Ids 1 to 3 select the cover, cg and story tracks, and any other id starts nothing. The id is
     * recorded even when sound is disabled or the start fails.
     */
    public final void playMusic(byte id) {
        if (this.soundEnabled) {
            try {
                switch(id) {
                case 1:
                    // 400 is Player.STARTED. A cover track that is already running is stopped
                    // before start is called again.
                    if (coverMusic.getState() == 400) {
                        coverMusic.stop();
                    }

                    coverMusic.start();
                    break;
                case 2:
                    cgMusic.start();
                    break;
                case 3:
                    storyMusic.start();
                }
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }

        this.currentMusic = this.playingMusic = id;
    }

    /**
     * Runs whether or not sound is enabled, so music can still be stopped after soundEnabled is
     * turned off.
     */
    public final void stopMusic(int id) {
        try {
            switch(id) {
            case 1:
                coverMusic.stop();
                break;
            case 2:
                cgMusic.stop();
                break;
            case 3:
                storyMusic.stop();
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }

        this.currentMusic = this.playingMusic;
        this.playingMusic = 0;
    }

    /**
     * Ids 4 to 14 each map to one effect player, in declaration order from walkSound to loseSound.
     * An effect whose player is already in the STARTED state (400) is not started again, so
     * repeated calls with one id while it sounds are ignored.
     */
    public final void playEffect(byte id) {
        if (this.soundEnabled) {
            try {
                switch(id) {
                case 4:
                    if (walkSound.getState() != 400) {
                        walkSound.start();
                    }
                    break;
                case 5:
                    if (pickSound.getState() != 400) {
                        pickSound.start();
                    }
                    break;
                case 6:
                    if (skillSound.getState() != 400) {
                        skillSound.start();
                    }
                    break;
                case 7:
                    if (slideSound.getState() != 400) {
                        slideSound.start();
                    }
                    break;
                case 8:
                    if (trapRestSound.getState() != 400) {
                        trapRestSound.start();
                    }
                    break;
                case 9:
                    if (trapRevealSound.getState() != 400) {
                        trapRevealSound.start();
                    }
                    break;
                case 10:
                	if (deathSound.getState() != 400) {
                		deathSound.start();
                	}
                    break;
                case 11:
                    if (panelUpSound.getState() != 400) {
                        panelUpSound.start();
                    }
                    break;
                case 12:
                    if (panelDownSound.getState() != 400) {
                        panelDownSound.start();
                    }
                    break;
                case 13:
                    if (winSound.getState() != 400) {
                        winSound.start();
                    }
                    break;
                case 14:
                    if (loseSound.getState() != 400) {
                        loseSound.start();
                    }
                }
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }

    }
}

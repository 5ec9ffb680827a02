/*
 * Plays music through MMAPI players when GameCanvas.midiSupported is set, and Nokia tone sounds
 * otherwise. loadSounds must run first, since it fills midiPlayers or sounds and the loaded flags
 * that the play and stop paths check. The current player, sound and track are static, so only one
 * music track is tracked at a time. A request made while the canvas is hidden or paused is kept in
 * pendingSound, and resumePending plays it later.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {

    /**
     * Read for isShown and paused, to decide whether a request plays now or waits.
     */
    public GameCanvas canvas;

    /** MIDI file names */
    public static final String[] midiNames = new String[] {
	"map",
	"gameover",
	"clear",
	"boss",
	"stage1a",
	"stage1s",
	"stage2a",
	"stage2s",
	"stage3a",
	"stage3s"
    };

    /** Sound effect names */
    public static final String[] sfxNames = new String[] {
	"baku",
	"caimsama",
	"cursor",
	"dragon",
	"bress",
	"dragon_dmg",
	"hit0",
	"hit1",
	"hit2"
    };

    /** Per-track flags; 1 means the track may be played and stopped */
    public static final byte[] midiLoops = new byte[] {
	1,
	1,
	1,
	1,
	1,
	1,
	1,
	1,
	1,
	1
    };

    /** Track indices */
    public static final byte[] trackIndex = new byte[] {
	0,
	1,
	2,
	3,
	6,
	5,
	6,
	5,
	6,
	5
    };

    public static Player[] midiPlayers;
    public static Player currentPlayer;
    /**
     * Indexed by track in MIDI mode and by sound index in tone mode; an entry stays false when its
     * load failed.
     */
    private static boolean[] loaded = new boolean[10];
    public static Sound[] sounds;
    public static Sound currentSound;
    public static int currentTrack = -1;
    /**
     * A value of -1 asks the player to loop without end.
     */
    public static int loopCount = -1;
    /**
     * Holds -1 when no sound is waiting.
     */
    public int pendingSound = -1;

    public SoundPlayer(GameCanvas canvas) {
	this.canvas = canvas;
    }

    public void playSound(int id, int loops) {
	playOrDefer(id, loops);
    }

    public void stopSound(int id) {
	stopNow(id);
    }

    public void stopAll() {
	if (GameCanvas.midiSupported) {
	    try {
		if (currentPlayer != null &&
		currentTrack != -1 &&
		midiLoops[currentTrack] == 1) {
		    // Rewinding means the next start of this player begins at the top.
		    currentPlayer.stop();
		    currentPlayer.setMediaTime(0L);
		    currentPlayer = null;
		    currentTrack = -1;
		}
	    } catch (Exception e) { }
	} else {
	    try {
		if (currentSound != null) {
		    currentSound.stop();
		    currentSound = null;
		}
	    } catch (Exception e) { }
	}
    }

    public void loadSounds() {
	if (GameCanvas.midiSupported) {
	    midiPlayers = new Player[midiNames.length];
	    for (int i = 0; i < midiNames.length; i++) {
		loaded[i] = false;
		try {
		    InputStream is = GameCanvas.openResourceStream(
		    midiNames[i] + ".mid");
		    // Realizing and prefetching here lets a later start skip that work; on failure the
		    // track stays unloaded and is ignored.
		    midiPlayers[i] = Manager.createPlayer(is, "audio/midi");
		    midiPlayers[i].realize();
		    midiPlayers[i].prefetch();
		    loaded[i] = true;
		} catch (Exception e) { }
	    }
	} else {
	    sounds = new Sound[sfxNames.length];
	    for (int i = 0; i < sfxNames.length; i++) {
		loaded[i] = false;
		try {
		    // Tone resources are named by index, so sounds[0] comes from "0.sound".
		    sounds[i] = new Sound(GameCanvas.readResource(
		    i + ".sound"), Sound.FORMAT_TONE);
		    loaded[i] = true;
		} catch (Exception e) { }
	    }
	}
    }

    public void playOrDefer(int id, int loops) {
	if (!canvas.isShown() || canvas.paused) {
	    pendingSound = id;
	} else {
	    playNow(id, loops);
	}
    }

    public void playNow(int id, int loops) {
	if (GameCanvas.midiSupported) {
	    try {
		// An id maps to a track through trackIndex; id 4 plays track 6.
		if (id >= trackIndex.length) return;
		byte track = trackIndex[id];
		if (!loaded[track]) return;
		// Stops the playing track first, so at most one player runs at a time.
		if (currentPlayer != null) {
		    currentPlayer.stop();
		    currentPlayer.setMediaTime(0L);
		    currentPlayer = null;
		    currentTrack = -1;
		}
		if (midiLoops[track] == 1 && GameCanvas.soundEnabled[0]) {
		    currentPlayer = midiPlayers[track];
		    loopCount = loops;
		    // A loop count of 0 means endless; for example, loops 0 becomes -1.
		    if (loopCount == 0) loopCount = -1;
		    currentPlayer.setLoopCount(loopCount);
		    currentPlayer.start();		
		    currentTrack = track;
		}
	    } catch (Exception e) { }
	} else {
	    try {
		// Tone ids start at 12, so id 12 plays sounds[0].
		id -= 12;
		if (id < 0 || !loaded[id]) return;
		if (GameCanvas.soundEnabled[0]) {
		    currentSound = sounds[id];
		    currentSound.play(loops);
		}		
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    public void stopNow(int id) {
	if (GameCanvas.midiSupported) {
	    try {
		if (id >= trackIndex.length) return;
		byte track = trackIndex[id];
		if (!loaded[track]) return;
		if (currentPlayer != null) {
		    // Only stops the track if it is the one now playing.
		    if (currentTrack == track) {
			currentPlayer.stop();
			currentPlayer.setMediaTime(0L);
			currentPlayer = null;
			currentTrack = -1;
		    }
		}
	    } catch (Exception e) { }
	} else {
	    try {
		id -= 12;
		if (id < 0 || !loaded[id]) return;
		sounds[id].stop();
		if (sounds[id] == currentSound) {
		    currentSound = null;
		}
	    } catch (Exception e) { }
	}
    }

    public void stopLooping() {
	if (GameCanvas.midiSupported) {
	    if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
		// Only an endless track is remembered, so resumePending can restart it after a pause.
		if (loopCount == -1) {
		    pendingSound = currentTrack;
		    stopAll();
		}
	    }
	}
    }

    public void resumePending() {
	if (pendingSound >= 0) {
	    // Passing 0 makes a MIDI track loop without end.
	    playNow(pendingSound, 0);
	    pendingSound = -1;
	}
    }

}

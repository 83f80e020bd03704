package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Keeps up to 12 players by id; every call on an empty slot does nothing.
 */
public final class SoundPlayer
{
    public ImageCache imageCache;
    public Player players[];
    public int volume;
    // The sound the volume and mute items act on: the one last started.
    public int volumeTarget;
    // Whether sound can be played at all: set once a sound could be made.
    public boolean soundOn;

    public SoundPlayer(ImageCache imageCache)
    {
        this.imageCache = imageCache;
        players = new Player[12];
        volumeTarget = 0;
        soundOn = false;
    }

    /**
     * The folder gives the type: /midi/ sounds are MIDI files and /amr/ sounds AMR files. With
     * prefetch 1 the player is made ready to start at once. A sound that can't be made is left out.
     */
    public final void load(int id, String path, int prefetch)
    {
        // Any path not under /amr/ is taken as MIDI.
        String type = "audio/midi";
        String extension = ".mid";
        if (path.startsWith("/amr/"))
        {
            type = "audio/amr";
            extension = ".amr";
        }
        // The extension is added here, so callers pass paths without it.
        byte data[] = imageCache.readResource(path + extension);
        try
        {
            Player player = null;
            if (data != null)
                player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            // A player that comes back closed has no device to play on.
            if (player == null || player.getState() == Player.CLOSED)
            {
                System.out.println("sound left out: " + path);
                return;
            }
            // realize comes before prefetch, as a Player must pass through its states in this
            // order.
            player.realize();
            if (prefetch == 1)
                player.prefetch();
            players[id] = player;
            // One sound loading is enough to turn sound on.
            soundOn = true;
        }
        catch (Exception e)
        {
            System.out.println("sound left out: " + path);
        }
    }

    // loops -1 repeats until stopped; volume 0 plays nothing.
    public final void play(int id, int volume, int loops)
    {
        Player player = players[id];
        if (player == null || volume == 0)
            return;
        try
        {
            // A running sound is stopped and rewound, so playing it again starts it over.
            if (player.getState() == Player.STARTED)
                player.stop();
            player.setMediaTime(0L);
            player.setLoopCount(loops);
            // The level is set before start so the first notes already play at it.
            setVolume(id, volume);
            player.start();
            // Set only after start succeeds; on an exception volumeTarget stays on the sound
            // played before.
            volumeTarget = id;
        }
        catch (Exception e) { }
    }

    public final void stop(int id)
    {
        if (players[id] == null)
            return;
        try
        {
            players[id].stop();
        }
        catch (Exception e) { }
    }

    public final boolean isPlaying(int id)
    {
        return players[id] != null && players[id].getState() == Player.STARTED;
    }

    public final void unload(int id)
    {
        if (players[id] == null)
            return;
        players[id].close();
        // The slot is emptied so later calls on this id return early instead of using a closed
        // player.
        players[id] = null;
    }

    public final void setVolume(int id, int volume)
    {
        if (players[id] == null)
            return;
        VolumeControl control = (VolumeControl)players[id].getControl("VolumeControl");
        // A player without a VolumeControl plays at its own level.
        if (control != null)
            control.setLevel(volume);
    }
}

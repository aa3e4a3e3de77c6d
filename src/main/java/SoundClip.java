import javax.microedition.media.Manager;
import javax.microedition.media.Player;

//
// One sound resource played through MMAPI. Only one clip sounds at a time, and a clip never cuts
// off one of higher priority. A clip the phone can't play stays silent.
//
public final class SoundClip {
    private static boolean enabled = true;
    private static SoundClip current;
    private final String resName;
    private final int priority;
    private Player player;

    public SoundClip(final String resName, final int priority) {
        this.resName = resName;
        this.priority = priority;
        this.open();
    }

    private void open() {
        try {
            // The MIME type is picked by file ending: ".mid" as MIDI, any other name as AMR. Any
            // failure here leaves player null, so the clip stays silent.
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.resName), this.resName.endsWith(".mid") ? "audio/midi" : "audio/amr");
            if (this.player != null && this.player.getState() != Player.CLOSED) {
                // Prefetching now moves loading out of play(); a player already closed is dropped
                // instead.
                this.player.prefetch();
            } else {
                this.player = null;
            }
        }
        catch (Exception ex) {
            this.player = null;
        }
    }

    private boolean isPlaying() {
        return this.player != null && this.player.getState() == Player.STARTED;
    }

    public final void play() {
        if (!enabled || this.player == null || this.isPlaying()) {
            return;
        }
        // Only a clip of strictly higher priority that is still sounding wins; an equal or lower
        // one is cut off.
        if (current != null && current.priority > this.priority && current.isPlaying()) {
            return;
        }
        // Runs before reopening and starting, so at most one clip sounds and current never points
        // at a stopped clip.
        stopAll();
        // A clip that played to its end may have been closed by the phone, so it is opened again.
        if (this.player.getState() == Player.CLOSED) {
            this.open();
        }
        try {
            this.player.setMediaTime(0L);
            this.player.start();
            // Set only once start succeeded; after a failure current stays null from stopAll.
            current = this;
        }
        catch (Exception ex) {
        }
    }

    public static void stopAll() {
        if (current != null) {
            try {
                current.player.stop();
            }
            catch (Exception ex) {
            }
            // Cleared even when stop threw, so a broken player is not stopped again.
            current = null;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(final boolean on) {
        enabled = on;
        // Switching on starts nothing; only switching off touches the clip that sounds.
        if (!on) {
            stopAll();
        }
    }

    public static void toggle() {
        setEnabled(!enabled);
    }
}

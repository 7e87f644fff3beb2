package com.garmedor.sound;

import com.norvabex.io.StreamUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Handles the actual playing of files.
 */
public class SoundPlayer implements Runnable {
    public enum Sound {
        ALERT("note.wav"),
        END_COMPARE("chord.wav");

        private final String name;
        Sound(String name) {
            this.name = name;
        }

        @Override public String toString() {
            return name;
        }
    }

    /**
     * Interrupts all running players; the executor cannot be reused afterwards.
     */
    public static void shutdownExecutor() {
        exec.shutdownNow();
    }

    /** Executor that controls all threads this class creates. */
    private static final ExecutorService exec = Executors.newCachedThreadPool();
    private static final Logger LOG = LoggerFactory.getLogger(SoundPlayer.class);

    /** Format of the audio. */
    private AudioFormat audioFormat = null;
    /** Input stream of the audio. */
    private AudioInputStream audioStream = null;

    /** Name of the Resource to play. */
    private String name;
    /** Path of the file to play. */
    private File path;

    /** Indicates whether or not the audio is paused. */
    private volatile boolean pause = false;

    /** Indicates whether or not the audio is playing. */
    private volatile boolean playing = false;

    /** Handle to the data line. */
    private SourceDataLine sourceLine = null;

    /** Indicates whether or not to stop the audio. */
    private volatile boolean stop = false;

    /** Volume in dB to play at. */
    private volatile float volume_dB = 0.0f;

    /** Initializes an empty sound player. */
    public SoundPlayer() { }

    /**
     * Initialize a sound player.
     * @param path the file in the file system to play.
     */
    public SoundPlayer(File path) {
        this.path = path;
    }

    /**
     * Initialize a sound player.
     * @param name the name of the Resource to play.
     */
    public SoundPlayer(String name) {
        this.name = name;
    }

    /** Gets whether or not the audio is paused. */
    public boolean isPaused() {
        return pause;
    }

    /** Gets whether or not the audio is playing. */
    public boolean isPlaying() {
        return playing;
    }

    /** Should be overridden if the subclass needs to know when a sound is paused. */
    public void onPause() { }

    /** Should be overridden if the subclass needs to know when a sound is played. */
    public void onPlay() { }

    /** Should be overridden if the subclass needs to know when a sound is resumed. */
    public void onResume() { }

    /** Should be overridden if the subclass needs to know when a sound is stopped. */
    public void onStop() { }

    /** Pauses the audio. */
    public void pause() {
        pause = true;
        onPause();
    }

    /** Starts the audio. */
    public void play() {
        // Each call runs on a pooled thread, so play() returns before the sound finishes.
        exec.execute(this);
    }

    /**
    * Plays the sound.
    * @throws FileNotFoundException if the file wasn't found.
    * @throws IOException if there was an I/O error.
    * @throws UnsupportedAudioFileException if the file type is unsupported.
    * @throws LineUnavailableException if the SoundPlayer cannot find the available output location.
    */
    public void playSound() throws FileNotFoundException, UnsupportedAudioFileException, IOException,
            LineUnavailableException {
        // Set before any opening so isPlaying() reports true at once; every path, including an
        // exception, resets it at the end.
        playing = true;
        AudioInputStream ais = null;
        try {
            // A resource name wins over a file path when both are set; only names ending in .wav
            // or .aiff (any case) are opened, anything else leaves ais null.
            if(name != null) {
                String _name = name.toLowerCase();
                if(_name.endsWith(".wav") || _name.endsWith(".aiff")) {
                    InputStream is = SoundPlayer.class.getResourceAsStream(name);
                    try {
                        ais = AudioSystem.getAudioInputStream(new BufferedInputStream(is));
                    } finally {
                        if(ais == null)
                            StreamUtil.closeSilently(is);
                    }
                }
            } else if(path != null) {
                String _name = path.toString().toLowerCase();
                if(_name.endsWith(".wav") || _name.endsWith(".aiff"))
                    ais = AudioSystem.getAudioInputStream(path);
            }
            // Reached when neither source is set or the extension is not .wav/.aiff; the thrown
            // exception is logged by run().
            if(ais == null)
                throw new IllegalArgumentException("Unsupported audio format");
            AudioFormat baseFormat = ais.getFormat();
            // Converts to 16-bit signed little-endian PCM at the source rate; frame size is
            // channels * 2 bytes, so stereo gives 4 bytes per frame.
            audioFormat = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    baseFormat.getSampleRate(),
                    16,
                    baseFormat.getChannels(),
                    baseFormat.getChannels() * 2,
                    baseFormat.getSampleRate(),
                    false);
            audioStream = AudioSystem.getAudioInputStream(audioFormat, ais);
            // 4096 bytes is 1024 stereo 16-bit frames per write.
            byte[] data = new byte[4096];
            try {
                SourceDataLine res = null;
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
                res = (SourceDataLine)AudioSystem.getLine(info);
                res.open(audioFormat);
                sourceLine = res;
                onPlay();
                sourceLine.start();

                int nBytesRead = 0;
                // Loops until end of stream (-1) or stop() is called; while paused it spins
                // without reading or sleeping.
                while(nBytesRead != -1 && !stop) {
                    if(!pause) {
                        playing = true;
                        nBytesRead = audioStream.read(data, 0, data.length);
                        if(nBytesRead != -1 ) {
                            // Gain is reapplied on every chunk so setVolume changes take effect
                            // during playback; lines without MASTER_GAIN play at their own level.
                            if(sourceLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                                FloatControl control = (FloatControl)sourceLine.getControl(FloatControl.Type.MASTER_GAIN);
                                control.setValue(volume_dB);
                            }
                            sourceLine.write(data, 0, nBytesRead);
                        }
                        // Skips the playing=false below, which only runs while paused.
                        continue;
                    }
                    playing = false;
                }
                // Drain lets buffered audio finish before the line is stopped and closed; after
                // stop() this still plays out what was already written.
                sourceLine.drain();
            }catch(LineUnavailableException e) {
                e.printStackTrace();
            } finally {
                if(sourceLine != null) {
                    sourceLine.stop();
                    sourceLine.close();
                }
            }
        } finally {
            // Both streams are closed whether playback ends or fails; the converted stream wraps
            // ais.
            StreamUtil.closeSilently(audioStream);
            StreamUtil.closeSilently(ais);
            playing = false;
            onStop();
        }
    }

    /** Resumes the audio from where it was paused. */
    public void resume() {
        pause = false;
        onResume();
    }

    /** Runs the playSound() method, so it can be ran using an Executor. */
    @Override
    public synchronized void run() {
        // Flags are reset per run so a player that was stopped or paused can be played again.
        stop = false;
        pause = false;

        try {
            playSound();
        } catch(Throwable t) {
            LOG.error("Couldn't play sound: ", t);
        }
    }

    /**
     * Sets the file to be played.
     * @param filename the name of the file.
     */
    public void setFile(String filename) {
        this.name = filename;
    }

    /**
     * A linear factor is turned into decibels: null means 1.0 (0 dB), values at or below 0 are
     * clamped to 1.0E-4, which gives -80 dB; 0.5 gives about -6.02 dB.
     */
    public void setVolume(Float volume) {
        volume = volume == null ? 1.0f : volume;
        volume = volume <= 0 ? 1.0E-4f : volume;
        setVolumeInDecibels((float)(20.0 * (Math.log(volume) / Math.log(10.0))));
    }

    /**
     * Null means 0 dB, i.e. no gain change.
     */
    public void setVolumeInDecibels(Float decibels) {
        decibels = decibels == null ? 0.0f : decibels;
        volume_dB = decibels;
    }

    /** Stops the audio. */
    public void stop() {
        stop = true;
    }
}

// Stand-in for the AudioProcessor of the audio.core.dispatch library (TarsosDSP-like, served by no
// registry): a step that an AudioDispatcher runs on each block of audio.
package audio.core.dispatch;

public interface AudioProcessor {

    /** Returns false to stop the blocks from reaching the processors after this one. */
    boolean process(AudioEvent audioEvent);

    void processingFinished();
}

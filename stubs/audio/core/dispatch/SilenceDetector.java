// Stand-in for the SilenceDetector of the audio.core.dispatch library (TarsosDSP-like, served by no
// registry): a sound-level meter; the stand-in dispatcher gives it no audio, so it always reads silence.
package audio.core.dispatch;

public class SilenceDetector implements AudioProcessor {

    public SilenceDetector(double silenceThreshold, boolean breakProcessingQueueOnSilence) {
    }

    /** The sound pressure level of the last block in dB: minus infinity, as no audio arrives. */
    public double currentSPL() {
        return Double.NEGATIVE_INFINITY;
    }

    @Override
    public boolean process(AudioEvent audioEvent) {
        return true;
    }

    @Override
    public void processingFinished() {
    }
}

// Stand-in for the AudioDispatcher of the audio.core.dispatch library (TarsosDSP-like, served by no
// registry): it has no audio input, so run() ends at once and its processors receive no audio.
package audio.core.dispatch;

import java.util.ArrayList;
import java.util.List;

public class AudioDispatcher implements Runnable {

    private final List<AudioProcessor> audioProcessors = new ArrayList<>();
    private volatile boolean stopped;

    public void addAudioProcessor(AudioProcessor audioProcessor) {
        audioProcessors.add(audioProcessor);
    }

    @Override
    public void run() {
        stop();
    }

    public void stop() {
        if (!stopped) {
            stopped = true;
            for (AudioProcessor processor : audioProcessors) {
                processor.processingFinished();
            }
        }
    }

    public boolean isStopped() {
        return stopped;
    }
}

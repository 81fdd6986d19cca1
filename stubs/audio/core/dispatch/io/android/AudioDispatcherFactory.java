// Stand-in for the AudioDispatcherFactory of the audio.core.dispatch library (TarsosDSP-like, served
// by no registry): the microphone is never opened, so the dispatcher it gives hears nothing.
package audio.core.dispatch.io.android;

import audio.core.dispatch.AudioDispatcher;

public class AudioDispatcherFactory {

    public static AudioDispatcher fromDefaultMicrophone(int sampleRate, int audioBufferSize, int bufferOverlap) {
        return new AudioDispatcher();
    }
}

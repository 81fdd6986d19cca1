// Stand-in for the AudioEvent of the audio.core.dispatch library (TarsosDSP-like, served by no
// registry): a block of audio handed to each AudioProcessor. The stand-in dispatcher hears none.
package audio.core.dispatch;

public class AudioEvent {
}

// Stand-in for media.codec.audio.AudioConfig, an audio-encoder type of unknown origin that no registry
// serves; the app only declares fields of it.
package media.codec.audio;

public class AudioConfig {
}

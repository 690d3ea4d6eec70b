/*
 * Stand-in for a sound device (not part of the game). These machines have no audio line, so Java
 * Sound's own synthesizer cannot open and MicroEmulator's MIDI player never starts a track. This
 * provider offers one synthesizer that opens and takes every MIDI message without making a sound,
 * so the emulator's player can open, start, loop and stop the game's tracks. It is on the class
 * path of the tests and of the README's start command only, never in the game JAR.
 */
package soundstub;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;

public class SilentSynthesizerProvider extends MidiDeviceProvider {

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {SilentSynthesizer.INFO};
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        if (info != SilentSynthesizer.INFO) {
            throw new IllegalArgumentException("not a device of this provider: " + info);
        }
        return new SilentSynthesizer();
    }
}

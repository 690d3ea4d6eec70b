/*
 * Stand-in for a sound device (not part of the game): a MIDI synthesizer that opens without an
 * audio line and takes every message it is sent without playing it. See SilentSynthesizerProvider.
 */
package soundstub;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;

public class SilentSynthesizer implements Synthesizer {

    static final Info INFO = new Info("Silent Synthesizer", "stub", "MIDI synthesizer without sound", "1.0") {
    };

    private final List<Receiver> receivers = new ArrayList<Receiver>();
    private boolean open;
    private long openedAt;

    public Info getDeviceInfo() {
        return INFO;
    }

    public void open() {
        if (!open) {
            open = true;
            openedAt = System.nanoTime();
        }
    }

    public void close() {
        open = false;
        receivers.clear();
    }

    public boolean isOpen() {
        return open;
    }

    public long getMicrosecondPosition() {
        return open ? (System.nanoTime() - openedAt) / 1000 : -1;
    }

    public int getMaxReceivers() {
        return -1;
    }

    public int getMaxTransmitters() {
        return 0;
    }

    public Receiver getReceiver() {
        Receiver receiver = new Receiver() {
            public void send(MidiMessage message, long timeStamp) {
                // no sound device: the message is taken and dropped
            }

            public void close() {
                receivers.remove(this);
            }
        };
        receivers.add(receiver);
        return receiver;
    }

    public List<Receiver> getReceivers() {
        return new ArrayList<Receiver>(receivers);
    }

    public Transmitter getTransmitter() {
        // Java Sound's own synthesizer refuses a transmitter with the checked
        // MidiUnavailableException, while this stub throws the unchecked
        // UnsupportedOperationException instead.
        throw new UnsupportedOperationException("a synthesizer has no transmitter");
    }

    public List<Transmitter> getTransmitters() {
        return new ArrayList<Transmitter>();
    }

    public int getMaxPolyphony() {
        return 0;
    }

    public long getLatency() {
        return 0;
    }

    public MidiChannel[] getChannels() {
        // Java Sound's own synthesizer gives 16 MIDI channels here; this stub gives none, so a
        // caller that reaches for a channel finds an empty array.
        return new MidiChannel[0];
    }

    public VoiceStatus[] getVoiceStatus() {
        return new VoiceStatus[0];
    }

    public boolean isSoundbankSupported(Soundbank soundbank) {
        return false;
    }

    public boolean loadInstrument(Instrument instrument) {
        return false;
    }

    public void unloadInstrument(Instrument instrument) {
    }

    public boolean remapInstrument(Instrument from, Instrument to) {
        return false;
    }

    public Soundbank getDefaultSoundbank() {
        return null;
    }

    public Instrument[] getAvailableInstruments() {
        return new Instrument[0];
    }

    public Instrument[] getLoadedInstruments() {
        return new Instrument[0];
    }

    public boolean loadAllInstruments(Soundbank soundbank) {
        return false;
    }

    public void unloadAllInstruments(Soundbank soundbank) {
    }

    public boolean loadInstruments(Soundbank soundbank, Patch[] patches) {
        return false;
    }

    public void unloadInstruments(Soundbank soundbank, Patch[] patches) {
    }
}

/*
 * Exercises FSKDecoder.main end to end: bits turns text into a framed bit string, fsk renders it
 * as 48 kHz FSK samples, and listen writes them to a temporary WAV named by the microphone
 * property, runs main on its own thread with stdout captured and stdin piped, then presses ENTER.
 * chars keeps only the decoded-character lines for the assertions. System.in, System.out and that
 * property are process-wide, so every run shares them.
 */
package com.tallevia.fskdecoder.fft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class FSKDecoderTest {
	private static final int		BITSAMPLECOUNT = 1056; // one bit at 45.45 bit/s and 48000 Hz
	/**
	 * A third of a bit, so each bit spans exactly three chunks; fsk and the saved-file checks both
	 * count in these.
	 */
	private static final int		CHUNKSAMPLECOUNT = 352;

	/* Idle 1 bits, then each character as a 0 start bit, its seven bits MSB first and a 1 bit. */
	private static String bits(String text) {
		// Two bit-times of idle mark before the first start bit and after the last stop bit.
		StringBuilder bits = new StringBuilder("11");
		for(char c : text.toCharArray())
			bits.append('0').append(String.format("%7s", Integer.toBinaryString(c)).replace(' ', '0')).append('1');
		return bits.append("11").toString();
	}

	/* 48 kHz FSK of bits: '1' is 1085 Hz, '0' is 915 Hz and '-' silence. The chunk otherChunk
	 * (0 to 2, -1 for none) of every bit carries the other tone. */
	private static short[] fsk(String bits, double amplitude, int otherChunk) {
		short[] samples = new short[bits.length() * BITSAMPLECOUNT];
		double phase = 0;
		for(int i = 0; i < samples.length; i++) {
			char bit = bits.charAt(i / BITSAMPLECOUNT);
			// The chunk index i % 1056 / 352 runs 0 to 2; where it equals otherChunk the tone is
			// flipped, so with otherChunk 1 the middle third of a '1' bit is 915 Hz.
			boolean one = (bit == '1') != (i % BITSAMPLECOUNT / CHUNKSAMPLECOUNT == otherChunk);
			// Phase accumulates across samples, so tone changes stay continuous instead of
			// jumping.
			phase += 2 * Math.PI * (one ? 1085 : 915) / 48000;
			samples[i] = bit == '-' ? 0 : (short)Math.round(amplitude * 32767 * Math.sin(phase));
		}
		return samples;
	}

	/* Runs main with the samples as its microphone, presses ENTER once the output holds until (or
	 * after ten seconds) and returns the output. */
	private static String listen(short[] samples, String until) throws Exception {
		ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(samples);
		File wav = File.createTempFile("signal", ".wav");
		wav.deleteOnExit();
		// 16-bit signed mono little-endian, matching the byte order the buffer was filled in.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes.array()), new AudioFormat(48000, 16, 1, true, false), samples.length), AudioFileFormat.Type.WAVE, wav);
		System.setProperty("microphone", wav.getPath());

		PrintStream stdout = System.out;
		InputStream stdin = System.in;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PipedOutputStream keyboard = new PipedOutputStream();
		// Both streams are swapped before the thread starts, so main sees the pipe and the capture
		// stream from its first call.
		System.setIn(new PipedInputStream(keyboard));
		System.setOut(new PrintStream(output, true));
		Thread main = new Thread(() -> FSKDecoder.main(new String[0]));
		try {
			main.start();
			// Polls up to 100 times at 100 ms, about ten seconds, then sends ENTER whether or not
			// the text appeared.
			for(int i = 0; i < 100 && !output.toString().contains(until); i++)
				Thread.sleep(100);
			keyboard.write('\n');
			keyboard.flush();
			// Waits at most ten seconds; the output is returned even if main is still running.
			main.join(10000);
		} finally {
			System.setOut(stdout);
			System.setIn(stdin);
		}
		return output.toString();
	}

	private static List<String> chars(String output) {
		return output.lines().filter(line -> line.startsWith(" *** char: ")).collect(Collectors.toList());
	}

	@Test
	public void listensDecodesAndSavesUntilEnter() throws Exception {
		short[] samples = fsk(bits("Hi!"), 0.5, -1);
		String output = listen(samples, "!(33)");
		assertEquals(List.of(" *** char: H(72)", " *** char: i(105)", " *** char: !(33)"), chars(output));
		assertTrue(output.endsWith("Recording stopped." + System.lineSeparator()));

		AudioInputStream saved = AudioSystem.getAudioInputStream(new File("output.wav"));
		// Saved length is rounded down to whole chunks: "Hi!" is 2 + 3 × 9 + 2 = 31 bits, 31 ×
		// 1056 = 32736 samples, exactly 93 chunks of 352.
		assertEquals(samples.length / CHUNKSAMPLECOUNT * CHUNKSAMPLECOUNT, saved.getFrameLength());
		ByteBuffer savedBytes = ByteBuffer.wrap(saved.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
		// fsk at amplitude 0.5 peaks near 16384, so a 32767 at each chunk start can only come from
		// what main writes.
		for(int i = 0; i < saved.getFrameLength(); i += CHUNKSAMPLECOUNT)
			assertEquals(32767, savedBytes.getShort(i * 2));
	}

	/* The decoder's rules: each tone's power at its own bin, the reset, the vote of three chunks. */
	@Test
	public void decodesWeakSignal() throws Exception {
		// Amplitude 0.05 is a tenth of the other tests' level.
		assertEquals(List.of(" *** char: A(65)", " *** char: B(66)", " *** char: C(67)", " *** char: D(68)"), chars(listen(fsk(bits("ABCD"), 0.05, -1), "D(68)")));
	}

	@Test
	public void silenceResetsTheByte() throws Exception {
		// '?' is 0111111: silence in place of its first bit leaves 1 bits, idle once the byte is reset.
		String bits = bits("?A").replaceFirst("00111111", "0-111111");
		// Only 'A' is expected: the character hit by silence is dropped rather than decoded.
		assertEquals(List.of(" *** char: A(65)"), chars(listen(fsk(bits, 0.5, -1), "A(65)")));
	}

	@Test
	public void threeChunksVoteForEachBit() throws Exception {
		// With otherChunk 1 every bit's middle chunk carries the wrong tone, and the two other
		// chunks must outvote it.
		assertEquals(List.of(" *** char: O(79)", " *** char: K(75)"), chars(listen(fsk(bits("OK"), 0.5, 1), "K(75)")));
	}
}

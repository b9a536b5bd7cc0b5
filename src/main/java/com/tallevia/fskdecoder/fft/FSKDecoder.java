/*
 * Decodes binary FSK tones from a 48 kHz mono 16-bit capture line. main opens the line, runs the
 * decoder on its own thread and interrupts it when ENTER is pressed. run reads one-third-bit
 * chunks and takes a complex FFT of each chunk. It compares the bins nearest the two tones, votes
 * three chunks into a bit and prints each eight-bit group as a character. Every chunk is also
 * re-encoded and written to output.wav after the thread stops.
 */
package com.tallevia.fskdecoder.fft;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class FSKDecoder implements Runnable {
	private static final int		SAMPLERATE = 48000;
	private static final int		BUFFERSIZE = 48000;

	private static final int		FREQ0 = 915; // bit 0 freq [Hz]
	private static final int		FREQ1 = 1085; // bit 1 freq [Hz]
	private static final double		BITSPERSEC = 45.45; // bits/sec

	/**
	 * Compared against raw FFT magnitudes, which grow with chunk length and input amplitude.
	 */
	private static final double		PWRTHRESHOLD = 5;

	private TargetDataLine 			tdl;
	private DoubleFFT_1D 			fft;

	/**
	 * The line must already be open; run starts and closes it, so each instance serves one
	 * session.
	 */
	public FSKDecoder(TargetDataLine tdl) {
		this.tdl = tdl;
	}

	/* Turns an array of pcm doubles to a byte array. */
	private byte[] getBytesFromDoubles(double[] audioData, int storedSamples) {
		// Two bytes per sample, low byte first, matching the little-endian format writeWavFile
		// declares.
		byte audioDataBytes[] = new byte[storedSamples*2];

		// Clamping writes back into audioData; -1.0 maps to -32768, 0.0 to round(32767.5) - 32768
		// = 0, and 1.0 to 32767.
		for(int i = 0; i < storedSamples; i++) {
			// Clamp to [-1...1]
			audioData[i] = Math.min(1.0d, Math.max(-1.0d, audioData[i]));

			// Convert from double to short - rounding the end result.
			int sample = (int)Math.round(((audioData[i] + 1.0d) * 65535.0d / 2.0d)) - 32768;

			// Fill up low and high bytes.
			byte high = (byte) ((sample >> 8) & 0xFF);
			byte low = (byte) (sample & 0xFF);

			audioDataBytes[i*2] = low;
			audioDataBytes[i*2+1] = high;
		}

		return audioDataBytes;
	}

	private void writeWavFile(byte audioDataBytes[], int storedSamples, String fileName) {
		AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, SAMPLERATE, 16, 1, 2, SAMPLERATE, false);
		AudioInputStream audioInputStream = new AudioInputStream(new ByteArrayInputStream(audioDataBytes), audioFormat, storedSamples);
		try(FileOutputStream fileOutputStream = new FileOutputStream(fileName)) {
			AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, fileOutputStream);
			audioInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// At 45.45 bit/s a bit is round(1056.1) = 1056 samples and a chunk is 352 samples, so
		// three chunks make one bit.
		int oneBitSampleCount = (int)Math.round(1 / BITSPERSEC * SAMPLERATE);
		int oneChunkSampleCount = (int)Math.round(oneBitSampleCount / 3.0d);

		System.out.println("One bit length: " + 1 / BITSPERSEC + " seconds, " + oneBitSampleCount + " samples");
		System.out.println("One chunk length: " + 1 / BITSPERSEC / 3 + " seconds, " + oneChunkSampleCount + " samples");

		byte[] abBuffer = new byte[oneChunkSampleCount * 2];
		double[] abBufferDouble = new double[oneChunkSampleCount];

		int[] chunkResults = new int[3];
		int chunkResultp = 0;
		int byteResult = 0, byteResultp = 0;
		int numberOfInvalidResults = 0;

		fft = new DoubleFFT_1D(abBufferDouble.length);

		double PWRFreq0, PWRFreq1;

		// Interleaved real/imaginary pairs: 704 doubles for 352 complex points.
		double[] fftData = new double[abBuffer.length];
		// Index of each tone's real part in fftData, which holds bin k's real and imaginary parts
		// at 2k and 2k+1: 915 Hz is bin round(6.71) = 7 at 14 and 1085 Hz is bin round(7.96) = 8 at 16.
		int binOfFreq0 = 2 * (int)Math.round(FREQ0 * 1.0 / SAMPLERATE * abBufferDouble.length);
		int binOfFreq1 = 2 * (int)Math.round(FREQ1 * 1.0 / SAMPLERATE * abBufferDouble.length);

		System.out.println("Bin of freq. 0 (" + FREQ0 + "Hz): " + binOfFreq0);
		System.out.println("Bin of freq. 1 (" + FREQ1 + "Hz): " + binOfFreq1);

		int bytesRead;
		int samplesRead;

		tdl.start();
		try {
			while(!Thread.interrupted()) {
				// Interrupting during the sleep throws InterruptedException, which ends the loop
				// like the while check does.
				while(tdl.available() < abBuffer.length)
					Thread.sleep(0, 1);

				bytesRead = tdl.read(abBuffer, 0, abBuffer.length);

				samplesRead = bytesRead / 2;
				// The signed high byte keeps its sign through the shift, so dividing by 32768
				// gives roughly [-1, 1).
				for(int i = 0; i < samplesRead; i++)
					abBufferDouble[i] = (((abBuffer[i*2] & 0xff) | ((abBuffer[i*2+1] << 8)))) / 32768.0;

				// Zeroing leaves zero padding when fewer than 352 samples were read.
				for(int i = 0; i < fftData.length; i++)
					fftData[i] = 0;

				for(int i = 0; i < samplesRead; i++) {
					fftData[2*i] = abBufferDouble[i];
					fftData[2*i+1] = 0;
				}

				// Here fftData will be updated with the full complex FFT spectrum.
				fft.complexForward(fftData);

				// At 48000/352 ≈ 136.4 Hz per bin, the two tones fall in adjacent bins.
				PWRFreq0 = Math.sqrt(fftData[binOfFreq0] * fftData[binOfFreq0] + fftData[binOfFreq0+1] * fftData[binOfFreq0+1]);
				PWRFreq1 = Math.sqrt(fftData[binOfFreq1] * fftData[binOfFreq1] + fftData[binOfFreq1+1] * fftData[binOfFreq1+1]);

				if((PWRFreq0 > PWRTHRESHOLD) || (PWRFreq1 > PWRTHRESHOLD)) {
					// Squared magnitudes order the same as magnitudes; only a strictly stronger
					// 1085 Hz bin gives 1, so ties decode as 0.
					if(PWRFreq0 * PWRFreq0 - PWRFreq1 * PWRFreq1 < 0)
						chunkResults[chunkResultp] = 1;
					else
						chunkResults[chunkResultp] = 0;

					if(++chunkResultp == 3) {
						chunkResultp = 0;
						int bitResult;
						// Two or more 1 chunks out of three make a 1 bit.
						if(chunkResults[0] + chunkResults[1] + chunkResults[2] >= 2) {
							bitResult = 1;
						} else {
							bitResult = 0;
						}

						if((byteResultp == 0) && (bitResult != 0)) {
							// Ignoring 1 bits before the first start bit (byteResultp = 0)
							chunkResultp = 0;
							byteResult = 0;
							byteResultp = 0;
						} else {
							// The first accepted bit is always 0 and takes bit 7, so the next
							// seven bits fill bits 6 to 0; for example, 0,1,0,0,0,0,0,1 gives 65,
							// printed as 'A'.
							byteResult += bitResult << (7-byteResultp);
							if(++byteResultp == 8) {
								System.out.println(" *** char: " + (char)byteResult + "(" + byteResult + ")");
								byteResult = 0;
								byteResultp = 0;
							}
						}
					}
					numberOfInvalidResults = 0;
				} else {
					numberOfInvalidResults++;
				}
				// A chunk with neither bin above the threshold discards the partial chunk, bit and
				// byte progress. A valid chunk zeroes the counter before this check, so it never
				// resets.
				if(numberOfInvalidResults > 0) {
					chunkResultp = 0;
					byteResult = 0;
					byteResultp = 0;
					numberOfInvalidResults = 0;
				}

				// Forces each chunk's first sample to full scale, so chunk boundaries show as
				// spikes in output.wav.
				abBufferDouble[0] = 1.0d;
				baos.write(getBytesFromDoubles(abBufferDouble, samplesRead), 0, samplesRead * 2);
			}
		} catch (InterruptedException e) {
		}

		tdl.stop();
		tdl.close();

		writeWavFile(baos.toByteArray(), baos.size() / 2, "output.wav");
	}

	public static void main(String[] args) {
		TargetDataLine tdl;
		AudioFormat af;
		DataLine.Info info;

		af = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, SAMPLERATE, 16, 1, 2, SAMPLERATE, false);
		// The line buffer is 48000 bytes, half a second of this format.
		info = new DataLine.Info(TargetDataLine.class, af, BUFFERSIZE);

		try {
			tdl = (TargetDataLine)AudioSystem.getLine(info);
			tdl.open(af, BUFFERSIZE);
			System.out.println("Buffer size: " + tdl.getBufferSize());

		} catch (LineUnavailableException e) {
			e.printStackTrace();
			return;
		}

		FSKDecoder fskDecoder = new FSKDecoder(tdl);
		Thread fskDecoderThread = new Thread(fskDecoder);
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

		fskDecoderThread.setPriority(Thread.MAX_PRIORITY);
		fskDecoderThread.start();

		System.out.println("Recording... press ENTER to stop recording!");
		try {
			br.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The join makes output.wav finish before the final message.
		fskDecoderThread.interrupt();
		try {
			fskDecoderThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("Recording stopped.");
	}
}

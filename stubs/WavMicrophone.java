/* Stand-in for a sound card's capture line, which these machines lack: its one mixer gives
 * AudioSystem.getLine a TargetDataLine that plays the WAV file named by the system property
 * microphone (-Dmicrophone=signal.wav), converted to the format the line is opened with. */

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class WavMicrophone extends MixerProvider implements InvocationHandler {
	private static final Mixer.Info	INFO = new Mixer.Info("WAV microphone", "stubs", "Plays -Dmicrophone", "1") {};

	private byte[]					data = new byte[0];
	private int						position;
	private int						bufferSize;

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if(info != INFO)
			throw new IllegalArgumentException("Not this provider's mixer: " + info);
		return (Mixer)Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] { Mixer.class }, this);
	}

	/* Answers the Mixer's and the TargetDataLine's members that getLine, main and run call. */
	public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
		switch(method.getName()) {
		case "isLineSupported":
			return ((Line.Info)args[0]).getLineClass() == TargetDataLine.class;
		case "getLine":
			return Proxy.newProxyInstance(TargetDataLine.class.getClassLoader(), new Class<?>[] { TargetDataLine.class }, this);
		case "open":
			data = new byte[0];
			position = 0;
			bufferSize = (Integer)args[1];
			String fileName = System.getProperty("microphone");
			if(fileName == null)
				throw new LineUnavailableException("No microphone: name a WAV file with -Dmicrophone=FILE");
			try {
				data = AudioSystem.getAudioInputStream((AudioFormat)args[0], AudioSystem.getAudioInputStream(new File(fileName))).readAllBytes();
			} catch (Exception e) {
				throw new LineUnavailableException(fileName + ": " + e);
			}
			return null;
		case "getBufferSize":
			// Gives back the size asked for in open, where a real line may report the size it
			// actually chose.
			return bufferSize;
		case "available":
			return data.length - position;
		case "read":
			// When the file runs out this returns fewer bytes than asked, down to 0, where a real
			// TargetDataLine's read blocks until the requested count is read.
			int count = Math.min((Integer)args[2], data.length - position);
			System.arraycopy(data, position, args[0], (Integer)args[1], count);
			position += count;
			return count;
		case "close":
			data = new byte[0];
			position = 0;
		case "start":
		case "stop":
			return null;
		}
		throw new UnsupportedOperationException(method.getName());
	}
}

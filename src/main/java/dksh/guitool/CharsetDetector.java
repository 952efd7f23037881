package dksh.guitool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

/**
 * Finds the character set of a text file among a list of candidates.
 */
public class CharsetDetector {

	/**
	 * Tries the charsets in order and gives the first one that decodes the whole file without a
	 * malformed or unmappable byte. Put the strict charsets (such as UTF-8) before the lenient ones
	 * (single byte code pages read nearly anything).
	 * 
	 * @return the first charset that fits; the platform default when none does
	 */
	public Charset detectCharset(File file, String[] charsets) {
		for (String name : charsets) {
			try {
				Charset charset = Charset.forName(name);
				if (decodes(file, charset)) {
					return charset;
				}
			} catch (IOException e) {
				Debug.setLog(DebugItem.UTIL, e);
				// A read failure ends the search at once and gives the default charset, since
				// every charset would fail the same way.
				break;
			} catch (IllegalArgumentException e) { // unknown or illegal charset name
				Debug.setLog(DebugItem.UTIL, e);
			}
		}
		// Also the result for an empty list or when no name fits.
		return Charset.defaultCharset();
	}


	private boolean decodes(File file, Charset charset) throws IOException {
		CharsetDecoder decoder = charset.newDecoder();
		decoder.onMalformedInput(CodingErrorAction.REPORT);
		decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
		ByteBuffer in = ByteBuffer.allocate(4096);
		CharBuffer out = CharBuffer.allocate(8192);
		try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
			byte[] buffer = new byte[4096];
			int read;
			// Reads no more than the free room in `in`, so bytes kept by compact() are never
			// overwritten.
			while ((read = input.read(buffer, 0, in.remaining())) > 0) {
				in.put(buffer, 0, read);
				in.flip();
				// With endOfInput false, a character cut at the buffer end stays in `in` rather
				// than counting as malformed.
				if (decoder.decode(in, out, false).isError()) {
					return false;
				}
				// The decoded text is thrown away; only whether decoding succeeds matters.
				out.clear();
				in.compact(); // keeps a character cut at the buffer end for the next round
			}
			in.flip();
			if (decoder.decode(in, out, true).isError() || decoder.flush(out).isError()) {
				return false;
			}
			// Bytes still undecoded at the end count as not fitting.
			return !in.hasRemaining();
		} catch (CharacterCodingException e) {
			return false;
		}
	}
}

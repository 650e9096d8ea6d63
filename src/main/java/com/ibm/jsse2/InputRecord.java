package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/* The InputRecord class reads input SSL records, assembles records
 * that arrive in several pieces and decrypts the input data.
 * Handshake bytes are passed on to the handshake hash.
 */

class InputRecord extends ByteArrayInputStream implements Record  {

        static final Debug debug;
       
	private ProtocolVersion protocolVersion;
	private boolean closed;

	private boolean secure;
	private HandshakeHash handshakeHash;

        /*
         * Set once the first record has been read, so that only the
         * first record may be taken as an SSLv2 record.
         * Cleared by clearInitialized().
         */
        boolean initialized;

	private int bytesRead; // for partial records.
	private int processedPos; // data before this position went to the handshake hash
	private byte[] fragment; // for v2 records.

	InputRecord()
	{
		// room for a 5-byte header and the record data
		super(new byte[16921]);
		setProtocolVersion(ProtocolVersion.DEFAULT);


		pos = 5;
		count = 5;
		processedPos = count;
		bytesRead = 0; // no data read yet.
		fragment = null; // not for v3 records.
	}

	void setProtocolVersion(ProtocolVersion protocolVersion)
	{
		this.protocolVersion = protocolVersion;
	}

	ProtocolVersion getProtocolVersion()
	{
		return protocolVersion;
	}

	void clearInitialized() {
		initialized = false;
	}


	boolean isSecure()
	{
		return secure;
	}

	void setSecure(boolean secure)
	{
		this.secure = secure;
	}

	byte getContentType()
	{
		return buf[0];
	}

	void setHandshakeHash(HandshakeHash hash)
	{
		handshakeHash = hash;
	}

	HandshakeHash getHandshakeHash()
	{
		return handshakeHash;
	}

	/* Authenticate and decrypt the contents of the buffer. */

	void decrypt(MAC mac, RecordCipher cipher)
		throws BadPaddingException
	{
		int macLen = mac.macLength();
		int cipheredLen = count - 5;
		BadPaddingException paddingException = null;

		if (!cipher.isNull()) {
			if (!cipher.isComplete(macLen, cipheredLen))
             	    throw new BadPaddingException(strings[17]);
			try {
				count = 5 +
					cipher.decrypt(buf, 5,
						cipheredLen, macLen,
						getContentType());
                                
			} catch (BadPaddingException e) {
				// Hold the exception until the MAC is also checked.

				if (macLen == 0) throw e;
				else paddingException = e;
			}

		}

		if (macLen != 0) {
			int dataLen = count - macLen - 5;
	/*
	 * If there's a padding problem then fake the computed length so
	 * the MAC will still be done...even if it's on garbage data.
	 */

			if (dataLen < 0) {
				if (paddingException == null)
					paddingException = new
					    BadPaddingException(strings[14]);
				dataLen = cipheredLen - macLen;
			}

			count -= macLen;
			boolean macFault = checkMac(getContentType(),
				buf, 5, dataLen, mac, false);

			if (macFault && (paddingException == null))
				paddingException = new BadPaddingException(strings[16]);

			if (cipher.isExplicitIv()) {
				int paddingLen = computeBlockPadding(mac,
					cipheredLen, dataLen);
				if (paddingLen > buf.length)
					throw new RuntimeException(strings[15]);
				checkMac(getContentType(), buf, 0,
					paddingLen, mac, true);
			}
		}
        if (paddingException != null) {
            throw paddingException;
        }
	}

	/*
	 * Computes and checks the MAC. Returns whether the MAC check
	 * produced a difference in whether the MAC matched the data
	 */

	static boolean checkMac(byte type, byte[] buf, int offset, int len,
		MAC mac, boolean doPad)
	{
		int macLen = mac.macLength();
		byte[] macData = mac.compute(type, buf, offset, len, doPad);

		if ((macData == null) || (macLen != macData.length)) {
			throw new RuntimeException(strings[18]);
                }

		int[] results = compareBytes(buf, offset + len, macData);
		boolean macDiff = (results[0] != 0); // nonzero means different

		return macDiff;
	}

	private static int[] compareBytes(byte[] data1,int offset, byte [] data2)
	{
		int[] results = {0,0};
		for (int i=0;i < data2.length;i++) {
			if (data1[offset + i] != data2[i]) results[0]++;
			else results[1] ++;
		}
		return results;
	}

	/*
	 * Length of data to run through the MAC so that the whole
	 * ciphered length costs as many MAC blocks as the real data
	 * plus the padding would.
	 */

	static int computeBlockPadding(MAC mac, int cipheredLen, int dataLen)
	{
		int blockSize = mac.blockLength();
		int minPadding = mac.minPaddingLength();

		int adj = 13 - (blockSize - minPadding);

		return 1 + (int) (Math.ceil((cipheredLen + adj) / (1.0 * blockSize))
			- Math.ceil((dataLen + adj) / (1.0 * blockSize))) * mac.blockLength();
	}

	// advance the current position by the given amount
	void advancePosition(int position)
	{
		if (position > 0) {
			pos += position;
			processedPos = pos;
		}

	}

	// add the contents of this record between processed position and
	// current position and move the processed position to the current
	// position.
	void decodePending()
	{
		int pendingData = pos - processedPos;
		if (pendingData > 0) {
			deliver(buf, processedPos, pendingData);
			processedPos = pos;
		}
	}

	private void deliver(byte[] input, int offset, int size)
	{
		if (debug != null && Debug.isOn(strings[4])) {
			try {
			HexDumpEncoder hd = new HexDumpEncoder();
			System.out.println(strings[3]
				+ size);
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			hd.encodeBuffer(new ByteArrayInputStream(input, offset, size), bOut);
			System.out.println(bOut.toString(strings[1]));
			} catch (IOException ie) {}
		}
		handshakeHash.update(input, offset, size);
	}

	void appendRecord(InputRecord rec) throws IOException
	{
		decodePending();

		// move the current data to the beginning of the buf
		if (pos > 5) {
			int remaining = count - pos;
			if (remaining != 0)
				System.arraycopy(buf, pos, buf, 5, remaining);
			pos = 5;
			processedPos = pos;
			count = 5 + remaining;
		}

		int newLen = count + rec.available();

		// expand input buffer
		if (buf.length < newLen) {
			byte[] newbuf = new byte[newLen];
			System.arraycopy(buf, 0, newbuf, 0, count);
			buf = newbuf;
		}
		System.arraycopy(rec.buf, rec.pos, buf, count, newLen - count);
		count = newLen;

		// Adjust rec position to exclude packet data and carry over
		// the bytes of rec that were already processed.

		int skipping = rec.processedPos - rec.pos;
		if (pos == 5) {
			processedPos += skipping;
			rec.pos = rec.count;
		} else
			throw new SSLProtocolException(strings[13]);
	}

    @Override
    public void close()
    {
        secure = false;
        closed = true;
        mark = 0;
        pos = 0;
        count = 0;
    }

	private int readFully(InputStream in, byte[] b, int off, int len)
	    throws IOException
	{
        int contentLen = 0;
	while (contentLen < len) {
            int rc = in.read(b, off + contentLen, len - contentLen);
            if (rc < 0) {
                return rc;
			}

            if (debug != null && Debug.isOn(strings[2])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    ByteBuffer temp = ByteBuffer.wrap(b, off + contentLen, rc);
                    System.out.println(strings[0] + temp.remaining());
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    hd.encodeBuffer(temp, bOut);
                    System.out.println(bOut.toString(strings[1]));
                } catch (IOException ie) {}
            }

            contentLen += rc;
            bytesRead += rc;
        }

        return contentLen;
    }
    
    /*
	 * Fill the InputRecord's byte array with one SSL record that's read
	 * from the input stream.  The record is either of the V3 format with
	 * a 5-byte header, or an SSL V2 record.
	 */

    void readRecord(InputStream s, OutputStream o) throws IOException
	{
		if (closed)
			return;

		// only read in the full header if we don't already have
		// some bytes from a previous invocation

		if (bytesRead < 5) {

			int readLen = readFully(s, buf, bytesRead, 5 - bytesRead);

			if (readLen == -1) {
				throw new EOFException(strings[11]);
            } else if (readLen == -2) {
                bytesRead = 0;
                pos = 5;
                count = 5;
                processedPos = pos;
                throw (SSLException) new SSLException("").initCause(new BufferUnderflowException());
            } else if (bytesRead != 5) {
                throw new SSLProtocolException(strings[30] + readLen);
            }
            pos = 5;
            count = 5;
            processedPos = pos;
        }
		if (!initialized) {
		    initialized = true;
			/*
			 * A first record whose content type is 20 to 23 is an
			 * SSLv3/TLS record; anything else is read as SSLv2.
			 */
			boolean useSSLv3orTLS = (buf[0] >= 20) &&
			    (buf[0] <= 23);
			if (useSSLv3orTLS) {
				readPlaintextRecord(s, o);
			} else {
				readV2Record(s, o);
			}
		} else {
			readPlaintextRecord(s, o);
		}

	}

	/*
	 * Checks that the protocol version lies within the supported range.
	 * The SSLv2 hello version is accepted only when downgrade is set.
	 */

        static void checkVersion(ProtocolVersion protocol, boolean downgrade)
            throws SSLException
        {
            if ((protocol.version >=
                    ProtocolVersion.MIN.version)
                    && ((protocol.major & 0xff) 
                        <= (ProtocolVersion.MAX.major & 0xff))
                    || (downgrade && protocol.version == ProtocolVersion.SSL20Hello.version)
                    ) {
                // okay
            } else {
                throw new SSLException(strings[12] +
                    protocol);
            }
        }

    private void readPlaintextRecord(InputStream s, OutputStream o)
                throws IOException
        {
            ProtocolVersion recordVersion = ProtocolVersion.valueOf(buf[1], buf[2]);
            checkVersion(recordVersion, false);

        int contentLen = ((buf[3] & 0x00FF) <<  8) |
                         ((buf[4] & 0x00FF) <<  0);

        if (contentLen < 0 || contentLen > 33300) {
			throw new SSLProtocolException(strings[24]
				   + contentLen + strings[19]
				   + (buf.length));
		}

		// The length of the record exceeds our original expected size.
		// Extend the array.

		if (contentLen > (buf.length - 5)) {
			byte[] temp = new byte[5 + contentLen];

			System.arraycopy(buf, 0, temp, 0, 5);
			buf = temp;
		}

                if (bytesRead < 5 + contentLen) {
                    readFully(s, buf, bytesRead, 5 + contentLen - bytesRead);
                    if (bytesRead - 5 != contentLen) {
                        SSLException sslException = new SSLException(strings[11]);
                        if (bytesRead - 5 < contentLen) {
                            bytesRead = 0;
                            pos = 0;
                            count = 0;
                            throw (SSLException) sslException.initCause(
                                    new BufferUnderflowException());
			}
                        throw sslException;
                    }

                }
                if (bytesRead >= 5 + contentLen) {

			count = contentLen + 5;
                        bytesRead = 0;
                }

		if (debug != null && Debug.isOn(strings[5])) {
			if (count < 0 || count > 16916) {
				System.out.println(Thread.currentThread().getName()
					   + strings[21]
					   + strings[23]
					   + count);
			}
			System.out.println(
				Thread.currentThread().getName()
				+ strings[20] +
				   recordVersion + " " +
				   contentTypeName(getContentType()) +
				   strings[22] + available());
		}

	}

        private void readV2Record(InputStream s, OutputStream o)
                throws IOException
        {
            if ((buf[0] & 0x80) != 0 && buf[2] == 1) {
                // SSLv2 ClientHello
                ProtocolVersion versionV2 = ProtocolVersion.valueOf(buf[3], buf[4]);
                if (versionV2 == ProtocolVersion.SSL20Hello) {
                    try {
                        writeAndFlush(o, emptyRecord, 0, emptyRecord.length);
                    } catch (Exception e) {}
                    throw new SSLException(strings[8]);
                }

                int contentLen = ((buf[0] & 0x007F) << 8) |
                                 ((buf[1] & 0x00FF) << 0);

		contentLen=contentLen-3;  // adjust length
		if (contentLen < 0) {
			throw new SSLProtocolException(strings[24] + contentLen);
		}
		if ( fragment==null) fragment = new byte[contentLen];

                if (bytesRead < 5 + contentLen) {
                    int readLen = readFully(s, fragment, bytesRead - 5,
                            5 + contentLen - bytesRead);

                    if (readLen < 0) {
                        if (readLen == -2) {
                            bytesRead = 0;
                            pos = 0;
                            count = 0;
                            throw (SSLException) new SSLException("").initCause(
                                    new BufferUnderflowException());
                        }
                        throw new EOFException(strings[11]);
                    }
                    bytesRead = 0;
                }
                deliver(buf, 2, 3);
		deliver(fragment, 0, contentLen);
                convertV2Hello(fragment);
		fragment = null;
                processedPos = count;

		if (debug != null && Debug.isOn(strings[5])) {
			System.out.println( Thread.currentThread().getName()
				+ strings[10] +
				   contentTypeName(getContentType()) +
				   strings[7] + available());
			}
        }

			else {

				// Not a ClientHello message

				if ((buf[0] & 0x80) != 0 && buf[2] == 4) {
					throw new SSLException(strings[6]);
				} else {
					for (int i = 0; i < emptyRecord.length; i++) {
						if (buf[i] != emptyRecord[i]) {
								throw new SSLException(strings[9]);
						}
					}
					throw new SSLException(strings[6]);

			}
		}

	}
	// writes from the start of b, whatever off is
	void writeAndFlush(OutputStream out, byte[] b, int off, int len)
                throws IOException{
            out.write(b, 0, len);
            out.flush();
        }
        /*
	 * Convert an SSL V2.0 client HELLO message to V3.  The fragment
	 * starts with the cipher spec length, the session id length and
	 * the challenge length (2 bytes each), followed by the cipher specs
	 * (3 bytes each), the session id and the challenge.
	 */

	private void convertV2Hello(byte[] v2Hello) throws SSLException
        {
            int offset = 0;
            if (v2Hello.length < 6) {
                throw new SSLProtocolException(strings[24] + v2Hello.length);
            }
            /*
             * rebuild the header of the current buffer
             */
            buf[0] = (byte) 22; // ContentType: handshake
            buf[1] = buf[3];
            buf[2] = buf[4];
            buf[5] = 1; // handshake type: client hello
            // handshake length is unknown at this time
            buf[9] = buf[1];
            buf[10] = buf[2];
            count = 11;

            int cslen = ((v2Hello[offset++] & 0xff) << 8) |
                         ((v2Hello[offset++] & 0xff));

            int sidlen = ((v2Hello[offset++] & 0xff) << 8) |
                          ((v2Hello[offset++] & 0xff));

            int challen = ((v2Hello[offset++] & 0xff) << 8) |
                           ((v2Hello[offset++] & 0xff));

            if ((cslen % 3) != 0 ||
                    cslen + sidlen + challen > v2Hello.length - offset) {
                throw new SSLProtocolException(strings[24] + v2Hello.length);
            }

            int maxLen = count + 32 + 1 + sidlen + 2 + (cslen / 3) * 2 + 2;
            if (maxLen > buf.length) {
                byte[] temp = new byte[maxLen];
                System.arraycopy(buf, 0, temp, 0, count);
                buf = temp;
            }

            offset += cslen + sidlen; // point to the challenge
            if (challen < 32) { // pad the challenge to 32 bytes
                for (int i = 0; i < 32 - challen; i++) {
                    buf[count++] = 0;
                }
                System.arraycopy(v2Hello, offset, buf, count, challen);
                count += challen;
            } else { /* challen >= 32 */
                System.arraycopy(v2Hello, offset + challen - 32,
                    buf, count, 32);
                count += 32;
            }

            offset -= sidlen;
            buf[count++] = (byte) sidlen;
            System.arraycopy(v2Hello, offset, buf, count, sidlen);
            count += sidlen;

            offset -= cslen; // go back to cipher spec
            int n2 = count + 2;
            for (int i = 0; i < cslen; i += 3) {
                if (v2Hello[offset + i] != 0) {
                    continue;
                }
                buf[n2++] = v2Hello[offset + i + 1];
                buf[n2++] = v2Hello[offset + i + 2];
            }

            int dlen = n2 - (count + 2);
            buf[count++] = (byte) (dlen >>> 8);
            buf[count++] = (byte) (dlen >>> 0);
            count += dlen;
            buf[count++] = 1;
            buf[count++] = 0;
            buf[3] = (byte) ((count - 5) >>> 8);
            buf[4] = (byte) (count - 5);
            buf[6] = 0;
            buf[7] = (byte) ((count - 5 - 4) >>> 8);
            buf[8] = (byte) (count - 5 - 4);
            pos = 5;
        }

	static String contentTypeName(int contentType)
        {
            switch (contentType) {
            case 20:
                return strings[29];
            case 21:
                return strings[28];
            case 22:
                return strings[26];
            case 23:
                return strings[25];
            default:
                return strings[27] + contentType;
            }
        }
    private static final byte[] emptyRecord = new byte[] {}; 

    private static final String[] strings;

    // decodes a protected String constant
    private static String decodeString(char[] chars) {
        if (chars.length == 0) return "";
        int i = 0;
        do {
            char mask;
            switch (i % 5) {
            case 0: mask = 'E'; break;
            case 1: mask = '3'; break;
            case 2: mask = ' '; break;
            case 3: mask = 0x1D; break;
            default: mask = 'C'; break;
            }
            chars[i] ^= mask;
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    // masks the first character of a one-character constant
    private static char[] decodeChars(String str) {
        char[] chars = str.toCharArray();
        while (chars.length == 1) {
            if (chars.length != 0) {
                chars[0] ^= 'C';
                break;
            }
        }
        return chars;
    }

    static {
        String[] s = new String[31];
        int i = 0;
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));
        s[i++] = decodeString(decodeChars(""));

        strings = s;

        debug = Debug.getInstance(decodeString(decodeChars("")));
    }
}
